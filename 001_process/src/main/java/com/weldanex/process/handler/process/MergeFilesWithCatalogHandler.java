/*
 * Merges several source files into one OFD document that opens with a tree of catalog entries,
 * each entry able to point at a page of one of the merged files. validateParams only checks that
 * the sourceFileUrls and catalogs lists are present and non-empty. doProcess reads both lists
 * without null checks, so it depends on that validation having run first. doProcess then loads
 * every source into memory in URL order, turns the catalog maps into a Catalog tree, builds the
 * optional style and metadata, and calls the client's merge method, which writes into an in-memory
 * stream whose bytes are returned. The position of each source in dataSources is the shared index
 * that every catalog node's fileIndexes refer to, so that list must keep the exact order of
 * sourceFileUrls.
 */
package com.weldanex.process.handler.process;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.catelog.Catalog;
import com.yh.scofd.agent.wrapper.model.catelog.CatalogStyle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 文件合并生成带目录OFD处理能力(MERGE_FILES_WITH_CATALOG)
 * 对应 SDK: mergeFilesGenerateOFDWithCatalog(List<Catalog> roots, OutputStream out,
 *                                            CatalogStyle catalogStyle, Map<String,String> metas)
 * 将多个OFD/PDF等文件合并为一个OFD,并生成树形目录(Catalog)，支持：
 * - 多层级目录树（children嵌套）
 * - 目录节点绑定文件与页码（fileIndexes/fileIndex/pageIndex）
 * - 自定义目录样式（CatalogStyle）
 * - OFD文档元数据（metas）
 * <p>
 * 参数 (params) Map 结构:
 * {
 * "sourceFileUrls":           List<String>  (必填) 源文件URL列表，至少需要1个
 * "catalogs":                 List<Map>     (必填) 目录树根节点列表，至少1个
 *     [
 *       {
 *         "name":         String  (必填) 目录名称
 *         "fileIndexes":  List<Integer> (可选) 绑定的文件索引列表(引用sourceFileUrls的index)
 *         "fileIndex":    Integer        (可选) 绑定列表中的哪个文件(0-based)
 *         "pageIndex":    Integer        (可选) 绑定文件中的页码(0-based)
 *         "children":     List<Map>      (可选) 子目录列表，递归结构
 *       }
 *     ]
 * "catalogStyle":             Map           (可选) 目录样式配置
 *     {
 *       // 目录标题样式
 *       "catalogTitleFont":            String  字体名称，例："宋体"
 *       "catalogTitleFontSize":        Float   字号
 *       "catalogTitleFontColor":       String  颜色，例："#000000"
 *       "catalogTitleSpace":           Float   标题间距
 *       "catalogTitleMarginTop":       Float   标题与页眉间距
 *       "catalogTitleMarginBottom":    Float   标题与正文间距
 *       "catalogTitlePosition":        String  标题位置：Left/Center/Right/Absolute
 *       // 目录内容样式
 *       "catalogContentFont":          String  字体名称
 *       "catalogContentFontSize":      Float   字号
 *       "catalogContentFontColor":     String  颜色
 *       "catalogContentLineSpace":     Float   行间距
 *       "catalogContentWrap":          Boolean 是否支持缩进(占格)自动换行
 *       // 页面样式
 *       "pageWidth":                   Float   页面宽度
 *       "pageHeight":                  Float   页面高度
 *       "pageMarginLeft":              Float   左边距
 *       "pageMarginRight":             Float   右边距
 *       "pageMarginTop":               Float   上边距
 *       "pageMarginBottom":            Float   下边距
 *     }
 * "metas":                    Map<String,String> 可选 OFD文档元数据
 * "outputFileName":           String        (可选) 输出文件名称
 * }
 * <p>
 * sourceFileUrls(List<String>) 中的每个URL下载到内存(第一个可复用父类已下载的数据),
 * 封装为FileDataSource后作为输入源文件,索引从0开始。
 * catalogs(List<Map>) 为目录树根节点列表,树形结构如下(示例):
 * 根目录
 * ├── 1.病案首页     -> sourceFileUrls[0] 的 page=0
 * ├── 2.患者体征     -> sourceFileUrls[0] 的 page=1
 * │   ├── 2.1.体温    -> sourceFileUrls[0] 的 page=2
 * │   └── 2.2.血压    -> sourceFileUrls[0] 的 page=3
 * └── 3.检验报告     -> sourceFileUrls[1] 的 page=0
 */
@Component
public class MergeFilesWithCatalogHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(MergeFilesWithCatalogHandler.class);

    /**
     * Public so other code can refer to this ability by the same key that getAbilityCode returns.
     */
    public static final String ABILITY_CODE = "MERGE_FILES_WITH_CATALOG";

    /**
     * All three collaborators are only passed on to the parent; this class keeps no state of its
     * own beyond the logger.
     */
    public MergeFilesWithCatalogHandler(ConversionServiceClient conversionServiceClient,
                                        StorageService storageService,
                                        RestTemplate processRestTemplate) {
        super(conversionServiceClient, storageService, processRestTemplate);
    }

    // 能力标识
    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    // 参数校验

    @Override
    @SuppressWarnings("unchecked")
    protected void validateParams(Map<String, Object> params) {
        // sourceFileUrls 必填至少1个
        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        // Only the existence of the lists is checked here; null URLs, blank names, bad indexes and
        // bad style values are caught later, while doProcess and buildCatalog run.
        if (sourceFileUrls == null || sourceFileUrls.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrls不能为空，至少需要1个源文件");
        }

        // catalogs 必填至少1个根目录
        List<Map<String, Object>> catalogs = getListOfMapParam(params, "catalogs");
        if (catalogs == null || catalogs.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "catalogs不能为空，至少需要1个根目录节点");
        }

        // The optional parameters are read here only for the log line; they are not validated, and
        // outputFileName is not used anywhere else in this class.
        boolean hasMetas = getMapParam(params, "metas") != null;
        boolean hasCatalogStyle = getObjectMapParam(params, "catalogStyle") != null;
        String outputFileName = getStringParam(params, "outputFileName");

        log.info("[MERGE_FILES_WITH_CATALOG] 参数校验通过 | sourceFileCount={}, catalogRootCount={}, " +
                        "hasMetas={}, hasCatalogStyle={}, outputFileName={}",
                sourceFileUrls.size(), catalogs.size(),
                hasMetas, hasCatalogStyle, outputFileName);
    }

    // 核心处理逻辑
    @Override
    @SuppressWarnings("unchecked")
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // t0 marks the start of the whole request, so totalCost in the success and failure logs
        // includes download and tree-building time, not just the merge call.
        long t0 = System.currentTimeMillis();

        List<String> sourceFileUrls = getListParam(params, "sourceFileUrls");
        List<Map<String, Object>> catalogRoots = getListOfMapParam(params, "catalogs");

        log.info("[MERGE_FILES_WITH_CATALOG] 开始处理 | sourceFileCount={}, catalogRootCount={}",
                sourceFileUrls.size(), catalogRoots.size());

        // 1. 下载所有源文件 -> FileDataSource列表(索引与urls顺序严格一致)
        long downloadStart = System.currentTimeMillis();
        // Both lists are presized and filled in one pass, so dataSources[i] and fileNames[i]
        // always correspond to sourceFileUrls[i].
        List<FileDataSource> dataSources = new ArrayList<>(sourceFileUrls.size());
        List<String> fileNames = new ArrayList<>(sourceFileUrls.size());
        for (int i = 0; i < sourceFileUrls.size(); i++) {
            String url = sourceFileUrls.get(i);
            byte[] data;
            // Reuse applies only to position 0, and only when the parent supplied non-empty bytes;
            // with three URLs and sourceData present, two downloads happen, and with null or empty
            // sourceData, all three are downloaded.
            if (i == 0 && sourceData != null && sourceData.length > 0) {
                // 复用父类已下载的数据，避免对 url[0] 重复下载
                data = sourceData;
                log.info("[MERGE_FILES_WITH_CATALOG] 文件[{}]复用父类已下载数据 | name={}, size={}B",
                        i, extractFileName(url), data.length);
            } else {
                long t1 = System.currentTimeMillis();
                data = downloadFile(url);
                log.info("[MERGE_FILES_WITH_CATALOG] 文件[{}]下载完成 | name={}, size={}B, cost={}ms",
                        i, extractFileName(url), data.length, System.currentTimeMillis() - t1);
            }
            // The file type comes from the URL's name, not from the content; a URL ending in
            // /docs/report.pdf?v=1 gives name report.pdf and type pdf, while a URL with no usable
            // suffix is typed ofd.
            String fileName = extractFileName(url);
            String fileType = extractSuffix(fileName);
            dataSources.add(FileDataSource.fromBytes(data, fileType, fileName));
            fileNames.add(fileName);
        }
        log.info("[MERGE_FILES_WITH_CATALOG] 全部文件下载与FileDataSource构建完成 | totalCount={}, totalCost={}ms, files={}",
                dataSources.size(), System.currentTimeMillis() - downloadStart, fileNames);

        // 2. 构建部分: Catalog树形结构
        long catalogStart = System.currentTimeMillis();
        // Tree building runs outside the try block below, so a PARAM_ERROR from a bad node
        // propagates directly, without the merge-failure logs, and before any merge work starts.
        List<Catalog> catalogs = new ArrayList<>(catalogRoots.size());
        for (int r = 0; r < catalogRoots.size(); r++) {
            // The path string starts as /catalogs[r] and grows with each level, so errors name the
            // exact node, e.g. /catalogs[0]/children[1].
            Catalog rootCatalog = buildCatalog(catalogRoots.get(r), dataSources, "/catalogs[" + r + "]");
            int totalNodeCount = countCatalogNodes(rootCatalog);
            log.info("[MERGE_FILES_WITH_CATALOG] 根目录[{}]构建完成 | name={}, 子树节点数={}",
                    r, getStringParam(catalogRoots.get(r), "name"), totalNodeCount);
            catalogs.add(rootCatalog);
        }
        // Counted again over all roots because the per-root counts are only logged, not kept; this
        // total is also reported in the log that precedes the merge call.
        int totalCatalogNodes = catalogs.stream().mapToInt(this::countCatalogNodes).sum();
        log.info("[MERGE_FILES_WITH_CATALOG] Catalog目录树构建完成 | rootCount={}, totalNodeCount={}, cost={}ms",
                catalogs.size(), totalCatalogNodes, System.currentTimeMillis() - catalogStart);

        // 3. 构建部分: CatalogStyle样式配置
        Map<String, Object> styleMap = getObjectMapParam(params, "catalogStyle");
        // This check only decides whether to log; buildCatalogStyle repeats the null or empty test
        // itself.
        if (styleMap != null && !styleMap.isEmpty()) {
            log.info("[MERGE_FILES_WITH_CATALOG] 开始构造CatalogStyle | 配置字段数={}, 字段={}", styleMap.size(), styleMap.keySet());
        }
        // Comes back null for a missing or empty map; otherwise it is a style object on which only
        // the recognised keys present in the map have been set.
        CatalogStyle catalogStyle = buildCatalogStyle(styleMap);
        if (catalogStyle == null) {
            log.info("[MERGE_FILES_WITH_CATALOG] 未配置CatalogStyle，将使用SDK默认样式");
        } else {
            log.info("[MERGE_FILES_WITH_CATALOG] CatalogStyle构造完成");
        }

        // 4. 构建部分: Metas元数据
        Map<String, String> metas = getMapParam(params, "metas");
        // Metas are passed to the merge call exactly as read, so an empty map is logged as not
        // configured but still reaches the client as an empty map rather than null.
        if (metas != null && !metas.isEmpty()) {
            log.info("[MERGE_FILES_WITH_CATALOG] 元数据配置 | keyCount={}, keys={}", metas.size(), metas.keySet());
        } else {
            log.info("[MERGE_FILES_WITH_CATALOG] 未配置元数据");
        }

        // 5. 调用SDK合并并生成带目录OFD
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            long sdkStart = System.currentTimeMillis();
            log.info("[MERGE_FILES_WITH_CATALOG] 开始调用SDK合并 | sourceFileCount={}, catalogNodeCount={}, " +
                            "hasStyle={}, hasMetas={}",
                    dataSources.size(), totalCatalogNodes,
                    catalogStyle != null, metas != null && !metas.isEmpty());

            // SDK: List<Catalog> roots -> 目录树根节点列表; CatalogStyle为null时使用默认样式
            client.mergeFilesGenerateOFDWithCatalog(catalogs, out, catalogStyle, metas);

            byte[] result = out.toByteArray();
            long totalCost = System.currentTimeMillis() - t0;
            // sdkCost is measured from sdkStart, so it covers only the merge call and copying the
            // output, while totalCost covers the whole request from t0.
            long sdkCost = System.currentTimeMillis() - sdkStart;
            log.info("[MERGE_FILES_WITH_CATALOG] SDK合并成功 | inputCount={}, outputSize={}B, sdkCost={}ms, totalCost={}ms",
                    dataSources.size(), result.length, sdkCost, totalCost);
            return result;
        } catch (BizException e) {
            // 已封装的业务异常,直接透传,保留原始错误信息
            long totalCost = System.currentTimeMillis() - t0;
            log.error("[MERGE_FILES_WITH_CATALOG] SDK合并失败(BizException) | sourceFileCount={}, " +
                            "totalCost={}ms, error={}",
                    dataSources.size(), totalCost, e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped as DOC_CONVERT_FAILED with the original exception kept
            // as the cause and its message appended.
            long totalCost = System.currentTimeMillis() - t0;
            log.error("[MERGE_FILES_WITH_CATALOG] SDK合并失败(Exception) | sourceFileCount={}, " +
                            "totalCost={}ms",
                    dataSources.size(), totalCost, e);
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED,
                    "合并文件生成带目录OFD失败: " + e.getMessage(), e);
        }
    }

    // Catalog树构建(递归)

    /**
     * 递归构建Catalog树节点
     * 根据Map定义构建Catalog及其文件绑定关系，并递归处理children子节点。
     *
     * @param node        节点定义Map，包含name/fileIndexes/fileIndex/pageIndex/children
     * @param dataSources 所有源文件的FileDataSource列表，索引与sourceFileUrls一一对应
     * @param path        当前节点在树中的相对路径(仅用于日志与错误定位)
     * @return 构建好的Catalog节点(含完整子树)
     */
    private Catalog buildCatalog(Map<String, Object> node, List<FileDataSource> dataSources, String path) {
        // 1. 目录名称
        String name = getStringParam(node, "name");
        // A missing or whitespace-only name fails the whole request, and the node path is included
        // in the message.
        if (name == null || name.isBlank()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "目录名称name不能为空: " + path);
        }
        Catalog catalog = Catalog.create(name);

        // 2. 构建部分: 绑定文件与页码(可选)
        // 只有填写了 fileIndexes 才执行绑定,否则视为纯容器目录(无文件,只用children组织)
        List<Integer> fileIndexes = getIntegerListParam(node, "fileIndexes");
        // getIntegerListParam returns null for an empty list too, so both a missing and an empty
        // fileIndexes make this a container node that only groups its children.
        if (fileIndexes != null && !fileIndexes.isEmpty()) {
            // 解析: 将索引数组映射为真实的FileDataSource对象列表
            List<FileDataSource> boundFiles = new ArrayList<>(fileIndexes.size());
            // Repeated indexes are not rejected, so the same source can appear more than once in
            // boundFiles.
            for (int j = 0; j < fileIndexes.size(); j++) {
                Integer idx = fileIndexes.get(j);
                // A null element can come through because getIntegerListParam keeps nulls in
                // place; it is rejected here along with out-of-range values, and the message
                // reports its position j.
                if (idx == null || idx < 0 || idx >= dataSources.size()) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            String.format("fileIndexes越界: %s (位置=%d, 索引=%s, 文件总数=%d)",
                                    path, j, idx, dataSources.size()));
                }
                boundFiles.add(dataSources.get(idx));
            }

            // 构建部分: 解析fileIndex/pageIndex,缺省时为0,非法时抛出异常
            // fileIndex: 0-based索引,表示该目录指向"boundFiles"列表中哪个文件
            // pageIndex: 0-based页码,表示该目录指向boundFiles[fileIndex]里的第几页
            int pageIndex = getIntParam(node, "pageIndex", 0);
            int fileIndex = getIntParam(node, "fileIndex", 0);

            // Only the lower bound of pageIndex is checked here; the page count of the chosen file
            // is not known in this method.
            if (pageIndex < 0) {
                throw new BizException(ErrorCode.PARAM_ERROR, "pageIndex不能为负数: " + path);
            }
            if (fileIndex < 0 || fileIndex >= boundFiles.size()) {
                throw new BizException(ErrorCode.PARAM_ERROR,
                        String.format("fileIndex越界: %s (索引=%d, 绑定文件数=%d)", path, fileIndex, boundFiles.size()));
            }

            // The arguments go in the order pageIndex, then fileIndex, which is the reverse of the
            // order they are read above.
            catalog.bindFiles(boundFiles, pageIndex, fileIndex);

            log.debug("[MERGE_FILES_WITH_CATALOG] 目录节点绑定文件 | path={}, name={}, boundFileCount={}, " +
                            "fileIndex={}, pageIndex={}, fileIndexes={}",
                    path, name, boundFiles.size(), fileIndex, pageIndex, fileIndexes);
        } else {
            log.debug("[MERGE_FILES_WITH_CATALOG] 目录节点(纯容器) | path={}, name={}", path, name);
        }

        // 3. 递归构建部分: 子目录列表(可选)
        List<Map<String, Object>> childrenMaps = getListOfMapParam(node, "children");
        // A missing children entry makes this a leaf; children are built depth first and added in
        // input order, so the catalog order matches the request.
        if (childrenMaps != null) {
            for (int c = 0; c < childrenMaps.size(); c++) {
                // The recursion depth equals the nesting depth of the request, and each child's
                // path extends the parent's with /children[c].
                Catalog child = buildCatalog(childrenMaps.get(c), dataSources, path + "/children[" + c + "]");
                catalog.addChild(child);
            }
        }

        return catalog;
    }

    /**
     * 统计Catalog树的节点总数(本身 + 所有子孙)
     * 通过反射调用getChildren()获取子节点。
     *
     * @param catalog 根节点
     */
    private int countCatalogNodes(Catalog catalog) {
        // A null node contributes nothing, so the recursive sum can safely pass along whatever the
        // child list holds.
        if (catalog == null) {
            return 0;
        }
        // Starting at 1 counts the node itself; a root with two leaf children gives 1 + 1 + 1 = 3.
        int count = 1;
        try {
            // The children are reached through a public getChildren method looked up by name; if
            // it is missing or the call fails, the count reached so far is returned, so the total
            // can be lower than the real node count.
            Method m = catalog.getClass().getMethod("getChildren");
            Object children = m.invoke(catalog);
            if (children instanceof List) {
                for (Object child : (List<?>) children) {
                    if (child instanceof Catalog) {
                        count += countCatalogNodes((Catalog) child);
                    }
                }
            }
        } catch (Exception ignore) {
            // 反射失败不影响主流程,仅返回已统计的节点数
        }
        return count;
    }

    // CatalogStyle构建

    /**
     * 构建CatalogStyle样式对象
     * <p>
     * CatalogStyle 是 Agent SDK 提供的目录样式配置类，包含三大类配置：
     *
     * <p><b>1. 目录标题样式（7个字段）</b></p>
     * <ul>
     *   <li><b>catalogTitleFont</b> - 字体名称，例如："宋体"、"楷体"</li>
     *   <li><b>catalogTitleFontSize</b> - 字号，例如：14</li>
     *   <li><b>catalogTitleFontColor</b> - 字体颜色，例如："#000000"</li>
     *   <li><b>catalogTitleSpace</b> - 标题字间距</li>
     *   <li><b>catalogTitleMarginTop</b> - 标题距离页眉的距离</li>
     *   <li><b>catalogTitleMarginBottom</b> - 标题距离目录正文的距离</li>
     *   <li><b>catalogTitlePosition</b> - 标题位置枚举：Left / Center / Right / Absolute</li>
     * </ul>
     *
     * <p><b>2. 目录内容样式（5个字段）</b></p>
     * <ul>
     *   <li><b>catalogContentFont</b> - 字体名称，例如："宋体"</li>
     *   <li><b>catalogContentFontSize</b> - 字号，例如：12</li>
     *   <li><b>catalogContentFontColor</b> - 字体颜色，例如："#000000"</li>
     *   <li><b>catalogContentLineSpace</b> - 行间距</li>
     *   <li><b>catalogContentWrap</b> - 是否开启自动换行（true/false）</li>
     * </ul>
     *
     * <p><b>3. 页面样式（6个字段）</b></p>
     * <ul>
     *   <li><b>pageWidth</b> - 页面宽度</li>
     *   <li><b>pageHeight</b> - 页面高度</li>
     *   <li><b>pageMarginLeft</b> - 页面左边距</li>
     *   <li><b>pageMarginRight</b> - 页面右边距</li>
     *   <li><b>pageMarginTop</b> - 页面上边距</li>
     *   <li><b>pageMarginBottom</b> - 页面下边距</li>
     * </ul>
     *
     * <p><b>支持的数据类型：</b></p>
     * <ul>
     *   <li>字符串（String）：字体名称、颜色值、标题位置</li>
     *   <li>浮点数（Float）：字号、间距、边距、尺寸</li>
     *   <li>布尔值（Boolean）：是否开启自动换行</li>
     * </ul>
     *
     * <p><b>调用示例：</b></p>
     * <pre>
     * Map&lt;String, Object&gt; catalogStyle = new HashMap&lt;&gt;();
     * catalogStyle.put("catalogTitleFont", "黑体");
     * catalogStyle.put("catalogTitleFontSize", 16f);
     * catalogStyle.put("catalogTitleFontColor", "#000000");
     * catalogStyle.put("catalogTitlePosition", "Center");
     * catalogStyle.put("pageWidth", 210f);
     * catalogStyle.put("pageHeight", 297f);
     * catalogStyle.put("pageMarginLeft", 25f);
     * catalogStyle.put("pageMarginRight", 25f);
     * catalogStyle.put("pageMarginTop", 20f);
     * catalogStyle.put("pageMarginBottom", 20f);
     * </pre>
     *
     * @param styleMap 样式配置Map，key为CatalogStyle的字段名，value为对应的配置值
     * @return 构建好的CatalogStyle对象，如果styleMap为空则返回null
     */
    private CatalogStyle buildCatalogStyle(Map<String, Object> styleMap) {
        // null tells the merge call to use its default style, so an empty map and a missing map
        // behave the same way.
        if (styleMap == null || styleMap.isEmpty()) {
            return null;
        }
        CatalogStyle style = new CatalogStyle();
        // configuredCount only feeds the final debug log; it does not change what is returned.
        int configuredCount = 0;

        // ===== 目录标题样式（7个字段）=====

        // catalogTitleFont: 目录标题字体名称
        // - 类型: String
        // - 示例: "黑体", "宋体", "Arial"
        String titleFont = getStringParam(styleMap, "catalogTitleFont");
        // Every field below follows the same rule: it is set only when the helper returns a
        // non-null value, so keys that are absent keep CatalogStyle's own defaults, and keys this
        // method does not know are ignored.
        if (titleFont != null) {
            style.setCatalogTitleFont(titleFont);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleFont={}", titleFont);
        }

        // catalogTitleFontSize: 目录标题字号
        // - 类型: Float
        Float titleFontSize = getFloatParam(styleMap, "catalogTitleFontSize");
        if (titleFontSize != null) {
            style.setCatalogTitleFontSize(titleFontSize);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleFontSize={}", titleFontSize);
        }

        // catalogTitleFontColor: 目录标题字体颜色
        // - 类型: String
        // - 示例: "#000000"(黑色), "#FF0000"(红色), "#0000FF"(蓝色)
        String titleFontColor = getStringParam(styleMap, "catalogTitleFontColor");
        if (titleFontColor != null) {
            style.setCatalogTitleFontColor(titleFontColor);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleFontColor={}", titleFontColor);
        }

        // catalogTitleSpace: 字间距
        // - 类型: Float
        Float titleSpace = getFloatParam(styleMap, "catalogTitleSpace");
        if (titleSpace != null) {
            style.setCatalogTitleSpace(titleSpace);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleSpace={}", titleSpace);
        }

        // catalogTitleMarginTop: 上边距
        // - 类型: Float
        Float titleMarginTop = getFloatParam(styleMap, "catalogTitleMarginTop");
        if (titleMarginTop != null) {
            style.setCatalogTitleMarginTop(titleMarginTop);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleMarginTop={}", titleMarginTop);
        }

        // catalogTitleMarginBottom: 底边距
        // - 类型: Float
        Float titleMarginBottom = getFloatParam(styleMap, "catalogTitleMarginBottom");
        if (titleMarginBottom != null) {
            style.setCatalogTitleMarginBottom(titleMarginBottom);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitleMarginBottom={}", titleMarginBottom);
        }

        // catalogTitlePosition: 标题位置
        // - 类型: String (转换为 Const.XAlign 枚举)
        // - 可选值: "Left", "Center", "Right", "Absolute"
        String titlePositionStr = getStringParam(styleMap, "catalogTitlePosition");
        // A blank position makes parseXAlign return null, so the field is left unset; an unknown
        // value throws instead, which aborts the request before the merge.
        if (titlePositionStr != null) {
            Const.XAlign xAlign = parseXAlign(titlePositionStr);
            if (xAlign != null) {
                style.setCatalogTitlePosition(xAlign);
                configuredCount++;
                log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogTitlePosition={}", titlePositionStr);
            }
        }

        // ===== 页面尺寸(2个字段) =====

        // pageWidth: 页面宽度
        // - 类型: Float
        Float pageWidth = getFloatParam(styleMap, "pageWidth");
        // The page size fields are set here, ahead of the content fields; each setter touches a
        // separate field, so this order has no effect on the result.
        if (pageWidth != null) {
            style.setPageWidth(pageWidth);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageWidth={}", pageWidth);
        }

        // pageHeight: 页面高度
        // - 类型: Float
        Float pageHeight = getFloatParam(styleMap, "pageHeight");
        if (pageHeight != null) {
            style.setPageHeight(pageHeight);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageHeight={}", pageHeight);
        }

        // ===== 目录内容样式(5个字段) =====

        // catalogContentFont: 目录内容字体名称
        // - 类型: String
        // - 示例: "宋体", "仿宋", "Times New Roman"
        String contentFont = getStringParam(styleMap, "catalogContentFont");
        if (contentFont != null) {
            style.setCatalogContentFont(contentFont);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogContentFont={}", contentFont);
        }

        // catalogContentFontSize: 目录内容字号
        // - 类型: Float
        Float contentFontSize = getFloatParam(styleMap, "catalogContentFontSize");
        if (contentFontSize != null) {
            style.setCatalogContentFontSize(contentFontSize);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogContentFontSize={}", contentFontSize);
        }

        // catalogContentFontColor: 目录内容字体颜色
        // - 类型: String
        // - 示例: "#000000"(黑色), "#666666"(灰色)
        String contentFontColor = getStringParam(styleMap, "catalogContentFontColor");
        if (contentFontColor != null) {
            style.setCatalogContentFontColor(contentFontColor);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogContentFontColor={}", contentFontColor);
        }

        // catalogContentLineSpace: 行间距
        // - 类型: Float
        Float contentLineSpace = getFloatParam(styleMap, "catalogContentLineSpace");
        if (contentLineSpace != null) {
            style.setCatalogContentLineSpace(contentLineSpace);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogContentLineSpace={}", contentLineSpace);
        }

        // catalogContentWrap: 是否换行并且缩进占格
        // - 类型: Boolean
        Boolean contentWrap = getBooleanParam(styleMap, "catalogContentWrap");
        // Read with getBooleanParam, so only values that helper accepts turn wrapping on or off; a
        // null result leaves the default in place.
        if (contentWrap != null) {
            style.setCatalogContentWrap(contentWrap);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.catalogContentWrap={}", contentWrap);
        }

        // ===== 页面边距(4个字段) =====

        // pageMarginLeft: 左边距
        // - 类型: Float
        Float marginLeft = getFloatParam(styleMap, "pageMarginLeft");
        // Margins are passed through without any check against pageWidth or pageHeight; whether
        // they fit the page is not tested in this method.
        if (marginLeft != null) {
            style.setPageMarginLeft(marginLeft);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageMarginLeft={}", marginLeft);
        }

        // pageMarginRight: 右边距
        // - 类型: Float
        Float marginRight = getFloatParam(styleMap, "pageMarginRight");
        if (marginRight != null) {
            style.setPageMarginRight(marginRight);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageMarginRight={}", marginRight);
        }

        // pageMarginTop: 上边距
        // - 类型: Float
        Float marginTop = getFloatParam(styleMap, "pageMarginTop");
        if (marginTop != null) {
            style.setPageMarginTop(marginTop);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageMarginTop={}", marginTop);
        }

        // pageMarginBottom: 底边距
        // - 类型: Float
        Float marginBottom = getFloatParam(styleMap, "pageMarginBottom");
        if (marginBottom != null) {
            style.setPageMarginBottom(marginBottom);
            configuredCount++;
            log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle.pageMarginBottom={}", marginBottom);
        }

        // The count reflects only the fields actually set; with the example in the Javadoc, ten
        // keys give a count of 10.
        log.debug("[MERGE_FILES_WITH_CATALOG] CatalogStyle构建完毕 | configuredFieldCount={}", configuredCount);
        return style;
    }

    /**
     * 将字符串形式的标题位置解析为SDK的Const.XAlign枚举
     *
     * @param value 字符串值,如 "Left" / "Center" / "Right" / "Absolute"
     * @return 对应的Const.XAlign枚举值,为空时返回null;非法取值抛出异常
     */
    private Const.XAlign parseXAlign(String value) {
        // Null or blank input gives null, which the caller treats as not configured rather than as
        // an error.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Enum valueOf matches constant names exactly, including case, after surrounding
            // spaces are trimmed; " Center " matches the same constant as "Center", but "center"
            // does not match it.
            return Const.XAlign.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            // 非法取值直接抛出明确错误,避免静默降级
            log.warn("[MERGE_FILES_WITH_CATALOG] catalogTitlePosition 取值非法 | value={}, " +
                            "allowedValues=[Left, Center, Right, Absolute]",
                    value);
            // The cause is not attached here; the message carries the rejected value and the list
            // of accepted values instead.
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "catalogTitlePosition 取值非法: " + value + "，允许值: Left/Center/Right/Absolute");
        }
    }

    // 辅助方法

    /**
     * 从URL中提取文件名
     *
     * @param url 文件URL,可能带查询参数
     */
    private String extractFileName(String url) {
        // The fallback name "source" has no dot, so extractSuffix then types that file as ofd.
        if (url == null) {
            return "source";
        }
        // 去掉URL中的query参数
        String clean = url;
        // Only a '?' after the first character starts the query part that is cut off; everything
        // before it is kept.
        int q = clean.indexOf('?');
        if (q > 0) {
            clean = clean.substring(0, q);
        }
        // 取最后一个'/'之后的部分作为文件名
        int slash = clean.lastIndexOf('/');
        // With no '/' the whole cleaned string is the name; a trailing '/' leaves an empty name,
        // which falls back to "source".
        String fileName = slash >= 0 ? clean.substring(slash + 1) : clean;
        return fileName == null || fileName.isBlank() ? "source" : fileName;
    }

    /**
     * 从文件名中提取后缀（返回不带点的形式,如"pdf"/"ofd"/"xml"）
     *
     * @param fileName 带后缀的文件名
     */
    private String extractSuffix(String fileName) {
        // Null, names without a dot, names starting with their only dot such as ".ofd", and names
        // ending in a dot such as "a." all get the default "ofd".
        if (fileName == null) {
            return "ofd";
        }
        int dot = fileName.lastIndexOf('.');
        // Case is kept as given, so "report.PDF" yields "PDF"; for "a.tar.gz" only the part after
        // the last dot, "gz", is returned.
        if (dot > 0 && dot != fileName.length() - 1) {
            return fileName.substring(dot + 1);
        }
        return "ofd";
    }

    /**
     * 从params中读取List<Integer>参数，支持Number或字符串类型元素
     *
     * @param params 参数 Map
     * @param key    参数键名
     * @return Integer 列表(若缺失或为空列表返回 null);非法元素抛出异常
     */
    private List<Integer> getIntegerListParam(Map<String, Object> params, String key) {
        // A missing key, a non-list value and an empty list all give null, which buildCatalog
        // reads as a node with no bound files.
        Object value = params.get(key);
        if (!(value instanceof List<?>) || ((List<?>) value).isEmpty()) {
            return null;
        }
        List<?> list = (List<?>) value;
        List<Integer> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item == null) {
                // Nulls are kept in their position so that buildCatalog can reject them with the
                // correct index in its error message.
                result.add(null);
            } else if (item instanceof Number) {
                // intValue truncates any fraction, so 1.9 becomes 1 and is accepted as a valid
                // index without an error.
                result.add(((Number) item).intValue());
            } else if (item instanceof String && !((String) item).isBlank()) {
                // 支持字符串形式的数字(如JSON中传"1"),非数字字符串抛出明确异常
                try {
                    // Numeric strings are trimmed first, so " 2 " becomes 2; "x" raises
                    // PARAM_ERROR naming the key and element position, e.g. fileIndexes[1].
                    result.add(Integer.parseInt(((String) item).trim()));
                } catch (NumberFormatException e) {
                    throw new BizException(ErrorCode.PARAM_ERROR,
                            key + "[" + i + "] 不是合法的整数: " + item);
                }
            } else {
                // Blank strings, booleans, maps and any other type end up here and fail the
                // request, with the element's class in the message.
                throw new BizException(ErrorCode.PARAM_ERROR,
                        key + "[" + i + "] 类型不支持: " + item.getClass());
            }
        }
        return result;
    }

    // 默认扩展名

    @Override
    protected String getDefaultExtension() {
        // Unlike extractSuffix, which returns a suffix without a dot, this value includes the
        // leading dot.
        return ".ofd";
    }
}
