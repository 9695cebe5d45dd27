package com.weldanex.process.util;

import java.util.Map;
import java.util.Set;

/**
 * 根据源格式和目标格式解析能力编码。
 * <p>
 * 解析规则示例：
 * <ul>
 *   <li>doc/docx/xls/xlsx/ppt/pptx → OFFICE</li>
 *   <li>pdf → PDF</li>
 *   <li>ofd → OFD</li>
 *   <li>jpg/jpeg/png/bmp/tiff/gif → IMAGES</li>
 *   <li>OFFICE → PDF → OFFICE_TO_PDF</li>
 *   <li>PDF → OFD → PDF_TO_OFD</li>
 *   <li>OFD → OFFICE → OFD_TO_OFFICE</li>
 *   <li>PDF → IMAGES → PDF_TO_IMAGES</li>
 * </ul>
 */
public final class FormatAbilityCodeResolver {

    /** 文件扩展名 → 格式类别 */
    private static final Map<Set<String>, String> EXTENSION_TO_FORMAT = Map.of(
            Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx"), "OFFICE",
            Set.of("pdf"), "PDF",
            Set.of("ofd"), "OFD",
            Set.of("jpg", "jpeg", "png", "bmp", "tiff", "tif", "gif", "webp"), "IMAGES",
            Set.of("html", "htm"), "HTML"
    );

    /** 格式名别名 → 标准格式类别 */
    private static final Map<String, String> ALIAS_TO_FORMAT = Map.of(
            "office", "OFFICE",
            "word", "OFFICE",
            "excel", "OFFICE",
            "powerpoint", "OFFICE",
            "pdf", "PDF",
            "ofd", "OFD",
            "images", "IMAGES",
            "image", "IMAGES",
            "img", "IMAGES",
            "html", "HTML"
    );

    private FormatAbilityCodeResolver() {
    }

    /**
     * 根据源格式和目标格式解析能力编码。
     *
     * @param sourceFormat 源文件格式（扩展名或格式名，如 "docx" 或 "OFFICE"）
     * @param targetFormat 目标格式（如 "pdf" 或 "PDF"）
     * @return 能力编码（如 "OFFICE_TO_PDF"）；两者类别相同时返回 "nothing"；任一格式为空时返回 null
     */
    public static String resolve(String sourceFormat, String targetFormat) {
        String source = resolveFormatCategory(sourceFormat);
        String target = resolveFormatCategory(targetFormat);

        if (source == null || target == null) {
            return null;
        }

        if (source.equals(target)) {
            return "nothing";
        }

        return source + "_TO_" + ("IMAGES".equals(target) ? "IMAGE" : target);
    }

    /**
     * 解析格式类别。
     * <p>
     * 输入可以是文件扩展名（docx, pdf）或格式名（OFFICE, PDF），
     * 都会被标准化为格式类别（OFFICE, PDF, IMAGES 等）。
     *
     * @param format 格式标识（扩展名或格式名）
     * @return 格式类别；无法识别时返回输入的大写形式；为空时返回 null
     */
    public static String resolveFormatCategory(String format) {
        if (format == null || format.isBlank()) {
            return null;
        }

        String normalized = format.trim().toLowerCase();

        // 先检查别名映射
        String aliasResult = ALIAS_TO_FORMAT.get(normalized);
        if (aliasResult != null) {
            return aliasResult;
        }

        // 再检查扩展名映射
        for (Map.Entry<Set<String>, String> entry : EXTENSION_TO_FORMAT.entrySet()) {
            if (entry.getKey().contains(normalized)) {
                return entry.getValue();
            }
        }

        // 如果都不匹配，尝试直接返回大写格式
        return normalized.toUpperCase();
    }
}
