/*
 * Holds the string codes shared across the process service: ability and client statuses, task
 * lifecycle states, sync or async call modes, internal or external caller types, category codes
 * and second-level ability codes, plus the numeric retry limit of 3. Callers compare the string
 * values, not the constant names. Renaming a constant is harmless, while changing a value changes
 * what matches. DISABLED is the value of both the ability-status and the client-status constant,
 * so a bare status string does not show which group it came from.
 */
package com.weldanex.process.constant;

/**
 * Process 服务枚举常量类。
 *
 * <p>定义服务域公用常量：服务能力状态、任务状态、调用方式、客户端类型、客户端状态、分类码及二级能力编码。</p>
 */
public class ProcessConstants {

    /**
     * The only constructor is private, so the class can be neither instantiated nor extended from
     * outside; it serves purely as a holder of static constants.
     */
    private ProcessConstants() {
    }

    // ==================== 能力状态 ====================

    /** 能力状态：启用 */
    public static final String ABILITY_STATUS_ENABLED = "ENABLED";

    /** 能力状态：禁用 */
    public static final String ABILITY_STATUS_DISABLED = "DISABLED";

    /** 能力状态：维护中 */
    public static final String ABILITY_STATUS_MAINTENANCE = "MAINTENANCE";

    // ==================== 任务状态 ====================

    /** 任务状态：待执行 */
    public static final String TASK_STATUS_PENDING = "PENDING";

    /** 任务状态：执行中 */
    public static final String TASK_STATUS_RUNNING = "RUNNING";

    /** 任务状态：成功 */
    public static final String TASK_STATUS_SUCCESS = "SUCCESS";

    /** 任务状态：失败 */
    public static final String TASK_STATUS_FAILED = "FAILED";

    /** 任务状态：已取消 */
    public static final String TASK_STATUS_CANCELLED = "CANCELLED";

    // ==================== 调用方式 ====================

    /** 调用方式：同步 */
    public static final String CALL_MODE_SYNC = "SYNC";

    /** 调用方式：异步 */
    public static final String CALL_MODE_ASYNC = "ASYNC";

    // ==================== 客户端类型 ====================

    /** 客户端类型：内部调用 */
    public static final String CALLER_TYPE_INTERNAL = "INTERNAL";

    /** 客户端类型：外部调用 */
    public static final String CALLER_TYPE_EXTERNAL = "EXTERNAL";

    // ==================== 客户端状态 ====================

    /** 客户端状态：启用 */
    public static final String CLIENT_STATUS_ACTIVE = "ACTIVE";

    /** 客户端状态：禁用 */
    public static final String CLIENT_STATUS_DISABLED = "DISABLED";

    // ==================== 重试次数 ====================

    /** 最大重试次数 */
    public static final int MAX_RETRY_COUNT = 3;

    // ==================== 分类码 ====================

    /** 分类码：格式转换 */
    public static final String CATEGORY_CONVERT = "CONVERT";

    /** 分类码：水印 */
    public static final String CATEGORY_WATERMARK = "WATERMARK";

    /** 分类码：页面编辑（文档编辑） */
    public static final String CATEGORY_PAGE = "PAGE";

    /** 分类码：安全 */
    public static final String CATEGORY_SECURITY = "SECURITY";

    /** 分类码：处理（OFD/文件处理） */
    public static final String CATEGORY_PROCESS = "PROCESS";

    /** 分类码：文档信息 */
    public static final String CATEGORY_INFO = "INFO";

    /** 分类码：高级功能 */
    public static final String CATEGORY_ADVANCED = "ADVANCED";
    /** 分类码：文档合并 */
    public static final String CATEGORY_MERGE = "MERGE";

    // ==================== 二级能力编码 ====================

    // --- 格式转换 ---

    /** 二级能力：Office转OFD */
    public static final String ABILITY_OFFICE_TO_OFD = "OFFICE_TO_OFD";

    /** 二级能力：Office转PDF */
    public static final String ABILITY_OFFICE_TO_PDF = "OFFICE_TO_PDF";

    /** 二级能力：OFD转PDF */
    public static final String ABILITY_OFD_TO_PDF = "OFD_TO_PDF";

    /** 二级能力：PDF转OFD（PDF文档转为OFD文档） */
    public static final String ABILITY_PDF_TO_OFD = "PDF_TO_OFD";

    /** 二级能力：图片合并为OFD */
    public static final String ABILITY_IMAGES_TO_OFD = "IMAGES_TO_OFD";

    /** 二级能力：HTML转OFD */
    public static final String ABILITY_HTML_TO_OFD = "HTML_TO_OFD";

    /** 二级能力：HTML转PDF */
    public static final String ABILITY_HTML_TO_PDF = "HTML_TO_PDF";

    // --- 文件处理（处理类） ---

    /** 二级能力：Office转图片 */
    public static final String ABILITY_OFFICE_TO_IMAGE = "OFFICE_TO_IMAGE";

    /** 二级能力：OFD图片水印 */
    public static final String ABILITY_ADD_IMAGE_MARK = "ADD_IMAGE_MARK";

    /** 二级能力：OFD文本水印（单行） */
    public static final String ABILITY_ADD_TEXT_MARK = "ADD_TEXT_MARK";

    /** 二级能力：OFD文本水印（多行） */
    public static final String ABILITY_ADD_TEXT_MARK_MULTI_LINE = "ADD_TEXT_MARK_MULTI_LINE";

    /** 二级能力：PDF图片水印 */
    public static final String ABILITY_ADD_IMAGE_MARK_TO_PDF = "ADD_IMAGE_MARK_TO_PDF";

    /** 二级能力：PDF文本水印 */
    public static final String ABILITY_ADD_TEXT_MARK_TO_PDF = "ADD_TEXT_MARK_TO_PDF";

    // --- OFD页面编辑 ---

    /** 二级能力：OFD插入页面 */
    public static final String ABILITY_INSERT_PAGE = "INSERT_PAGE";

    /** 二级能力：OFD删除页面 */
    public static final String ABILITY_DELETE_PAGE = "DELETE_PAGE";

    /** 二级能力：OFD交换页面 */
    public static final String ABILITY_SWAP_PAGE = "SWAP_PAGE";

    /** 二级能力：OFD页面旋转 */
    public static final String ABILITY_ROTATE_PAGE = "ROTATE_PAGE";

    // --- OFD安全 ---

    /** 二级能力：OFD权限控制 */
    public static final String ABILITY_ADD_PERMISSION = "ADD_PERMISSION";

    /** 二级能力：OFD电子签名添加 */
    public static final String ABILITY_ADD_SIGNATURE = "ADD_SIGNATURE";

    /** 二级能力：OFD电子印章添加 */
    public static final String ABILITY_ADD_SEAL = "ADD_SEAL";

    /** 二级能力：OFD电子印章删除 */
    public static final String ABILITY_REMOVE_SEAL = "REMOVE_SEAL";

    // --- OFD加密 ---

    /** 二级能力：OFD文件加密 */
    public static final String ABILITY_ENCRYPT = "ENCRYPT";

    /** 二级能力：OFD文件解密 */
    public static final String ABILITY_DECRYPT = "DECRYPT";

    // --- OFD处理 ---

    /** 二级能力：OFD文件合并 */
    public static final String ABILITY_OFD_MERGE = "OFD_MERGE";

    /** 二级能力：OFD文件拆分 */
    public static final String ABILITY_OFD_SPLIT = "OFD_SPLIT";

    // --- OFD扩展数据 ---

    /** 二级能力：OFD添加扩展数据 */
    public static final String ABILITY_ADD_EXPAND = "ADD_EXPAND";

    /** 二级能力：OFD获取扩展数据 */
    public static final String ABILITY_GET_EXPAND = "GET_EXPAND";

    // --- OFD目录 ---

    /** 二级能力：OFD添加目录 */
    public static final String ABILITY_ADD_OUTLINES = "ADD_OUTLINES";

    // --- OFD压缩 ---

    /** 二级能力：OFD文件压缩 */
    public static final String ABILITY_COMPRESSION = "COMPRESSION";

    /** 二级能力：PDF压缩 */
    public static final String ABILITY_COMPRESSION_PDF = "COMPRESSION_PDF";

    // --- OFD附件 ---

    /** 二级能力：OFD文档添加附件 */
    public static final String ABILITY_ADD_ATTACHMENT = "ADD_ATTACHMENT";

    /** 二级能力：OFD获取附件 */
    public static final String ABILITY_GET_ATTACHMENT = "GET_ATTACHMENT";

    /** 二级能力：OFD去除附件 */
    public static final String ABILITY_REMOVE_ATTACHMENT = "REMOVE_ATTACHMENT";

    // --- OFD文档信息 ---

    /** 二级能力：OFD获取文件信息 */
    public static final String ABILITY_GET_FILE_INFO = "GET_FILE_INFO";

    /** 二级能力：OFD获取页数 */
    public static final String ABILITY_GET_PAGE_COUNT = "GET_PAGE_COUNT";

    /** 二级能力：OFD元数据 */
    public static final String ABILITY_GET_METADATA = "GET_METADATA";

    /** 二级能力：OFD文档校验 */
    public static final String ABILITY_CHECK_FILE = "CHECK_FILE";

    /** 二级能力：OFD签名校验 */
    public static final String ABILITY_CHECK_SIGNATURE = "CHECK_SIGNATURE";

    /** 二级能力：OFD印章校验 */
    public static final String ABILITY_CHECK_SEAL = "CHECK_SEAL";

    /** 二级能力：OFD获取所有签名 */
    public static final String ABILITY_GET_SIGNATURE = "GET_SIGNATURE";

    /** 二级能力：OFD获取所有印章 */
    public static final String ABILITY_GET_SEAL = "GET_SEAL";

    // --- OFD文档编辑 ---

    /** 二级能力：OFD马赛克 */
    public static final String ABILITY_ADD_MASK = "ADD_MASK";

    /** 二级能力：文件文本脱敏 */
    public static final String ABILITY_FILE_TEXT_DESENSITIZER = "FILE_TEXT_DESENSITIZER";

    /** 二级能力：文档复合脱敏 */
    public static final String ABILITY_DOCUMENT_COMPOSITE_DESENSITIZE = "DOCUMENT_COMPOSITE_DESENSITIZE";

    /** 二级能力：图片转双层OFD */
    public static final String ABILITY_IMAGES_TO_DOUBLE_LAYER_OFD = "IMAGES_TO_DOUBLE_LAYER_OFD";

    /** 二级能力：获取文档内文字 */
    public static final String ABILITY_GET_FILE_TEXT = "GET_FILE_TEXT";

    /** 二级能力：以OCR方式获取文字 */
    public static final String ABILITY_GET_OCR_TEXT = "GET_OCR_TEXT";

    // --- 在线编辑 ---

    /** 二级能力：模板生成OFD */
    public static final String ABILITY_TEMPLATE_TO_OFD = "TEMPLATE_TO_OFD";

    /** 二级能力：快速模板生成OFD */
    public static final String ABILITY_FAST_TEMPLATE_TO_OFD = "FAST_TEMPLATE_TO_OFD";

    /** 二级能力：流程模板转OFD */
    public static final String ABILITY_FLOW_TEMPLATE_TO_OFD = "FLOW_TEMPLATE_TO_OFD";

    /** 二级能力：模板转OFD并转PDF */
    public static final String ABILITY_TEMPLATE_TO_OFD_AND_PDF = "TEMPLATE_TO_OFD_AND_PDF";

    // --- 文件处理 ---

    /** 二级能力：打包文件 */
    public static final String ABILITY_FILE_PACKAGE = "FILE_PACKAGE";

    /** 二级能力：文件归档 */
    public static final String ABILITY_FILE_ARCHIVE = "FILE_ARCHIVE";

}
