/*
 * Groups the enums used to describe conversion packets and their options. Most are plain constant
 * sets, and a few add a lookup or a string form.
 */
package com.yh.scofd.agent.wrapper;

/**
 * 包裹常量
 */
public class Const {

    public enum PackType { COMMON, HTML, IMAGE, DOUBLE_OFD, TEXT }

    public enum Target { OFD, PDF, IMAGE, TIFF, TEXT, DOUBLE_OFD, MASK }

    public enum Meta {
        CUSTOM_DATA;

        /** 按名称（不区分大小写）查找，未知返回 null */
        public static Meta of(String key) {
            // The name is matched ignoring case, e.g. "custom_data" gives CUSTOM_DATA; null or any
            // other text gives null.
            for (Meta m : values()) {
                if (m.name().equalsIgnoreCase(key)) return m;
            }
            return null;
        }
    }

    /** OFD 文档权限（GB/T 33190 Permissions） */
    public enum Perm { Edit, Annot, Export, Signature, Watermark, PrintScreen, Print, ValidPeriod }

    public enum SealMode { Signature }

    public enum FileInfoType {
        PAGE_COUNT;

        /** 命令参数 */
        public String value() {
            // Returns the constant's own name, e.g. "PAGE_COUNT".
            return name();
        }
    }

    public enum DesensitizationMode { AUTO }

    public enum XAlign { Left, Center, Right, Absolute }

    public enum YAlign { Absolute }

    public enum EntryType { CustomTag }

    public enum CustomTagExportType {
        XML;

        /** 导出命令名 */
        public String getValue() {
            return name();
        }
    }

    public enum PatternType {
        /**
         * Declares no constants; the varargs constructor would store each constant's tile size.
         */
        ;
        private final float[] value;

        PatternType(float... value) {
            this.value = value;
        }

        /** 平铺宽、高 */
        public float[] value() {
            return value;
        }
    }

    /**
     * Declares no constants.
     */
    public enum PageSizeReference {}

    public enum WaterMarkScaleType { AUTO }

    public enum ExtractScope {}
}
