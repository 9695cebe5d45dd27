/*
 * Runs document conversions against an HTTP service in three steps: upload posts the packet as
 * multipart form data and gets a ticket back, pollConversionStatus queries that ticket until the
 * reply leaves the configured prepare and doing sets, and download streams the result. Each call
 * to convert, convertNoWait, submit and the three-argument getWebReaderPath creates a random uuid,
 * and every request for that task carries it. convert, submit and getWebReaderPath block the
 * caller. convertNoWait uploads on the calling thread and hands polling and downloading to the
 * executor, reporting progress through callbacks. All requests share one HttpClient and one cookie
 * store, built in the constructor and released by close.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.callback.CallbackProxy;
import com.yh.scofd.agent.callback.EmptyTransferCallback;
import com.yh.scofd.agent.wrapper.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP 代理异步实现类
 * <p>
 * 该类提供基于 HTTP 协议的异步转换服务实现：
 * <ul>
 *   <li>上传文件包到服务器</li>
 *   <li>轮询查询转换任务状态</li>
 *   <li>下载转换后的结果</li>
 *   <li>支持异步回调机制</li>
 * </ul>
 * </p>
 * <p>
 * 配置信息从 classpath 下的 http-config.properties 文件加载，包括：
 * <ul>
 *   <li>prepare - 准备状态码列表</li>
 *   <li>doing - 处理中状态码列表</li>
 *   <li>success - 成功状态码列表</li>
 *   <li>period - 轮询间隔（毫秒）</li>
 *   <li>timeOut - 默认超时时间（毫秒）</li>
 * </ul>
 * </p>
 */
public class HTTPAgentAsync extends ConvertAgentAsync {
    private static final Logger log = LoggerFactory.getLogger(HTTPAgentAsync.class);

    /**
     * 解析逗号分隔的状态码字符串为 Set<String>
     * <p>
     * 该方法将逗号分隔的状态码字符串解析为 Set<String>，去除空格和空值。
     * </p>
     *
     * @param value 逗号分隔的状态码字符串，可以为 null 或空字符串
     * @return 包含解析后状态码的 Set<String>，空字符串或 null 返回空 Set
     */
    private static Set<String> parseStatusSet(String value) {
        // Null, empty and all-blank input give an empty set, so a key missing from the properties
        // matches no status.
        if (value == null || value.trim().isEmpty()) {
            return new HashSet<>();
        }
        // Example: " 1001, 1002,,1003 " splits into four pieces, is trimmed, loses the empty piece
        // and yields {1001, 1002, 1003}. Duplicates collapse because the result is a set.
        return Stream.of(value.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toSet());
    }

    /** HTTP 请求准备阶段的状态码集合，从配置文件加载 */
    private static final Set<String> PREPARE_STATUS;
    /** HTTP 请求处理中的状态码集合，从配置文件加载 */
    private static final Set<String> DOING_STATUS;
    /** HTTP 请求成功的状态码集合，从配置文件加载 */
    private static final Set<String> SUCCESS_STATUS;

    /**
     * Not final because the static block may overwrite it a second time from the external
     * application.properties.
     */
    private static long TIMEOUT_MS; // 默认超时时间，可以在 http-config.properties 中配置

    /**
     * 轮询间隔（毫秒），从配置文件加载
     */
    private static final long POLL_PERIOD_MS;

    static {
        // Runs once when the class loads. An IOException while reading http-config.properties is
        // rethrown as a RuntimeException, so the class fails to initialize.
        Properties props = new Properties();
        try (InputStream in = HTTPAgent.class.getResourceAsStream("/http-config.properties")) {
            props.load(in);
            PREPARE_STATUS = parseStatusSet(props.getProperty("prepare", ""));
            DOING_STATUS = parseStatusSet(props.getProperty("doing", ""));
            SUCCESS_STATUS = parseStatusSet(props.getProperty("success", ""));
            // The poll delay defaults to 100 ms when period is absent. The constructors that take
            // no delay use this value.
            POLL_PERIOD_MS = Long.parseLong(props.getProperty("period", "100"));

            // 默认超时时间为 6000 秒
            TIMEOUT_MS = Long.parseLong(props.getProperty("timeOut", String.valueOf(100 * 60 * 1000)));

            // 尝试读外部 application.properties
            try {
                // 外部配置位于 user.dir 上两级目录下的 config/application.properties
                Path userDir = Paths.get(System.getProperty("user.dir"));
                // Both parent checks skip the external file when the working directory has fewer
                // than two ancestors.
                if (userDir.getParent() != null && userDir.getParent().getParent() != null) {
                    Path configPath = userDir.getParent().getParent().resolve("config/application.properties");
                    if (Files.exists(configPath)) {
                        Properties externalProps = new Properties();
                        try (InputStream ext = Files.newInputStream(configPath)) {
                            externalProps.load(ext);
                        }
                        // The engine.ReduceTimeOut value replaces the timeout only when the file
                        // exists. A missing key keeps the current value, and a parse failure goes
                        // to the catch below, which also keeps the earlier value.
                        TIMEOUT_MS = Long.parseLong(externalProps.getProperty("engine.ReduceTimeOut", String.valueOf(TIMEOUT_MS)));
                    }
                }
            } catch (Exception ignored) {
                log.debug("External config not found or error reading it, using default timeout.");
            }
            log.info("Agent initialized with Timeout: {} ms", TIMEOUT_MS);
        } catch (IOException e) {
            log.error("Failed to load http-config.properties", e);
            throw new RuntimeException("Initialization failed", e);
        }
    }

    /**
     * Shared by every request made through httpClient, so cookies set by the upload response are
     * sent back on the queries and the download.
     */
    private final CookieStore cookieStore = new BasicCookieStore();
    private final String baseURL;
    /**
     * Milliseconds slept before each status query in pollConversionStatus.
     */
    private final long delay;
    /**
     * Extra headers added to every upload, query and download request. Null means none.
     */
    private final Map<String, String> headers;
    private final CloseableHttpClient httpClient;

    public HTTPAgentAsync(String baseURL) {
        this(baseURL, POLL_PERIOD_MS, null);
    }

    public HTTPAgentAsync(String baseURL, long delay) {
        this(baseURL, delay, null);
    }

    public HTTPAgentAsync(String baseURL, Map<String, String> headers) {
        this(baseURL, POLL_PERIOD_MS, headers);
    }

    /**
     * Replaces the executor left by the delegated constructor with a fixed pool of poolSize
     * threads, shutting the previous one down first.
     */
    public HTTPAgentAsync(String baseURL, long delay, int poolSize) {
        this(baseURL, delay, null);
        if (executor != null) executor.shutdownNow();
        this.executor = Executors.newFixedThreadPool(poolSize);
    }

    private HTTPAgentAsync(String baseURL, long delay, Map<String, String> headers) {
        this.delay = delay;
        this.headers = headers;
        // Adds a trailing slash so endpoint names can be appended directly. For example, a base of
        // svc/api becomes svc/api/, and the upload then goes to svc/api/upload?uuid=....
        this.baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
        log.debug("Base URL: {}", this.baseURL);

        // A pool sized by YhConfig.nThreads is created only when the inherited executor is missing
        // or already shut down.
        if (this.executor == null || executor.isShutdown()) {
            this.executor = Executors.newFixedThreadPool(YhConfig.nThreads);
        }

        this.httpClient = buildHttpClient();
    }

    private CloseableHttpClient buildHttpClient() {
        try {
            // A null key store makes the context use the platform's default trust material. The
            // socket factory allows only TLS 1.1 and 1.2 and checks host names with the default
            // verifier.
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                sslContext, new String[]{"TLSv1.1", "TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Connecting may take up to 10 s and each read may wait up to 30 s. A long conversion
            // stays within these limits because it is polled in short requests, not awaited in one
            // request.
            RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setSocketTimeout(30000)
                .build();

            return HttpClients.custom()
                .setDefaultCookieStore(cookieStore)
                .setSSLSocketFactory(sslSocketFactory)
                .setDefaultRequestConfig(config)
                .setMaxConnPerRoute(9999)
                .build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // The fallback client has none of the settings above: no shared cookie store, no
            // custom TLS setup and no timeouts.
            log.error("Failed to create SSL HttpClient, falling back to default.", e);
            return HttpClients.createDefault();
        }
    }

    private void addHeaders(HttpRequestBase request) {
        if (this.headers != null) this.headers.forEach(request::addHeader);
    }

    /**
     * 上传文件包到服务器
     * <p>
     * 该方法将文件包以 multipart/form-data 格式上传到服务器，并返回转换任务的票据号。
     * 可附带用户令牌与 raise 标志。
     * </p>
     *
     * @param packet 要上传的文件流
     * @param token  用户令牌，可以为 null
     * @param raise  raise 标志，仅在 token 非空时随请求提交
     * @return 转换任务的票据号
     * @throws IOException 上传失败或服务器返回错误时抛出
     */
    private String upload(InputStream packet, String token, boolean raise, String uuid) throws IOException {
        log.debug("Uploading packet...");
        // Checked before any request is built, so a null packet never reaches the server.
        if (packet == null) throw new IOException("Packet is null");

        HttpPost post = new HttpPost(baseURL + "upload?uuid=" + uuid);
        addHeaders(post);

        // AutoCloseInputStream closes the packet once the multipart body has read it to the end,
        // so the caller does not close it after a successful send.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
            .addPart("file", new InputStreamBody(new AutoCloseInputStream(packet), ContentType.DEFAULT_BINARY, "packet"));
        // The raise flag is sent only together with a token. With a null token the form carries
        // the file alone.
        if (token != null) {
            builder.addPart("token", new StringBody(token, ContentType.TEXT_PLAIN))
                .addPart("raise", new StringBody(String.valueOf(raise), ContentType.TEXT_PLAIN));
        }
        post.setEntity(builder.build());

        try (CloseableHttpResponse response = httpClient.execute(post)) {
            HttpEntity entity = response.getEntity();
            // The whole body is taken as the ticket. A reply beginning with Failed becomes an
            // IOException; any other text, including an empty one, is returned as it is.
            String ret = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
            log.debug("Upload Ticket: {}", ret);
            if (ret != null) {
                if (ret.startsWith("Failed")) {
                    throw new IOException("Upload failed: " + ret);
                }
            }
            return ret;
        } finally {
            // Releases the pooled connection even when reading the body or the Failed check
            // throws.
            post.releaseConnection();
        }
    }

    /**
     * 查询转换任务状态
     * <p>
     * 该方法根据票据号查询转换任务的当前状态，服务器返回状态码或结果链接。
     * </p>
     *
     * @param ticket 转换任务的票据号
     * @return 服务器返回的状态码或结果链接
     * @throws IOException 网络通信失败或服务器返回错误时抛出
     */
    private String query(String ticket, String uuid) throws IOException {
        log.debug("Querying status for ticket: {} ...", ticket);
        HttpGet get = new HttpGet(baseURL + "query?ticket=" + ticket+ "&uuid=" + uuid);
        addHeaders(get);

        try (CloseableHttpResponse response = httpClient.execute(get)) {
            log.debug("Query Response Status: {}", response.getStatusLine());
            HttpEntity entity = response.getEntity();
            // The body is returned untrimmed; pollConversionStatus trims it before comparing it
            // with the status sets.
            String ret = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
            log.debug("Query Return: {}", ret);
            return ret;
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * 下载转换后的结果
     * <p>
     * 该方法根据票据号下载转换后的文件到指定的输出流，支持延迟下载。
     * </p>
     *
     * @param ticket 转换任务的票据号
     * @param out    输出流，用于写入下载的文件
     * @throws IOException 下载失败时抛出
     */
    public void download(String ticket, OutputStream out, String token) throws IOException {
        // A null stream skips the request entirely, so nothing is fetched from the server.
        if (out == null) {
            log.debug("OutputStream is null, skipping download.");
            return;
        }
        log.debug("Downloading ticket: {} ...", ticket);

        // The token argument becomes the token query parameter. convert and the async path pass
        // the task's uuid here.
        HttpGet get = new HttpGet(baseURL + "download_delay?ticket=" + ticket + "&token=" + token);
        addHeaders(get);
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            // 错误状态的响应体不是结果
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException("Download failed: " + response.getStatusLine());
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (InputStream is = entity.getContent()) {
                    // copyLarge streams the body in chunks and counts bytes in a long, so results
                    // larger than Integer.MAX_VALUE bytes are counted correctly.
                    long length = IOUtils.copyLarge(is, out);
                    log.debug("Received {} bytes", length);
                }
            }
            EntityUtils.consume(entity);
        } finally {
            get.releaseConnection();
            // The caller's stream is always closed here, on success or failure, so callers must
            // not write to it afterwards.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * 轮询查询转换状态
     * <p>
     * 该内部方法循环查询转换状态，直到任务完成、失败或超时。
     * 根据配置的状态码集合判断任务状态。
     * </p>
     *
     * @param ticket 转换任务的票据号
     * @return 最终的状态码或结果链接
     * @throws IOException      网络通信失败时抛出
     * @throws ConvertException 任务超时或异常时抛出
     */
    private String pollConversionStatus(String ticket, String uuid) throws IOException, ConvertException {
        // Timing starts before the first sleep, so sleep time counts toward the timeout.
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                // The sleep comes before every query, so even a finished task is reported no
                // sooner than one delay after upload.
                Thread.sleep(this.delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a
                // ConvertException, so code higher up can still see it.
                Thread.currentThread().interrupt();
                log.error("Polling interrupted", e);
                throw new ConvertException("Polling interrupted", e);
            }
            String status = query(ticket, uuid);

            if (status == null) {
                log.warn("Task [{}] failed for unknown reason", ticket);
                throw new ConvertException("Task [" + ticket + "] failed: null response");
            }

            status = status.trim();
            // 检查是否是终态（非准备、非处理中）
            if (!PREPARE_STATUS.contains(status) && !DOING_STATUS.contains(status)) {
                return status;
            }

            // Reached only when 1004 is listed in prepare or doing, because every other reply has
            // already returned above. Each time it appears the timeout window restarts, so a task
            // that keeps reporting it is polled without limit.
            if ("1004".equalsIgnoreCase(status)) {
                startTime = System.currentTimeMillis(); //更新起始时间
            }

            // Example: with the default 100 ms delay and a timeout of 6,000,000 ms, a task stuck
            // on a prepare or doing code is queried about 60,000 times before this throws.
            if (System.currentTimeMillis() > startTime + TIMEOUT_MS) {
                throw new ConvertException("Task [" + ticket + "] timed out after " + TIMEOUT_MS + " ms");
            }
            log.debug("Continue polling... Current status: {}", status);
        }
    }

    // --------------------- Public API Implementation ---------------------

    @Override
    public String convert(InputStream packet, OutputStream result, String token, boolean raise) throws ConvertException, IOException {
        // One uuid per call ties together the upload, every query and the download for this task.
        String uuid = java.util.UUID.randomUUID().toString();
        // 1. 上传
        String ticket = upload(packet, token, raise, uuid);

        // 2. 轮询
        String status = pollConversionStatus(ticket, uuid);

        // 3. 结果处理
        if (SUCCESS_STATUS.contains(status) || status.startsWith("http")) {
            // A reply counts as success if it is in the success set or begins with http. When
            // result is null the task still succeeds but nothing is downloaded.
            log.info("Conversion successful for ticket: {}", ticket);
            // 4. 下载
            if (result != null) {
                download(ticket, result, uuid);
            }
        } else {
            // A reply equal to the ticket is reported as an authorization failure, with the ticket
            // as the machine code. Every other reply is reported as a plain task failure.
            if (ticket.equals(status)) {
                throw new ConvertException("Authorization failed, Machine Code: " + status);
            } else {
                throw new ConvertException("Task [" + ticket + "] failed: " + status);
            }
        }
        // Returns the final status, which may be a result link rather than a code.
        return status;
    }

    @Override
    public void convertNoWait(InputStream packet, ConvertCallback callback, String token, boolean raise) throws IOException {
        String uuid = java.util.UUID.randomUUID().toString();
        TransferCallback transferCallback;
        // A null callback fails instanceof, so it also gets the no-op EmptyTransferCallback, and
        // transfer events fire without null checks.
        if (callback instanceof TransferCallback) {
            transferCallback = (TransferCallback) callback;
        } else {
            transferCallback = new EmptyTransferCallback();
        }
        // CallbackProxy wraps the user callback for the worker thread. A null callback keeps this
        // null, which marks upload-only mode.
        ConvertCallback callbackProxy = callback != null ? new CallbackProxy(callback) : null;

        transferCallback.onUploadStart();
        // The wrapper fires onUploadEnd when the upload body has been read to its end and the
        // stream closes, not when the server replies.
        String ticket = upload(new AutoCloseInputStream(packet) {
            private boolean ended; // upload() 会再包装一次此流，close() 会执行两次

            @Override
            public void close() throws IOException {
                super.close();
                if (!ended) transferCallback.onUploadEnd();
                ended = true;
            }
        }, token, raise, uuid);

        // onTicket fires on the calling thread before any polling, so the ticket is reported even
        // in upload-only mode.
        transferCallback.onTicket(ticket);
        if (callbackProxy == null) {
            log.debug("Callback is null, upload only.");
            return;
        }

        // Polling and download run on the executor. Every exception, including a timeout or a
        // failed download, goes to onException instead of the caller. A non-success final status
        // goes to onFailed with a null cause.
        executor.execute(() -> {
            boolean started = false;
            try {
                String status = pollConversionStatus(ticket, uuid);
                if (SUCCESS_STATUS.contains(status) || status.startsWith("http")) {
                    // onStart is called only after the task has succeeded, just before the output
                    // stream is opened. download closes that stream when it finishes.
                    callbackProxy.onStart();
                    transferCallback.onDownloadStart();
                    download(ticket, callbackProxy.openOutput(), uuid);
                    transferCallback.onDownloadEnd();
                    callbackProxy.onSuccess();
                } else {
                    callbackProxy.onFailed(status, null);
                }
            } catch (Exception e) {
                log.error("Async conversion failed", e);
                callbackProxy.onException(e);
            }
        });
    }

    @Override
    public String submit(InputStream packet, String token, boolean raise) throws IOException, ConvertException {
        String uuid = java.util.UUID.randomUUID().toString();
        // Waits until the task leaves the pending codes but downloads nothing. On success the
        // returned ticket can be used later with download.
        String ticket = upload(packet, token, raise, uuid);
        String status = pollConversionStatus(ticket, uuid);
        if (SUCCESS_STATUS.contains(status) || status.startsWith("http")) {
            log.info("Submit successful for ticket: {}", ticket);
            return ticket;
        } else {
            if (ticket.equals(status)) {
                throw new ConvertException("Authorization failed, Machine Code: " + status);
            }
            throw new ConvertException("Task [" + ticket + "] failed: " + status);
        }
    }

    /**
     * 获取阅读器路径（简化版）
     * <p>
     * 该方法将 Packet 对象转换为 WEB 阅读器的 URL 路径，便于在浏览器中直接访问。
     * 使用默认参数，不指定用户令牌，raise 为 false。
     * </p>
     *
     * @param packet 包含待转换数据的 Packet 对象
     * @return WEB 阅读器的 URL 路径
     * @throws ConvertException 转换过程中发生错误时抛出
     * @throws IOException      网络通信失败时抛出
     */
    public String getWebReaderPath(Packet packet) throws ConvertException, IOException {
        // The Packet goes through ConvertAgent.store, and the result is uploaded with no token and
        // raise set to false.
        return getWebReaderPath(ConvertAgent.store(packet), null, false);
    }

    /**
     * 获取阅读器路径（简化版）
     * <p>
     * 该方法将输入流中的内容转换为 WEB 阅读器的 URL 路径，便于在浏览器中直接访问。
     * 使用默认参数，不指定用户令牌，raise 为 false。
     * </p>
     *
     * @param packet 包含待转换数据的输入流
     * @return WEB 阅读器的 URL 路径
     * @throws ConvertException 转换过程中发生错误时抛出
     * @throws IOException      网络通信失败或读取输入流失败时抛出
     */
    public String getWebReaderPath(InputStream packet) throws ConvertException, IOException {
        return getWebReaderPath(packet, null, false);
    }

    /**
     * 获取阅读器路径（完整版）
     * <p>
     * 该方法将输入流中的内容转换为 WEB 阅读器的 URL 路径，便于在浏览器中直接访问。
     * </p>
     *
     * @param packet 包含待转换数据的输入流
     * @param token  用户令牌，可以为 null
     * @param raise  raise 标志，仅在 token 非空时随上传提交
     * @return WEB 阅读器的 URL 路径
     * @throws ConvertException 转换过程中发生错误时抛出
     * @throws IOException      网络通信失败或读取输入流失败时抛出
     */
    public String getWebReaderPath(InputStream packet, String token, boolean raise) throws ConvertException, IOException {
        String uuid = java.util.UUID.randomUUID().toString();
        // The reader link is built from the ticket, not from the status reply, even when the reply
        // is itself a link.
        String url = baseURL + "reader?file=";
        String ticket = upload(packet, token, raise, uuid);
        String status = pollConversionStatus(ticket, uuid);
        if (SUCCESS_STATUS.contains(status) || status.startsWith("http")) {
            log.info("Web reader path generated for ticket: {}", ticket);
            return url + ticket;
        } else {
            // Unlike convert and submit, a reply equal to the ticket is not singled out here.
            // Every non-success reply gives this same message.
            throw new ConvertException("Failed to get web reader path: " + status);
        }
    }

    @Override
    public void close() throws IOException {
        // The inherited cleanup runs first, then the HTTP client and its connections are closed.
        // The agent cannot send requests afterwards.
        super.close();
        if (this.httpClient != null) {
            this.httpClient.close();
        }
    }
}
