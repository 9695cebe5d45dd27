package com.weldanex.process.handler;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.process.AddMetaDataHandler;
import com.weldanex.process.support.ProcessIndexedFileReader;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/**
 * 加工能力抽象处理器基类
 * <p>
 * 模板方法模式：定义处理流程的骨架，子类只需实现 {@link #doProcess}。
 * </p>
 * <p>
 * 处理流程：
 * <ol>
 *   <li>{@link #validateParams} 参数校验（子类可覆写）</li>
 *   <li>{@link #downloadSourceFile} 获取源文档（内联字节、Base64、存储标识或 HTTP 地址）</li>
 *   <li>{@link #doProcess} 执行具体加工操作（子类实现）</li>
 *   <li>{@link #uploadToStorage} 将结果上传到存储</li>
 *   <li>{@link #buildFileResult} 构造文件返回结果（resultFileUrl 为存储路径）</li>
 * </ol>
 * </p>
 * <p>
 * 子类通过 @Component 注册到 Spring。
 * </p>
 */
public abstract class AbstractProcessHandler implements ProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(AbstractProcessHandler.class);

    /** 转换服务客户端 */
    protected final ConversionServiceClient client;
    /** 对象存储服务 */
    protected final StorageService storageService;
    /** REST 模板（用于下载源文件） */
    protected final RestTemplate processRestTemplate;
    /**
     * Field injection means only Spring-managed instances get this reader. An instance created
     * with new holds null here.
     */
    @Autowired
    protected ProcessIndexedFileReader indexedFileReader;
    /**
     * 构造函数（子类需调用 super）
     *
     * @param client              转换服务客户端
     * @param storageService      对象存储服务
     * @param processRestTemplate REST 模板
     */
    protected AbstractProcessHandler(ConversionServiceClient client,
                                      StorageService storageService,
                                      RestTemplate processRestTemplate) {
        this.client = client;
        this.storageService = storageService;
        this.processRestTemplate = processRestTemplate;
    }

    @Override
    public Map<String, Object> handle(Map<String, Object> params) {
        // 1. 参数校验
        validateParams(params);

        // 1.5 从 sourceFileUrl / sourceFileUrls 中自动推断文件名（后缀）
        inferSourceFileName(params);

        // 2. 获取源文档：优先内联字节 → Base64 → sourceFileUrl / fileId / sourceFileUrls
        byte[] sourceData;
        // Removed rather than read, so doProcess and every later step never see sourceFileBytes in
        // params. The key is dropped even when its value is not a usable byte array.
        // validateParams runs before this line and can still see it.
        Object embeddedSource = params.remove("sourceFileBytes");
        if (embeddedSource instanceof byte[] bytes && bytes.length > 0) {
            sourceData = bytes;
        } else {
            String sourceFileBase64 = getStringParam(params, "sourceFileBase64");
            if (sourceFileBase64 != null && !sourceFileBase64.isBlank()) {
                try {
                    // The basic decoder rejects whitespace and line breaks inside the payload.
                    // Such input becomes PARAM_ERROR here.
                    sourceData = Base64.getDecoder().decode(stripDataUrlBase64(sourceFileBase64));
                } catch (IllegalArgumentException e) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "sourceFileBase64 不是合法的 Base64: " + e.getMessage());
                }
            } else {
                // Returns null when no reference is given, so doProcess then receives null
                // sourceData and has to handle that itself.
                sourceData = downloadSourceFile(params);
            }
        }

        // 3. 执行加工（子类实现具体逻辑）
        byte[] resultData = doProcess(params, sourceData);

        // 3.5 处理无输出文件的能力（只返回 JSON 结果）
        if (resultData == null) {
            // Capabilities without an output file skip the metadata step, the upload and
            // buildFileResult entirely.
            return buildEmptyResult(params);
        }
        // Triggered by the key's presence alone, even when its value is null. It runs after
        // doProcess and before the upload, so the stored file is the one with metadata added.
        if (params.containsKey("metadata")) {
            Map<String, String> metaData = (Map<String, String>) params.get("metadata");
            AddMetaDataHandler addMetaDataHandler = new AddMetaDataHandler(client, storageService, processRestTemplate);
            resultData = addMetaDataHandler.doProcess(params, resultData);
        }
        // 4. 生成文档ID并上传到存储
        StorageUploadResult uploadResult = uploadToStorage(generateDocId(), resultData);

        // 5. 构造返回结果
        return buildFileResult(params, resultData, uploadResult);
    }

    protected void inferSourceFileName(Map<String, Object> params) {
        if (getStringParam(params, "sourceFileName") != null) return;
        String url = getStringParam(params, "sourceFileUrl");
        if (url == null || url.isBlank()) {
            url = getFirstSourceFileRefFromUrls(params);
        }
        if (url == null || url.isBlank()) return;
        // A "?" at index 0 is left in place. Only a query after some path is stripped.
        int queryIdx = url.indexOf('?');
        if (queryIdx > 0) url = url.substring(0, queryIdx);
        int lastSlash = url.lastIndexOf('/');
        // A trailing "/" or a bare fileId such as "123" yields no name. A last segment without a
        // dot is ignored.
        if (lastSlash >= 0 && lastSlash < url.length() - 1) {
            String name = url.substring(lastSlash + 1);
            if (name.contains(".")) params.put("sourceFileName", name);
        }
    }

    // ================================================================
    // 子类必须实现的核心方法
    // ================================================================

    /**
     * 执行具体的文档加工操作
     * <p>
     * 这是模板方法的核心扩展点，子类只需关注"加工逻辑"本身：
     * - 从 params 中提取所需参数
     * - 调用对应的加工服务
     * - 返回加工后的文档字节数组
     * </p>
     * <p>
     * 无需关心：参数校验、文件下载、结果上传等横切关注点。
     * </p>
     *
     * @param params     请求参数（已通过 validateParams 校验）
     * @param sourceData 源文档字节数组（由模板方法获取）
     * @return 加工后的文档字节数组，返回 null 表示无输出文件
     */
    protected abstract byte[] doProcess(Map<String, Object> params, byte[] sourceData);

    /**
     * 校验请求参数（默认不校验，子类可覆写添加校验逻辑）
     *
     * @param params 请求参数
     */
    protected void validateParams(Map<String, Object> params) {
        // 默认不校验，子类根据需要覆写
    }

    // ================================================================
    // 源文档获取 / 文件上传 / 结果构造（模板方法固定流程）
    // ================================================================

    /**
     * 从存储或 HTTP 下载源文档（sourceFileUrl 为统一存储/文档标识，或 HTTP 地址）
     * <p>由模板方法在 {@link #doProcess} 前调用。</p>
     *
     * @param params 请求参数（包含 sourceFileUrl、sourceFileId 或 sourceFileUrls）
     * @return 源文档字节数组，未提供文件引用时返回 null
     * @throws BizException 下载失败时抛出
     */
    protected byte[] downloadSourceFile(Map<String, Object> params) {
        // Order of precedence is sourceFileUrl, then sourceFileId, then the first entry of
        // sourceFileUrls. Later entries of the list are never read here.
        String sourceFileUrl = getStringParam(params, "sourceFileUrl");
        if (sourceFileUrl != null && !sourceFileUrl.isBlank()) {
            return downloadFile(sourceFileUrl);
        }
        Object sourceFileIdObj = params.get("sourceFileId");
        if (sourceFileIdObj != null) {
            // Any type is accepted through toString, so a numeric id 42 becomes "42".
            String id = sourceFileIdObj.toString().trim();
            if (!id.isBlank()) {
                return downloadFile(id);
            }
        }
        String fromList = getFirstSourceFileRefFromUrls(params);
        if (fromList != null) {
            return downloadFile(fromList);
        }
        return null;
    }

    /**
     * 是否提供了可解析的源文件（内联字节、Base64、URL、sourceFileUrls 或 sourceFileId）
     */
    protected boolean hasResolvableSourceFile(Map<String, Object> params) {
        // Mirrors the sources accepted by handle but does not remove anything. After handle has
        // run, a request that had only sourceFileBytes reports false.
        Object emb = params.get("sourceFileBytes");
        if (emb instanceof byte[] b && b.length > 0) {
            return true;
        }
        String b64 = getStringParam(params, "sourceFileBase64");
        if (b64 != null && !b64.isBlank()) {
            return true;
        }
        String url = getStringParam(params, "sourceFileUrl");
        if (url != null && !url.isBlank()) {
            return true;
        }
        Object sourceFileIdObj = params.get("sourceFileId");
        if (sourceFileIdObj != null && !sourceFileIdObj.toString().trim().isEmpty()) {
            return true;
        }
        return getFirstSourceFileRefFromUrls(params) != null;
    }

    /**
     * 从 sourceFileUrls 取首个非空引用（统一存储文档标识或 http(s) URL）
     */
    protected String getFirstSourceFileRefFromUrls(Map<String, Object> params) {
        Object value = params.get("sourceFileUrls");
        // A single string, or any other value that is not a List, is treated as absent.
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return null;
        }
        Object first = list.get(0);
        if (first == null) {
            return null;
        }
        String s = first.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * 兼容 data:\&lt;MIME\&gt;;base64,xxx 与裸 Base64 字符串
     */
    protected static String stripDataUrlBase64(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        // Example: "data:application/pdf;base64,AAAA" gives "AAAA". The "data:" prefix is matched
        // case-insensitively. Without it, the trimmed input is returned unchanged even if it
        // contains ";base64,".
        int idx = s.indexOf(";base64,");
        if (s.regionMatches(true, 0, "data:", 0, 5) && idx > 0) {
            return s.substring(idx + ";base64,".length());
        }
        return s;
    }

    /**
     * 下载文件：<br>
     * - 含 "/" 的存储标识：经 {@link StorageService} 从统一存储读取<br>
     * - 纯数字 fileId：经 {@link ProcessIndexedFileReader#readBytesByFileId} 读取（逗号分隔的多个 id 报错）<br>
     * - http(s) 等：直连 URL 下载
     *
     * @param fileUrlOrId 文档存储标识或 HTTP URL
     * @return 文件字节数组
     */
    protected byte[] downloadFile(String fileUrlOrId) {
        // 存储资源：含 "/" 且符合 objectKey 规约，按统一存储读取
        if (fileUrlOrId.indexOf("/")>-1 && storageService.checkIsFileKey(fileUrlOrId)) {
            // Both the "/" check and checkIsFileKey must pass. A read failure is wrapped in a
            // RuntimeException, not a BizException.
            try (InputStream in = storageService.download(fileUrlOrId, null, true)) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // 纯数字 fileId：仅支持单个
        if (ProcessIndexedFileReader.looksLikeCommaSeparatedFileIds(fileUrlOrId)) {
            if (!ProcessIndexedFileReader.isSingleFileIdToken(fileUrlOrId)) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        "sourceFileUrl/单个下载参数仅支持一个 fileId；多个请使用 sourceFileUrls 数组逐项填写");
            }
            try {
                // The token is trimmed before parsing, and a value outside the long range also
                // ends as PARAM_ERROR.
                long fileId = Long.parseLong(fileUrlOrId.trim());
                return indexedFileReader.readBytesByFileId(fileId);
            } catch (NumberFormatException e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "fileId 非法: " + fileUrlOrId);
            }
        }
        // Everything that is neither a storage key nor a fileId is fetched over HTTP, so a
        // malformed reference surfaces as DOC_DOWNLOAD_FAILED rather than PARAM_ERROR.
        return downloadFromHttpUrl(fileUrlOrId);
    }

    /**
     * 通用文件数据解析：支持三种方式获取文件字节数组
     * <ol>
     *   <li>通过 URL 或 fileId 获取（值看起来像 URL / fileId）</li>
     *   <li>通过 Base64 编码获取（显式 Base64 参数）</li>
     *   <li>直接传 byte[]（参数值本身就是 byte[]）</li>
     * </ol>
     *
     * @param params         请求参数
     * @param urlKey         存放 URL 的字段名（如 "sourceFileUrl"）
     * @param base64Key      存放 Base64 的字段名（如 "sourceFileBase64"）
     * @param bytesKey       存放 byte[] 的字段名（如 "sourceFileBytes"）
     * @return 文件字节数组
     * @throws BizException 三种方式都获取不到时抛出
     */
    protected byte[] resolveFileData(Map<String, Object> params, String urlKey, String base64Key, String bytesKey) {
        // 优先级1：URL / fileId（最常用）
        String url = getStringParam(params, urlKey);
        // The priority here is URL or fileId, then Base64, then bytes. That is the reverse of
        // handle, which prefers inline bytes and Base64 over references.
        if (url != null && !url.isBlank()) {
            log.debug("[文件解析] 通过URL/fileId获取: key={}, value={}", urlKey, url);
            return downloadFile(url);
        }

        // 优先级2：Base64 编码
        String base64 = getStringParam(params, base64Key);
        if (base64 != null && !base64.isBlank()) {
            try {
                log.debug("[文件解析] 通过Base64解码获取: key={}, base64Length={}", base64Key, base64.length());
                return Base64.getDecoder().decode(stripDataUrlBase64(base64));
            } catch (IllegalArgumentException e) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        base64Key + " 不是合法的 Base64: " + e.getMessage());
            }
        }

        // 优先级3：直接传 byte[]
        Object bytesObj = params.get(bytesKey);
        // When this runs from doProcess inside handle, sourceFileBytes has already been removed
        // from params, so this branch cannot match that key. An empty array also falls through to
        // the exception.
        if (bytesObj instanceof byte[] && ((byte[]) bytesObj).length > 0) {
            log.debug("[文件解析] 通过byte[]获取: key={}, length={}", bytesKey, ((byte[]) bytesObj).length);
            return (byte[]) bytesObj;
        }

        throw new BizException(ErrorCode.PARAM_ERROR,
                "无法获取文件数据: 请提供 " + urlKey + "(URL/fileId)、" + base64Key
                        + "(Base64) 或 " + bytesKey + "(byte[]) 中的至少一个");
    }

    /**
     * 从 HTTP/HTTPS 远程地址下载文件
     *
     * @param fileUrl 远程文件 URL
     * @return 文件字节数组
     * @throws BizException 下载失败时抛出
     */
    protected byte[] downloadFromHttpUrl(String fileUrl) {
        try {
            // A null body raises DOC_DOWNLOAD_FAILED inside the try.
            byte[] body = processRestTemplate.getForObject(fileUrl, byte[].class);
            if (body == null) {
                throw new BizException(ErrorCode.DOC_DOWNLOAD_FAILED, "文件下载返回空: " + fileUrl);
            }
            return body;
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_DOWNLOAD_FAILED,
                    "文件下载失败: " + fileUrl + ", error: " + e.getMessage());
        }
    }

    /**
     * 批量下载文件（与 {@code sourceFileUrls} 中的引用顺序一致）
     *
     * @param fileUrls 文档标识或 URL 列表
     * @return 字节数组列表
     */
    protected List<byte[]> downloadFiles(List<String> fileUrls) {
        List<byte[]> result = new ArrayList<>();
        for (String ref : fileUrls) {
            // Unlike downloadFile, there is no "/" precheck, so checkIsFileKey alone selects
            // storage. Results keep the input order, and the first failing entry aborts the whole
            // batch.
            if (storageService.checkIsFileKey(ref)) {
                try (InputStream in = storageService.download(ref, null, true)) {
                    result.add(in.readAllBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                continue;
            }
            if (ProcessIndexedFileReader.looksLikeCommaSeparatedFileIds(ref)) {
                if (!ProcessIndexedFileReader.isSingleFileIdToken(ref)) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "sourceFileUrls 每一项仅支持一个 fileId；多个 id 请拆成多个数组元素");
                }
                try {
                    long fileId = Long.parseLong(ref.trim());
                    result.add(indexedFileReader.readBytesByFileId(fileId));
                } catch (NumberFormatException e) {
                    throw new BizException(ErrorCode.PARAM_ERROR, "fileId 非法: " + ref);
                }
                continue;
            }
            result.add(downloadFromHttpUrl(ref));
        }
        return result;
    }

    /**
     * 将字节数组写入临时文件
     *
     * @param data     文件字节数组（Base64 解码或从存储下载后得到）
     * @param fileName 文件名（用于确定扩展名）
     * @return 临时文件对象
     */
    protected File writeTempFile(byte[] data, String fileName) {
        // Null usually means downloadSourceFile found no reference.
        if (data == null) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "源文件字节为空，无法写入临时文件（请检查下载或 Base64 是否成功）");
        }
        try {
            String suffix = "";
            // dotIdx > 0 takes the last extension, so "a.b.pdf" gives ".pdf". A name with only a
            // leading dot gets no suffix. fileName must be non-null.
            int dotIdx = fileName.lastIndexOf('.');
            if (dotIdx > 0) {
                suffix = fileName.substring(dotIdx);
            }
            // The file is not deleted automatically. Callers must release it with deleteTempFile.
            Path tempPath = Files.createTempFile("med_process_", suffix);
            Files.write(tempPath, data);
            return tempPath.toFile();
        } catch (IOException e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED,
                    "创建临时文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * 将字节数组列表写入多个临时文件
     *
     * @param dataList 多个文件字节数组
     * @param fileNames 对应的文件名列表
     * @return 临时文件列表
     */
    protected List<File> writeTempFiles(List<byte[]> dataList, List<String> fileNames) {
        List<File> files = new ArrayList<>();
        // fileNames must have at least as many entries as dataList, since they are matched by
        // index.
        for (int i = 0; i < dataList.size(); i++) {
            files.add(writeTempFile(dataList.get(i), fileNames.get(i)));
        }
        return files;
    }

    /**
     * 删除临时文件
     *
     * @param file 临时文件
     */
    protected void deleteTempFile(File file) {
        // Deletion failures are only logged and never thrown, so cleanup in a finally block cannot
        // hide the original exception.
        if (file != null && file.exists()) {
            try {
                if (!file.delete()) {
                    log.warn("删除临时文件失败: {}", file.getAbsolutePath());
                }
            } catch (Exception e) {
                log.warn("删除临时文件失败: {}", file.getAbsolutePath());
            }
        }
    }

    /**
     * 删除多个临时文件
     *
     * @param files 临时文件列表
     */
    protected void deleteTempFiles(List<File> files) {
        if (files != null) {
            files.forEach(this::deleteTempFile);
        }
    }

    /**
     * 创建输出流
     *
     * @return ByteArrayOutputStream 对象
     */
    protected ByteArrayOutputStream createOutputStream() {
        return new ByteArrayOutputStream();
    }

    /**
     * 从下载 URL 列表中提取文件名
     *
     * @param urls            URL 列表
     * @param defaultExt      默认扩展名
     * @return 文件名列表
     */
    protected List<String> extractFileNames(List<String> urls, String defaultExt) {
        return urls.stream()
                .map(url -> {
                    int idx = url.lastIndexOf('/');
                    return idx >= 0 ? url.substring(idx + 1) : "source" + defaultExt;
                })
                .collect(Collectors.toList());
    }

    /**
     * 将加工结果上传到对象存储
     * <p>
     * 使用 StorageService 上传，拿到 StorageUploadResult 后构造返回映射。
     * </p>
     *
     * @param docId 文档ID
     * @param fileBytes 文件字节数组
     * @return StorageUploadResult 包含存储路径、文件大小等信息
     */
    protected StorageUploadResult uploadToStorage(String docId, byte[] fileBytes) {
        try {
            // 存储名统一以 .ofd 结尾
            if (!docId.toLowerCase().endsWith(".ofd")) {
                docId += ".ofd";
            }
            StorageUploadResult result = storageService.upload(docId, new ByteArrayInputStream(fileBytes), false, false);
            if (result == null) {
                throw new BizException(ErrorCode.STORAGE_UPLOAD_FAILED, "文件存储返回空结果");
            }
            return result;
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("文件存储失败: docId={}", docId, e);
            throw new BizException(ErrorCode.STORAGE_UPLOAD_FAILED, "文件存储失败: " + e.getMessage());
        }
    }

    /**
     * 生成文档ID（默认: 能力编码_时间戳，子类可覆写自定义）
     *
     * @return 文档ID
     */
    protected String generateDocId() {
        // Example: code "ABC" gives "ABC_" followed by epoch milliseconds. Two calls within the
        // same millisecond produce the same id.
        return getAbilityCode() + "_" + System.currentTimeMillis();
    }

    /**
     * 构造文件返回结果（默认结构：storageType + resultFileUrl + resultDocId + fileSize + outputFileName + sm3Hash + sm4KeyHex）
     * <p>
     * {@code resultFileUrl} 取上传结果的存储路径。
     * 子类可覆写定制（调用 super 后追加字段）。
     * </p>
     *
     * @param params 请求参数
     * @param resultData 结果字节数组
     * @param uploadResult 上传结果
     * @return 返回映射
     */
    protected Map<String, Object> buildFileResult(Map<String, Object> params, byte[] resultData, StorageUploadResult uploadResult) {
        // A supplied outputFileName is used verbatim. The default is the lower-cased ability code,
        // "_", epoch millis and getDefaultExtension().
        String outputFileName = getStringParam(params, "outputFileName",
                getAbilityCode().toLowerCase() + "_" + System.currentTimeMillis() + getDefaultExtension());

        // Insertion order fixes the key order of the returned map.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("storageType", uploadResult.getStorageType());
        result.put("resultFileUrl", uploadResult.getStoragePath());
        result.put("resultDocId", generateDocId());
        result.put("fileSize", uploadResult.getFileSize());
        result.put("outputFileName", outputFileName);
        result.put("sm3Hash", uploadResult.getSm3Hash());
        result.put("sm4KeyHex", uploadResult.getSm4KeyHex());
        return result;
    }

    /**
     * 构造空结果（用于不产出文件的能力）
     * <p>
     * 当 doProcess 返回 null 时，handle 方法调用此方法。
     * 子类可覆写此方法，返回包含操作结果 JSON 的映射。
     * </p>
     *
     * @param params 输入参数
     * @return 检查结果映射
     */
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        return new LinkedHashMap<>();
    }

    /**
     * 获取默认输出扩展名（默认 .ofd，子类可覆写）
     */
    protected String getDefaultExtension() {
        return ".ofd";
    }

    // ================================================================
    // 参数取值工具方法
    // ================================================================

    protected String getStringParam(Map<String, Object> params, String key) {
        // Any value goes through toString, so the number 5 becomes "5". An empty string comes back
        // as "", not null, which is why callers test isBlank.
        Object value = params.get(key);
        return value != null ? value.toString() : null;
    }

    protected String getStringParam(Map<String, Object> params, String key, String defaultValue) {
        String value = getStringParam(params, key);
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    protected List<String> getListParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        // Elements are not checked, so a non-String element fails with ClassCastException only
        // where it is used.
        if (value instanceof List) {
            return (List<String>) value;
        }
        return null;
    }

    /**
     * 获取 Map 参数（String→String，如 metadata 元数据键值对）
     *
     * @param params 参数集合
     * @param key    参数键名
     * @return Map<String, String> 或 null
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String> getMapParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Map) return (Map<String, String>) value;
        return null;
    }

    /**
     * 获取 Map 参数（String→Object，用于嵌套对象）
     *
     * @param params 参数集合
     * @param key    参数键名
     * @return Map<String, Object> 或 null
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getObjectMapParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Map) return (Map<String, Object>) value;
        return null;
    }

    /**
     * 获取列表参数（元素为Map）
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getListOfMapParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        return null;
    }

    /**
     * Unlike safeInt, strings are not trimmed and a parse failure escapes as a raw
     * NumberFormatException. A Number is truncated, so 2.9 gives 2.
     */
    protected Integer getIntParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        return null;
    }

    protected int getIntParam(Map<String, Object> params, String key, int defaultValue) {
        Integer value = getIntParam(params, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Same contract as getIntParam: an untrimmed parse, a raw NumberFormatException, and null for
     * other types.
     */
    protected Float getFloatParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            return Float.parseFloat((String) value);
        }
        return null;
    }

    /**
     * Any string other than a case-insensitive "true" gives false. Other types give null.
     */
    protected Boolean getBooleanParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return null;
    }

    /**
     * 获取整数数组参数
     *
     * @param params 参数集合
     * @param key    参数键名
     * @return int[] 或 null
     */
    protected int[] getIntArrayParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return safeIntArray(value, null);
    }

    // ================================================================
    // 安全取值工具方法
    // ================================================================

    /**
     * 安全获取 float 参数值
     * <p>支持 Number/String 类型，非法格式抛出 BizException</p>
     *
     * @param value 原始参数值（可为 null）
     * @param defaultValue 默认值
     * @return float 值
     * @throws BizException 当 String 无法解析为 float 时
     */
    protected static float safeFloat(Object value, float defaultValue) {
        // A blank string or an unsupported type such as Boolean silently yields defaultValue.
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).floatValue();
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) return defaultValue;
            try {
                return Float.parseFloat(s);
            } catch (NumberFormatException e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "数值参数格式错误: " + s);
            }
        }
        return defaultValue;
    }

    /**
     * 安全获取 Integer 参数值
     * <p>支持 Number/String 类型，非法格式抛出 BizException</p>
     *
     * @param value 原始参数值（可为 null）
     * @param defaultValue 默认值
     * @return Integer 值
     * @throws BizException 当 String 无法解析为 Integer 时
     */
    protected static Integer safeInt(Object value, Integer defaultValue) {
        if (value == null) return defaultValue;
        // A Number is truncated by intValue: 3.7 gives 3, and a long outside the int range wraps.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) return defaultValue;
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new BizException(ErrorCode.PARAM_ERROR, "整数参数格式错误: " + s);
            }
        }
        return defaultValue;
    }

    /**
     * 安全获取 int 参数值（基本类型重载）
     *
     * @param value 原始参数值（可为 null）
     * @param defaultValue 默认值
     * @return int 值
     */
    protected static int safeInt(Object value, int defaultValue) {
        // Delegates to the Integer overload with a null default so that blank or unsupported input
        // can be told apart from a parsed value, then substitutes the primitive default.
        Integer v = safeInt(value, (Integer) null);
        return v != null ? v : defaultValue;
    }

    /**
     * 安全获取 Boolean 参数值
     * <p>支持 Boolean/String 类型，宽松解析（非 "true" 的字符串均解析为 false）</p>
     *
     * @param value 原始参数值（可为 null）
     * @param defaultValue 默认值
     * @return Boolean 值
     */
    protected static Boolean safeBoolean(Object value, Boolean defaultValue) {
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        // "TRUE" gives true, while "yes" or "1" give false.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    /**
     * 安全获取 int[] 参数值
     * <p>
     * 统一支持以下输入类型：
     * <ul>
     *   <li>{@code int[]} —— 原生数组，原样返回</li>
     *   <li>{@code List<Number>} —— JSON 数组反序列化后的常见类型</li>
     *   <li>{@code List<String>} —— 字符串数组，自动 trim + 解析</li>
     * </ul>
     * </p>
     *
     * @param value 原始参数值（可为 null）
     * @param defaultValue 默认值
     * @return int[] 值
     * @throws BizException 当 List 元素类型不支持或字符串无法解析为整数时
     */
    protected static int[] safeIntArray(Object value, int[] defaultValue) {
        if (value == null) return defaultValue;
        // The same array instance is returned, so later changes by the caller show through.
        if (value instanceof int[]) return (int[]) value;
        if (value instanceof List<?> list) {
            // An empty list gives an empty array, not defaultValue. A null element is rejected.
            int[] arr = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item instanceof Number) {
                    arr[i] = ((Number) item).intValue();
                } else if (item instanceof String s) {
                    try {
                        arr[i] = Integer.parseInt(s.trim());
                    } catch (NumberFormatException e) {
                        throw new BizException(ErrorCode.PARAM_ERROR,
                                "数组元素格式错误(需整数): " + s.trim());
                    }
                } else {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            "数组元素类型不支持: " + (item == null ? "null" : item.getClass().getName()));
                }
            }
            return arr;
        }
        // A comma string such as "1,2" or any other type falls back to defaultValue.
        return defaultValue;
    }
}
