/*
 * Client side of a remote conversion service over HTTP. A packet is posted as a multipart upload
 * to baseURL + "upload", which answers with a ticket. The ticket is then polled at baseURL +
 * "query" until the returned status leaves the configured prepare and doing sets. A successful
 * status leads either to a download into the caller's stream (convert) or to a reader URL built
 * from the ticket (getWebReaderPath). The three status sets and the default polling period are
 * static and loaded once from a properties resource. Every request goes through one lazily built
 * HttpClient that shares a single cookie store.
 */
package com.yh.scofd.agent;

import com.yh.scofd.agent.wrapper.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户端HTTP代理
 */
public class UIHTTPAgent extends UIConvertAgent {
    /**
     * Status words are compared after trimming the server's reply, so each set holds trimmed
     * entries.
     */
    private static Logger log = LoggerFactory.getLogger(UIHTTPAgent.class);
    //准备中
    private static Set<String> prepare;
    //进行中
    private static Set<String> doing;
    //成功
    private static Set<String> success;
    //转换休眠时间
    private static long period;

    static {
        // Runs once when the class loads, so every instance shares the same status sets and
        // default period; period falls back to 100 ms when the key is absent.
        Properties p = new Properties();
        try {
            p.load(UIHTTPAgent.class.getResourceAsStream("/http-config.properties"));
            prepare = fill(p.getProperty("prepare", ""));
            doing = fill(p.getProperty("doing", ""));
            success = fill(p.getProperty("success", ""));
            period = Long.parseLong(p.getProperty("period", "100"));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Splits a comma-separated property into trimmed entries, so "waiting, running" gives
     * {"waiting", "running"}; repeated entries collapse into one.
     */
    private static Set<String> fill(String v) {
        Set<String> set = new HashSet<String>();
        if (v != null) {
            String[] array = v.split(",");
            if (array.length > 0) {
                for (String s : array) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    private String baseURL;
    private long delay;
    private CloseableHttpClient client;
    private Map<String, String> headers;
    /**
     * Stays null when the TLS setup in the constructor fails, and createHttpClient then builds the
     * client without a custom socket factory.
     */
    private SSLConnectionSocketFactory sslConnectionSocketFactory;

    /**
     * Shared by the single client, so cookies set by the upload response are sent again on later
     * query and download calls.
     */
    private CookieStore cookieStore = new BasicCookieStore();

    /**
     * Replaces the default delay taken from the static period with the given polling interval in
     * milliseconds.
     */
    public UIHTTPAgent(String baseURL, long delay) {
        this(baseURL);
        this.delay = delay;
        log.debug("Query delay {}", delay);
    }

    /**
     * Headers are read on each request by addHeader, so assigning them after the delegating
     * constructor still affects every call.
     */
    public UIHTTPAgent(String baseURL, Map<String, String> headers) {
        this(baseURL);
        this.headers = headers;
    }

    /**
     * The base constructor has already created a pool sized by YhConfig.nThreads; that pool is
     * shut down here and replaced with one of PoolSize threads.
     */
    public UIHTTPAgent(String baseURL, long delay, int PoolSize) {
        this(baseURL, delay);
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newFixedThreadPool(PoolSize);
    }

    public UIHTTPAgent(String baseURL) {
        super();
        this.delay = period;
        try {
            // Limits the client to TLSv1.1 and TLSv1.2 with the default hostname verifier; any
            // failure is only logged at debug level.
            SSLContext sslContext = SSLContexts.createDefault();
            sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.1", "TLSv1.2"},
                    null,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier()
            );
        } catch (Throwable e) {
            log.debug("create sslConnectionSocketFactory failed!");
        }

        this.baseURL = baseURL;
        log.debug("Base url {}", this.baseURL);
        if (!this.baseURL.endsWith("/")) {
            this.baseURL = this.baseURL + "/";
        }
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newFixedThreadPool(YhConfig.nThreads);
        // Must run after the SSL factory is prepared, because the client is built only once and
        // later calls reuse it.
        createHttpClient();
    }

    private void addHeader(HttpRequestBase hr) {
        if (headers != null) {
            for (Map.Entry<String, String> en : headers.entrySet()) {
                hr.addHeader(en.getKey(), en.getValue());
            }
        }
    }

    /**
     * 采用HTTP POST,发送数据流到存储端
     *
     * @param packet InputStream
     * @param token  String
     * @param raise  boolean
     * @return String
     */
    private String upload(final InputStream packet, String token, boolean raise, String uuid) throws IOException {
        log.debug("Upload...");
        if (packet == null) {
            throw new IOException("Packet is null");
        }
        // Returns the shared client rather than a new one, so nothing here closes it; close() does
        // that.
        CloseableHttpClient client = createHttpClient();
        String ticket;
        try {
            HttpPost post = new HttpPost(baseURL + "upload?uuid=" + uuid);
            addHeader(post);

            // AutoCloseInputStream closes the caller's packet stream once the body has been read
            // to its end.
            MultipartEntityBuilder meb = MultipartEntityBuilder.create()
                    .addPart("file", new InputStreamBody(new AutoCloseInputStream(packet), ContentType.DEFAULT_BINARY, "packet"));
            // The raise flag is sent only together with a token; with a null token neither part is
            // added.
            if (token != null) {
                meb.addPart("token", new StringBody(token, ContentType.TEXT_PLAIN));
                meb.addPart("raise", new StringBody(String.valueOf(raise), ContentType.TEXT_PLAIN));
            }
            HttpEntity body = meb.build();

            post.setEntity(body);
            CloseableHttpResponse response = client.execute(post);
            try {
                HttpEntity entity = response.getEntity();
                ticket = EntityUtils.toString(entity);
                log.debug("Ticket {}", ticket);
                EntityUtils.consume(entity);
                // The server signals rejection in the body instead of the status code, so a reply
                // beginning with "Failed" becomes an IOException.
                if (ticket != null && ticket.startsWith("Failed")) {
                    throw new IOException("upload failed!" + ticket);
                }
            } finally {
                IOUtils.closeQuietly(response);
                post.releaseConnection();
            }
        } finally {
        }
        return ticket;
    }

    /**
     * 采用HTTP GET,获取任务执行状态
     *
     * @param ticket String
     * @return String
     * @throws IOException
     */
    private String query(String ticket, String uuid) throws IOException {
        log.debug("Query {} ...", ticket);
        String ret;
        CloseableHttpClient client = createHttpClient();
        try {
            // The raw body is returned without checking the status code; EntityUtils.toString
            // yields null when the response carries no entity, which the polling loops treat as
            // failure.
            HttpGet get = new HttpGet(baseURL + "query?ticket=" + ticket + "&uuid=" + uuid);
            addHeader(get);
            CloseableHttpResponse response = client.execute(get);
            try {
                log.debug("Response {}", response.getStatusLine());
                HttpEntity entity = response.getEntity();
                ret = EntityUtils.toString(entity);
                log.debug("Return {}", ret);
                EntityUtils.consume(entity);
            } finally {
                IOUtils.closeQuietly(response);
                get.releaseConnection();
            }
        } finally {
        }
        return ret;
    }

    /**
     * 采用HTTP GET,从存储端获取结果数据流并写到输出流
     *
     * @param ticket String
     * @param out    OutputStream
     * @throws IOException
     */
    private void download(String ticket, final OutputStream out, String uuid) throws IOException {
        // out不为null,允许下载，否则本次转换没有返回结果。
        if (out == null) {
            // Skipping the download lets a caller run the conversion on the server without
            // receiving its output.
            log.debug("Out is null, skip download...");
        } else {
            log.debug("Download {} ...", ticket);
            CloseableHttpClient client = createHttpClient();
            try {
                HttpGet get = new HttpGet(baseURL + "download?ticket=" + ticket + "&uuid=" + uuid);
                addHeader(get);

                try {
                    // AbstractResponseHandler throws HttpResponseException for status codes of 300
                    // or above, so the handler body only runs for successful responses.
                    client.execute(get, new AbstractResponseHandler<Void>() {
                        @Override
                        public Void handleEntity(HttpEntity entity) throws IOException {
                            InputStream is = entity.getContent();
                            try {
                                // IOUtils.copy returns -1 instead of the byte count when more than
                                // Integer.MAX_VALUE bytes are copied.
                                int length = IOUtils.copy(is, out);
                                log.debug("Receive {}", length);
                            } finally {
                                IOUtils.closeQuietly(is);
                                EntityUtils.consume(entity);
                            }
                            return null;
                        }
                    });
                } finally {
                    get.releaseConnection();
                }
            } finally {
                // The caller's output stream is closed here whether or not the download succeeded.
                IOUtils.closeQuietly(out);
            }
        }
    }


    @Override
    public void convert(InputStream packet, OutputStream result, String token, boolean raise)
            throws ConvertException, IOException {
        // A fresh UUID tags the upload, every query and the download of this one conversion.
        String uuid = UUID.randomUUID().toString();
        String ticket = upload(packet, token, raise, uuid);
        String ret = null;
        // Sleeps before every query, including the first, so the earliest status check comes one
        // delay after the upload; the loop ends only on a null reply or a status outside prepare
        // and doing.
        while (true) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw new ConvertException("Polling interrupted", e);
            }
            ret = query(ticket, uuid);
            if (ret == null) {
                log.warn("The conversion failed for unknown reasons");
                break;
            }
            ret = ret.trim();
            if (!prepare.contains(ret) && !doing.contains(ret)) {
                break;
            } else {
                log.debug("Continue...");
            }
        }
        if (ret != null) {
            // A status counts as success when it is in the success set or starts with "http"; for
            // example, with prepare {"0"}, doing {"1"} and success {"2"}, replies "0", "1", "2"
            // keep polling twice and then download.
            if (success.contains(ret) || ret.startsWith("http")) {
                log.info(getMethodName());
                download(ticket, result, uuid);
            } else {
                throw new ConvertException("Failed " + ret);
            }
        } else {
            throw new ConvertException("Failed " + ret);
        }
    }

    @Override
    public String submit(InputStream packet, String token, boolean raise) throws IOException {
        //submit不区分uuid，使用空串
        return upload(packet, token, raise, "");
    }

    public String getWebReaderPath(Packet packet) throws ConvertException, IOException {
        return getWebReaderPath(packet, null, false);
    }

    public String getWebReaderPath(Packet packet, String token, boolean raise) throws ConvertException, IOException {
        // Delegates with the result of ConvertAgent.store, then follows the same upload and
        // polling path as the stream overloads.
        return getWebReaderPath(ConvertAgent.store(packet), token, raise);
    }

    public String getWebReaderPath(InputStream packet) throws ConvertException, IOException {
        return getWebReaderPath(packet, null, false);
    }

    public String getWebReaderPath(InputStream packet, String token, boolean raise) throws ConvertException, IOException {
        String uuid = UUID.randomUUID().toString();
        // The returned link points at the reader endpoint with the ticket as its file parameter,
        // for example baseURL + "reader?file=" + ticket.
        String url = baseURL + "reader?file=";
        String ticket = upload(packet, token, raise, uuid);
        String ret = null;
        while (true) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw new ConvertException("Polling interrupted", e);
            }
            ret = query(ticket, uuid);
            if (ret == null) {
                log.error("The conversion failed for unknown reasons:{}", getMethodName());
                break;
            }
            ret = ret.trim();
            // Same polling rule as convert, written the other way round: keep waiting while the
            // status is in prepare or doing.
            if (prepare.contains(ret) || doing.contains(ret)) {
                log.debug("Continue...");
            } else {
                break;
            }
        }
        if (ret != null) {
            if (success.contains(ret) || ret.startsWith("http")) {
                log.info(getMethodName());
                return url + ticket;
            } else {
                throw new ConvertException("Failed " + ret);
            }
        } else {
            throw new ConvertException("Failed " + ret);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Closing releases the shared client; any later request would reuse the closed client,
        // because createHttpClient only builds one while the field is null.
        IOUtils.closeQuietly(client);
    }

    private CloseableHttpClient createHttpClient() {
        if (client == null) {
            HttpClientBuilder hcb = HttpClients.custom();
            // Pooled connections are dropped after 10 seconds; 9999 per route means the route
            // limit seldom binds.
            hcb.setConnectionTimeToLive(10000, TimeUnit.MILLISECONDS);
            hcb.setDefaultCookieStore(cookieStore);
            hcb.setMaxConnPerRoute(9999);
            // Sets the JVM-wide http.maxConnections only when it is unset, so a value supplied by
            // the application is kept.
            if (System.getProperty("http.maxConnections") == null) {
                System.setProperty("http.maxConnections", "10");
            }

            if (sslConnectionSocketFactory == null) {
                client = hcb.build();
            } else {
                client = hcb.setSSLSocketFactory(sslConnectionSocketFactory).build();
            }
        }
        return client;
    }
}
