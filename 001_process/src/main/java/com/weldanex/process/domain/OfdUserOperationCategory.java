/*
 * Sorts ability codes into user-operation categories, each carrying a Chinese display label, and
 * decides which codes produce no user-level log entry. fromAbilityCode returns null for blank
 * input or codes in the skip set. It maps known codes to specific categories and sends every other
 * code to ATOMIC.
 */
package com.weldanex.process.domain;

import java.util.Set;

/**
 * OFD 用户操作记录分类。
 */
public enum OfdUserOperationCategory {

    DOWNLOAD("下载"),
    MERGE("合并"),
    OUTGOING("外发"),
    ENCAPSULATION("封装"),
    ADD_ATTACHMENT("加附件"),
    VALIDATE("验证"),
    DESENSITIZE("脱敏"),
    /** 其它原子能力（非上述分类）。 */
    ATOMIC("其它原子能力");

    private final String displayName;

    OfdUserOperationCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * 不写入用户级操作日志的原子能力 code。
     */
    private static final Set<String> ABILITY_CODES_SKIP_USER_LOG = Set.of(
            "nothing", "GET_FILE_INFO", "GET_PAGE_COUNT", "GET_METADATA", "GET_SIGNATURE", "GET_SEAL",
            "GET_ATTACHMENT", "GET_EXPAND", "GET_OCR_TEXT", "GET_FILE_TEXT");

    /**
     * 从 ability_code 解析操作分类；返回 {@code null} 表示不写 <strong>用户级</strong> 操作日志。
     */
    public static OfdUserOperationCategory fromAbilityCode(String abilityCode) {
        if (abilityCode == null || abilityCode.isBlank()) {
            return null;
        }
        // Trimming first means " OFD_MERGE " maps to MERGE, but matching stays case-sensitive, so
        // "ofd_merge" falls through to ATOMIC.
        String c = abilityCode.trim();
        if (ABILITY_CODES_SKIP_USER_LOG.contains(c)) {
            return null;
        }
        return switch (c) {
            case "OFD_MERGE" -> MERGE;
            case "FILE_ARCHIVE" -> ENCAPSULATION;
            case "ADD_ATTACHMENT" -> ADD_ATTACHMENT;
            case "CHECK_FILE", "CHECK_SIGNATURE", "CHECK_SEAL" -> VALIDATE;
            case "DOCUMENT_COMPOSITE_DESENSITIZE", "FILE_TEXT_DESENSITIZER" -> DESENSITIZE;
            // 文件包归入「外发」
            case "FILE_PACKAGE" -> OUTGOING;
            // Any other non-blank code outside the skip set, including a newly added one, gets the
            // non-null ATOMIC category.
            default -> ATOMIC;
        };
    }

}
