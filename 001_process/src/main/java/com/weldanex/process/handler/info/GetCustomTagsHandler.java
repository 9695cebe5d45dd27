/*
 * Extracts the custom tag entries stored at the root of OFD documents and returns them as a
 * "results" list plus a "total" count. It takes either a list of URLs/fileIds or one source file.
 * doProcess only stores the already-resolved source bytes in the params map under
 * "sourceFileBytes", and buildEmptyResult takes them back out, so both must work on the same map
 * and doProcess must come first. Batch mode downloads each reference itself and ignores the stored
 * bytes. extractCustomTags parses one file with OFDReader and passes each tag's content XML to
 * parseXmlElementToFlatMap, which uses extractDeepestText to reduce each child element to one
 * string.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ofdrw.core.basicStructure.doc.Document;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.core.customTags.CustomTags;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.ResourceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 获取OFD文档自定义标引接口
 * <p>
 * 从OFD文档根层次 &lt;ofd:CustomTags&gt; 中提取自定义标引信息，
 * 包括 TypeID、NameSpace 及标引内容文件(.xml)的解析。
 * </p>
 * <p>
 * 支持两种输入方式：
 * 1. 多文件：sourceFileUrls（URL或fileId数组），批量处理
 * 2. 单文件：sourceFileUrl、sourceFileId 或 sourceFileBase64
 * </p>
 *
 * 能力编码: GET_CUSTOM_TAGS
 *
 * 返回结果：
 * <pre>{
 *   "results": [
 *     {
 *       "fileUrl": "...",
 *       "success": true,
 *       "customTags": [
 *         {
 *           "typeID": "...",
 *           "nameSpace": "...",
 *           "fileLoc": "...",
 *           "content": { "字段名": "字段值" },
 *           "schemaLoc": "..."
 *         }
 *       ]
 *     }
 *   ],
 *   "total": 1
 * }</pre>
 *
 */
@Component
public class GetCustomTagsHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(GetCustomTagsHandler.class);
    public static final String ABILITY_CODE = "GET_CUSTOM_TAGS";

    public GetCustomTagsHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // 多文件模式：sourceFileUrls
        List<String> fileUrls = getListParam(params, "sourceFileUrls");
        // A non-empty sourceFileUrls list is enough on its own, and the single-file parameters are
        // then not checked; an empty list falls through to the single-file check.
        if (fileUrls != null && !fileUrls.isEmpty()) {
            return;
        }
        // 单文件模式：sourceFileUrl / sourceFileId / sourceFileBase64
        if (!hasResolvableSourceFile(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR, "请提供 sourceFileUrls（多文件URL/fileId数组）或单文件参数：sourceFileUrl、sourceFileId、sourceFileBase64");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 本接口不调用转换服务，返回 null，由 buildEmptyResult 处理
        params.put("sourceFileBytes", sourceData); // handle() 已取得源文件（含 Base64、multipart 字节）
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        // remove rather than get, so the raw bytes do not stay in params; null here means no bytes
        // were stored, which only the single-file branch rejects below.
        byte[] sourceData = (byte[]) params.remove("sourceFileBytes");
        // 多文件模式
        List<String> fileUrls = getListParam(params, "sourceFileUrls");
        if (fileUrls != null && !fileUrls.isEmpty()) {
            // The list takes precedence over any single-file parameters, and bytes already stored
            // for a single source are then dropped.
            return buildBatchResults(fileUrls);
        }

        // 单文件模式：复用父类下载逻辑
        if (sourceData == null || sourceData.length == 0) {
            throw new BizException(ErrorCode.PARAM_ERROR, "无法解析源文件内容");
        }
        // The reference is only a label in the result: sourceFileUrl wins, then sourceFileId, and
        // a Base64 or multipart source with neither is reported as "source.ofd".
        String fileRef = getStringParam(params, "sourceFileUrl",
                getStringParam(params, "sourceFileId", "source.ofd"));

        List<Map<String, Object>> results = new ArrayList<>();
        // Single-file mode still returns a one-element results list with total 1, the same shape
        // as batch mode.
        results.add(extractCustomTags(sourceData, fileRef));

        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("results", results);
        result.put("total", results.size());
        return result;
    }

    /**
     * 批量处理多个OFD文件，从每个文件中提取自定义标引信息。
     *
     * @param fileUrls 文件URL/fileId列表
     * @return 结构化批量结果
     */
    private Map<String, Object> buildBatchResults(List<String> fileUrls) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (String fileRef : fileUrls) {
            // Each reference is handled on its own. A download or parse exception becomes a
            // failure item with success false, the message and an empty customTags list, and the
            // loop continues, so total equals the number of references given, duplicates included.
            try {
                byte[] data = downloadFile(fileRef);
                results.add(extractCustomTags(data, fileRef));
            } catch (Exception e) {
                log.warn("GET_CUSTOM_TAGS 解析文件失败: fileRef={}, error={}", fileRef, e.getMessage());
                Map<String, Object> failItem = new java.util.LinkedHashMap<>();
                failItem.put("fileUrl", fileRef);
                failItem.put("success", false);
                failItem.put("error", e.getMessage());
                failItem.put("customTags", List.of());
                results.add(failItem);
            }
        }
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("results", results);
        out.put("total", results.size());
        return out;
    }

    /**
     * 从单个 OFD 文件的字节数据中提取自定义标引信息。
     * <p>
     * 解析根层次 CustomTags 中的 CustomTag（支持多个标引类型），
     * 每个 CustomTag 包含：
     * - TypeID（标引类型）
     * - NameSpace（命名空间）
     * - FileLoc（标引内容文件 xml）
     * - SchemaLoc（标引描述 xsd，不深度解析）
     * </p>
     *
     * @param fileData 文件字节流
     * @param fileRef  文件引用（URL/fileId），用于日志和结果标识
     * @return 单文件结果 Map
     */
    private Map<String, Object> extractCustomTags(byte[] fileData, String fileRef) {
        // success starts true and is set to false by whichever catch below fires; customTags is
        // attached at the end in every case, so a failed file still carries any tags read before
        // the failure.
        Map<String, Object> item = new java.util.LinkedHashMap<>();
        item.put("fileUrl", fileRef);
        item.put("success", true);

        List<Map<String, Object>> customTagList = new ArrayList<>();

        try (InputStream is = new java.io.ByteArrayInputStream(fileData);
             OFDReader reader = new OFDReader(is)) {

            // Only the first document in the package (index 0) is examined; tags of any other
            // document are not reported.
            Document document = reader.cdDoc(0);
            ST_Loc customTagsLoc = document.getCustomTags();

            // A document without a CustomTags reference gives success true with an empty
            // customTags list.
            if (customTagsLoc != null && !customTagsLoc.isEmpty()) {
                try {
                    ResourceLocator rl = reader.getResourceLocator();
                    // 解析 CustomTags 根元素
                    CustomTags customTags = rl.get(customTagsLoc, CustomTags::new);
                    // The cd happens after the CustomTags file has been read, so that each
                    // relative FileLoc below resolves against that file's own directory.
                    rl.cd(customTagsLoc.parent()); // FileLoc 相对于 CustomTags 文件所在目录
                    if (customTags != null) {
                        @SuppressWarnings("unchecked")
                        List<? extends org.dom4j.Element> tagElements = customTags.elements("CustomTag");
                        if (tagElements != null) {
                            for (org.dom4j.Element tagEl : tagElements) {
                                Map<String, Object> tagMap = new java.util.LinkedHashMap<>();

                                // Blank or missing TypeID and NameSpace are left out rather than
                                // stored as empty strings, so a bare CustomTag still adds an empty
                                // map to the list.
                                String typeId = tagEl.attributeValue("TypeID");
                                if (typeId != null && !typeId.isBlank()) {
                                    tagMap.put("typeID", typeId);
                                }

                                String nameSpace = tagEl.attributeValue("NameSpace");
                                if (nameSpace != null && !nameSpace.isBlank()) {
                                    tagMap.put("nameSpace", nameSpace);
                                }

                                // FileLoc —— 标引内容文件的引用
                                org.dom4j.Element fileLocEl = tagEl.element("FileLoc");
                                if (fileLocEl != null) {
                                    String fileLocPath = fileLocEl.getTextTrim();
                                    if (fileLocPath != null && !fileLocPath.isEmpty()) {
                                        tagMap.put("fileLoc", fileLocPath);
                                        // 复用同一 ResourceLocator 解析标引内容文件
                                        try {
                                            org.dom4j.Element contentEl = rl.get(ST_Loc.getInstance(fileLocPath), node -> node);
                                            if (contentEl != null) {
                                                Map<String, String> fields = parseXmlElementToFlatMap(contentEl);
                                                tagMap.put("content", fields);
                                            }
                                        } catch (Exception ex) {
                                            // A broken content file marks only this tag: content
                                            // becomes null and contentError gives the reason,
                                            // while the file's success stays true and later tags
                                            // are still read.
                                            log.warn("解析标引内容文件失败: fileLoc={}, error={}", fileLocPath, ex.getMessage());
                                            tagMap.put("content", null);
                                            tagMap.put("contentError", "标引内容解析失败: " + ex.getMessage());
                                        }
                                    }
                                }

                                // SchemaLoc（不深度解析）
                                org.dom4j.Element schemaLocEl = tagEl.element("SchemaLoc");
                                // SchemaLoc is reported only as its trimmed path; the schema file
                                // itself is never opened.
                                if (schemaLocEl != null) {
                                    String schemaPath = schemaLocEl.getTextTrim();
                                    if (schemaPath != null && !schemaPath.isEmpty()) {
                                        tagMap.put("schemaLoc", schemaPath);
                                    }
                                }

                                customTagList.add(tagMap);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading CustomTags or walking its entries marks the whole
                    // file unsuccessful, and tags already added to customTagList remain in the
                    // result.
                    log.warn("解析CustomTags引用异常: {}", e.getMessage());
                    item.put("success", false);
                    item.put("error", "解析CustomTags引用异常: " + e.getMessage());
                }
            }

            // 恢复资源定位器的工作路径
            reader.getResourceLocator().restore();

        } catch (Exception e) {
            // The outer catch also receives exceptions from closing the reader, as well as input
            // that cannot be read as an OFD package.
            log.error("GET_CUSTOM_TAGS 解析OFD文件失败: fileRef={}, error={}", fileRef, e.getMessage());
            item.put("success", false);
            item.put("error", "OFD文件解析失败: " + e.getMessage());
        }

        item.put("customTags", customTagList);
        return item;
    }

    /**
     * 将标引内容 XML 文档展平为字段名-字段值的 Map。
     * <p>
     * 根标签下每个子元素的文本内容即为该字段的值，
     * 字段名取自子元素的标签名（不含命名空间前缀）。
     * 若子元素仍有嵌套，取最深处的文本作为值。
     * </p>
     *
     * @param element 根元素
     * @return 字段名 → 字段值 的 Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> parseXmlElementToFlatMap(org.dom4j.Element element) {
        // Keys are dom4j local names, so ex:Name becomes Name. A repeated name overwrites the
        // earlier value but keeps the first position, e.g. <A>1</A><A>2</A> gives {A=2}, and
        // children whose text resolves to empty are omitted.
        Map<String, String> result = new java.util.LinkedHashMap<>();
        for (org.dom4j.Element child : element.elements()) {
            String key = child.getName();
            String value = extractDeepestText(child);
            if (value != null && !value.isEmpty()) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * 递归获取元素最深层级的文本内容。
     *
     * @param element 元素
     * @return 文本内容
     */
    private String extractDeepestText(org.dom4j.Element element) {
        // A leaf gives its own trimmed text. Otherwise children are searched depth-first and the
        // first non-empty result wins, so <A><B/><C><D>x</D></C><E>y</E></A> yields x and y is
        // never read. If nothing below has text, the element's own trimmed text is returned.
        if (element.elements().isEmpty()) {
            return element.getTextTrim();
        }
        for (org.dom4j.Element child : element.elements()) {
            String text = extractDeepestText(child);
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return element.getTextTrim();
    }
}
