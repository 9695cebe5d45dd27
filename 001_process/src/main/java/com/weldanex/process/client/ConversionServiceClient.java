package com.weldanex.process.client;

import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.ArchiveInfo;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.Group;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TempInfo;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.TextWaterMarkInfo;
import com.yh.scofd.agent.wrapper.model.catelog.Catalog;
import com.yh.scofd.agent.wrapper.model.catelog.CatalogStyle;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * OFD 转换服务客户端接口。
 *
 * <p>功能分类：</p>
 * <ul>
 *   <li><b>格式转换</b>：Office/OFD/HTML/图片/PDF 互转</li>
 *   <li><b>水印叠加</b>：文字水印和图片水印</li>
 *   <li><b>权限控制</b>：添加 OFD 文件权限</li>
 *   <li><b>印章操作</b>：盖章、验章、移印章</li>
 *   <li><b>文档编辑</b>：页面插入、删除、交换、旋转</li>
 *   <li><b>文件压缩</b>：优化文件大小</li>
 *   <li><b>附件管理</b>：添加、获取、移除附件</li>
 *   <li><b>OCR</b>：图片转带文本层的双层 OFD</li>
 *   <li><b>模板替换</b>：模板数据替换和流式模板调用</li>
 *   <li><b>脱敏处理</b>：敏感信息脱敏和语义脱敏</li>
 *   <li><b>加密解密</b>：文档加密和解密</li>
 * </ul>
 */
public interface ConversionServiceClient {

    // ==================== Office 转 OFD ====================

    /** 将单个 Office 文件转换为 OFD 格式，输出到指定流 */
    void officeToOFD(File file, OutputStream ous);

    /** 将 Office 文件转换为 OFD（带选项） */
    void officeToOFD(File file, OutputStream ous, Map<String, String> map);

    /** 将多个 Office 文件合并转换为 OFD */
    void officesToOFD(List<File> files, OutputStream ous);

    /** 将多个 Office 文件合并转换为 OFD（带选项） */
    void officesToOFD(List<File> files, OutputStream ous, Map<String, String> map);

    // ==================== Office 转 PDF ====================

    /** 将单个 Office 文件转换为 PDF 格式 */
    void officeToPDF(File file, OutputStream ous);

    /** 将 Office 文件转换为 PDF（带选项） */
    void officeToPDF(File file, OutputStream ous, Map<String, String> map);

    /** 将多个 Office 文件合并转换为 PDF */
    void officesToPDF(List<File> files, OutputStream ous);

    /** 将多个 Office 文件合并转换为 PDF（带选项） */
    void officesToPDF(List<File> files, OutputStream ous, Map<String, String> map);

    // ==================== OFD 转 PDF ====================

    /** 将单个 OFD 文件转换为 PDF 格式 */
    void OFDToPDF(File file, OutputStream ous);

    /** 将 OFD 文件转换为 PDF（带选项） */
    void OFDToPDF(File file, OutputStream ous, Map<String, String> map);

    /** 将多个 OFD 文件合并转换为 PDF */
    void OFDToPDF(List<File> files, OutputStream ous);

    /** 将多个 OFD 文件合并转换为 PDF（带选项） */
    void OFDToPDF(List<File> files, OutputStream ous, Map<String, String> map);

    // ==================== PDF 转 OFD ====================

    /** 将 PDF 字节数组转换为 OFD 格式 */
    void pdfToOFD(byte[] bytes, OutputStream ous, Map<String, String> map);

    /** 将多个 PDF 字节数组合并转换为 OFD */
    void pdfsToOFD(List<byte[]> list, OutputStream ous, Map<String, String> map);

    // ==================== 图片转 OFD ====================

    /** 将图片文件转换为 OFD 格式（页宽） */
    void imagesToOFD(List<File> images, OutputStream ous, float pgWidth);

    /** 将图片文件转换为 OFD 格式（DPI 缩放） */
    void imagesToOFD(List<File> images, OutputStream ous, int DPI);

    /** 将图片文件转换为 OFD 格式（带选项 + 页宽） */
    void imagesToOFD(List<File> images, OutputStream ous, Map<String, String> options, float pgWidth);

    /** 将图片文件转换为 OFD 格式（带选项 + DPI） */
    void imagesToOFD(List<File> images, OutputStream ous, Map<String, String> options, int DPI);

    /** 将图片流转换为 OFD 格式 */
    void imagesToOFD(List<TempInfo> images, OutputStream ous);

    /** 将图片流转换为 OFD 格式（带选项） */
    void imagesToOFD(List<TempInfo> images, OutputStream ous, Map<String, String> options);

    /** 将图片流转换为 OFD 格式（带选项 + 扩展数据） */
    void imagesToOFD(List<TempInfo> images, OutputStream ous, Map<String, String> options, Map<String, String> expands);

    /** 将图片流转换为 OFD 格式（带选项 + 扩展数据 + 书签） */
    void imagesToOFD(List<TempInfo> images, OutputStream ous, Map<String, String> option, Map<String, String> expands, Map<String, String> outlines);

    /** 将图片流转换为 OFD 格式并添加文字水印 */
    void imagesToOFD(List<TempInfo> images, OutputStream ous, TextInfo text, MarkPosition position);

    /** 将图片流转换为 OFD 格式并添加图片水印 */
    void imagesToOFD(List<TempInfo> images, OutputStream ous, ImageInfo image, MarkPosition position);

    // ==================== HTML 转 OFD ====================

    /** 将 HTML URL 转换为 OFD 格式 */
    void htmlToOFD(String url, OutputStream ous);

    /** 将多个 HTML URL 合并转换为 OFD */
    void htmlsToOFD(List<String> urls, OutputStream ous);

    // ==================== HTML 转 PDF ====================

    /** 将 HTML URL 转换为 PDF 格式 */
    void htmlToPDF(String url, OutputStream ous);

    /** 将多个 HTML URL 合并转换为 PDF */
    void htmlsToPDF(List<String> urls, OutputStream ous);

    // ==================== HTML 文件转 OFD/PDF ====================

    /** 将 HTML 文件（含嵌套资源）转换为 OFD */
    void htmlFileToOFD(File file, OutputStream ous);

    /** 将 HTML 文件（含嵌套资源）转换为宽×高固定页面的 OFD */
    void htmlFileToOFD(File file, OutputStream ous, float width, float height);

    /** 将多个 HTML 文件（含嵌套资源）合并转换为 OFD */
    void htmlFilesToOFD(List<File> files, OutputStream ous);

    /** 将 HTML 文件（含嵌套资源）转换为 PDF */
    void htmlFileToPDF(File file, OutputStream ous);

    /** 将多个 HTML 文件（含嵌套资源）合并转换为 PDF */
    void htmlFilesToPDF(List<File> files, OutputStream ous);

    // ==================== HTML 字符串转 OFD/PDF ====================

    /** 将 HTML 字符串内容转换为 OFD */
    void htmlStrToOFD(String htmlContent, OutputStream ous);

    /** 将 HTML 字符串内容转换为 PDF */
    void htmlStrToPDF(String htmlContent, OutputStream ous);

    // ==================== Office 转图片 ====================

    /** 将 Office 文件转换为图片（按宽度） */
    void officeToImage(File officeFile, OutputStream imageFiles, float w, boolean roadConvert);

    /** 将 Office 文件转换为图片（按 DPI） */
    void officeToImage(File officeFile, OutputStream imageFiles, int DPI, boolean roadConvert);

    /** 将多个 Office 文件合并转换为图片（按宽度） */
    void officeToImage(List<File> officeFiles, OutputStream imageFiles, float w, boolean roadConvert);

    /** 将多个 Office 文件合并转换为图片（按 DPI） */
    void officeToImage(List<File> officeFiles, OutputStream imageFiles, int DPI, boolean roadConvert);

    /** 将单个 Office 文件转换为图片（带输出格式，按 DPI） */
    void officeToImage(File officeFile, OutputStream imageFiles, int DPI, boolean roadConvert, String imageType);

    /** 将单个 Office 文件转换为图片（带输出格式，按宽度） */
    void officeToImage(File officeFile, OutputStream imageFiles, float w, boolean roadConvert, String imageType);

    // ==================== 水印管理 ====================

    /** 向 OFD 文件添加图片水印 */
    void addImageMark(File srcFile, OutputStream ous, ImageInfo image, MarkPosition position);

    /** 向 OFD 文件添加图片水印（指定可打印与可见） */
    void addImageMark(File srcFile, OutputStream ous, InputStream image, String imageType, MarkPosition position, boolean printable, boolean visible);

    /** 向 OFD 文件添加文字水印 */
    void addTextMark(File srcFile, OutputStream ous, TextInfo text, MarkPosition position, boolean printable, boolean visible);

    /** 向 OFD 文件字节流添加文字水印 */
    void addTextMarkToOFD(byte[] bytes, OutputStream ous, TextInfo text, MarkPosition position, boolean printable, boolean visible);

    /** 向 OFD 文件添加多行文字水印 */
    void addTextMarkMultiLine(File srcFile, OutputStream out, List<TextWaterMarkInfo> list);

    // ==================== PDF 水印管理 ====================

    /** 向 PDF 文件添加图片水印 */
    void addImageMarkToPDF(File srcFile, OutputStream out, ImageInfo image, MarkPosition position);

    /** 向 PDF 文件添加文字水印 */
    void addTextMarkToPDF(File srcFile, OutputStream ous, TextInfo text, MarkPosition position, boolean printable, boolean visible);

    // ==================== 权限操作 ====================

    /** 添加 OFD 文件权限 */
    void addPermission(File file, OutputStream ous, Map<Const.Perm, Object> perms);

    // ==================== 印章操作 ====================

    /** 在 OFD 文件中添加印章 */
    void addSeal(File file, OutputStream ous, SealInfo sealInfo);

    /** 移除 OFD 文件中的印章 */
    void removeSeal(File file, OutputStream ous, Pair<Const.SealMode, Boolean>... pair);

    // ==================== 页面操作 ====================

    /** 在指定位置插入页面 */
    void insertPage(File ofdFile, OutputStream ous, InputStream source, int srcStart, int srcEnd, int index);

    /** 删除 OFD 文件中的指定页 */
    void deletePage(File file, OutputStream ous, int... pageIndex);

    /** 批量交换页面顺序 */
    void swapPage(File file, OutputStream ous, Pair<Integer, Integer>... indexTuple);

    /** 旋转指定页面 */
    void rotate(File file, OutputStream ous, float angle, int... pageIndex);

    // ==================== 自定义数据 ====================

    /** 添加自定义扩展键值对 */
    void addExpand(File file, OutputStream ous, Map<String, String> map);

    /** 获取自定义扩展数据 */
    Map<String, String> getExpand(File file);

    // ==================== 书签 ====================

    /** 添加 OFD 书签 */
    void addOutlines(File file, OutputStream ous, Map<String, String> map);

    // ==================== 压缩 ====================

    /** 压缩 OFD 文件 */
    void compression(File file, OutputStream ous);

    /** 压缩 OFD 文件（指定压缩比例） */
    void compression(File file, OutputStream ous, float ratio);

    /** 压缩 PDF 文件（指定压缩比例） */
    void compressionPDF(File file, OutputStream ous, float ratio);

    // ==================== 附件 ====================

    /** 添加附件到 OFD 文件 */
    void addAttachment(File file, OutputStream ous, Group<String, String, InputStream>... attachment);

    /** 获取 OFD 文件中的所有附件 */
    void getAttachment(File file, OutputStream ous);

    /** 移除 OFD 文件中的指定附件 */
    void removeAttachment(File ofdFile, OutputStream ous, List<String> attachNames);

    /** 移除 OFD 文件中的全部附件 */
    void removeAllAttachment(File ofdFile, OutputStream ous);

    // ==================== OFD 合并与拆分 ====================

    /** 多个 OFD 文件合并 */
    void OFDMerge(File file, List<InputStream> ofds, OutputStream ous);

    /** 多个文件合并生成带目录的 OFD */
    void mergeFilesGenerateOFDWithCatalog(List<Catalog> fileList, OutputStream ous, CatalogStyle style, Map<String, String> config);

    /** 按页面范围拆分 OFD 文件 */
    void OFDSplit(File file, OutputStream ous, String... splitPages);

    // ==================== OFD 信息获取 ====================

    /** 获取 OFD 文档各元素数量统计 */
    Map<String, Integer> getOfdFileInfo(File file);

    /** 获取 OFD 文档指定类型的元素数量统计 */
    Map<String, Integer> getOfdFileInfo(File file, Const.FileInfoType type);

    /** 获取 OFD 文档页数 */
    int getPageCount(File file);

    // ==================== 文件元数据 ====================

    /** 获取文件元数据 */
    List<Map<String, String>> getMetaData(File file);

    /** 设置文件元数据 */
    void setMetaData(File file, OutputStream ous, Map<String, String> data);

    /** 检查文件 */
    Map<String, String> checkFile(File file);

    // ==================== 签名管理 ====================

    /** 检查文件的签名信息 */
    boolean checkSignature(File file, String id);

    /** 检查 OFD 文件签章完整性 */
    boolean checkSeal(File file, String id);

    /** 获取 OFD 文件中的签名列表 */
    Map<String, Object> getSignature(File file);

    /** 获取 OFD 文件中的印章列表 */
    Map<String, Object> getSeal(File file);

    // ==================== 文本遮罩 ====================

    /** 在 OFD 文件中指定位置叠加遮罩 */
    void addMask(File file, OutputStream ous, List<MarkPosition> masks);

    // ==================== 脱敏 ====================

    /** 在 OFD 文件中标记敏感信息 */
    void fileTextDesensitizer(File file, List<TextMask> masks, Const.Target target, Const.DesensitizationMode mode, int dpi, OutputStream ous);

    /** 对 OFD 文件内容进行语义脱敏 */
    void semanticDesensitize(File file, List<SemanticMask> masks, OutputStream ous);

    /** 向 OFD 文件中敏感信息位置添加遮盖 */
    void fileTextMask(File file, OutputStream ous, List<TextMask> masks);

    // ==================== 加解密 ====================

    /** 对 OFD 文件加密 */
    void encrypt(File file, OutputStream ous, Cipher cipher);

    /** 对 OFD 文件解密 */
    void decrypt(File file, OutputStream ous, Cipher cipher);

    // ==================== OCR ====================

    /** 将多个图片转换为带文本层的双层 OFD */
    void imagesToDoubleLayerOFD(List<File> images, OutputStream ous, Map<String, String> options, Group<String, String, File>... attachments);

    /** 将多个图片转换为带文本层的双层 OFD */
    void imagesToDoubleLayerOFD(List<File> images, OutputStream ous, Map<String, String> options, List<Group<String, String, File>> attachments);

    /** 将多个图片转换为带文本层的双层 OFD 并返回每页文本内容 */
    Map<Integer, String> imagesToDoubleLayerOFDAndGetText(List<File> images, OutputStream ous, Map<String, String> options);

    /** 将多个图片转换为带文本层的双层 PDF */
    void imagesToDoubleLayerPDF(List<File> images, OutputStream ous, Map<String, String> options, Group<String, String, File>... attachments);

    // ==================== 图片文字识别 ====================

    /** 获取文件各页的文字内容 */
    Map<Integer, String> getFileText(File file);

    /** 获取文件页面文字内容（含 OCR 识别） */
    Map<Integer, String> getOcrText(File file);

    /** 获取 OFD 文件指定页面的宽高 */
    Map<Integer, String> getFilePageSize(File file, int[] pageIndexes);

    // ==================== 模板追加 ====================

    /** 向文件追加模板 */
    void appendTemplate(File file, OutputStream ous, int index, InputStream fragment);

    // ==================== 模块模板 ====================

    /** 模板替换 + 盖章 + 转 OFD */
    void templateToOFD(String title, InputStream templateStream, InputStream xmlStream, OutputStream ous, Map<String, String> otherArgs);

    /** 模板替换 + 盖章 + 转 OFD（快速渲染模式） */
    void fastTemplateToOFD(String title, InputStream templateStream, InputStream xmlStream, OutputStream ous, Map<String, String> otherArgs);

    /** 流式模板调用，支持完整数据对象传参 */
    void flowTemplateToOFD(FileDataSource fileDataSource, OutputStream ous);

    /** 流式模板调用，模板与 XML 数据一并传入 */
    void flowTemplateToOFD(FileDataSource template, FileDataSource xmlData, OutputStream ous);

    /** 模板替换 + 盖章 + 转 OFD/PDF */
    void templateToOFDAndPDF(String title, InputStream templateStream, InputStream xmlStream, OutputStream ous, Map<String, String> otherArgs);

    // ==================== 批量转换 ====================

    /** 批量将多个文件转换为 OFD */
    void multiFilesToOFD(List<File> files, OutputStream ous, Map<String, String> otherArgs);

    // ==================== 归档转换 ====================

    /** 将归档文件中的电子文件转换为 OFD 或 PDF */
    void fileArchive(ArchiveInfo fileInfo, OutputStream ous, Map<String, String> otherArgs);

    // ==================== 配置 ====================

    /** 设置转换功能单次使用或者多次使用 */
    void setMultiple(boolean multiple);
}
