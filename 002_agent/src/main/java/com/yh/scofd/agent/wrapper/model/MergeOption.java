package com.yh.scofd.agent.wrapper.model;

/**
 * 文档合并选项
 *
 */
public class MergeOption {

    /** 
     * <pre>
     * 支持“,”分隔或者()中的单个或多个
     * jpg, jpeg, png
     * </pre>
     */
    private String[] OCRFormat;

    /** 
     * <pre>
     * 同上
     * </pre>
     */
    private String[] ConvertFormat;

    /** 
     * <pre>
     * 同上
     * </pre>
     */
    private String[] AttachFormat;

    /**
     * 处理类型 SUFFIX-以后缀名为准，NAME-以文件名称为准
     */
    private HandlerType HandlerType;

    /**
     * 返回使用OCR识别合并的格式
     *
     * @return String[] OCR识别合并文件格式
     */
    public String[] getOCRFormat() {
        return OCRFormat;
    }

    /**
     * 设置使用OCR识别合并的格式
     * <p>
     * <pre>
     * 支持“,”分隔或者()中的单个或多个
     *  jpg, jpeg, png
     * </pre>
     * </p>
     *
     * @param OCRFormat OCR识别合并文件后缀
     */
    public void setOCRFormat(String[] OCRFormat) {
        this.OCRFormat = OCRFormat;
    }

    /**
     * 返回使用转换后合并的格式
     *
     * @return String[] 转换后合并文件格式
     */
    public String[] getConvertFormat() {
        return ConvertFormat;
    }

    /**
     * 设置使用转换后合并的格式
     * <p>
     * <pre>
     * 支持“,”分隔或者()中的单个或多个
     *  jpg, jpeg, png
     * </pre>
     * </p>
     *
     * @param convertFormat 转换后合并文件后缀
     */
    public void setConvertFormat(String[] convertFormat) {
        ConvertFormat = convertFormat;
    }

    /**
     * 返回使用附件的格式
     *
     * @return String[] 附件格式
     */
    public String[] getAttachFormat() {
        return AttachFormat;
    }

    /**
     * 设置使用附件的格式
     * <p>
     * <pre>
     * 支持“,”分隔或者()中的单个或多个
     *  jpg, jpeg, png
     * </pre>
     * </p>
     *
     * @param attachFormat 附件后缀
     */
    public void setAttachFormat(String[] attachFormat) {
        AttachFormat = attachFormat;
    }

    /**
     * 返回处理类型
     *
     * @return HandlerType 处理类型
     * @see HandlerType
     */
    public HandlerType getHandlerType() {
        return HandlerType;
    }

    /**
     * 设置处理类型
     *
     * @param handlerType 处理类型
     */
    public void setHandlerType(HandlerType handlerType) {
        HandlerType = handlerType;
    }

    /**
     * 检查参数 判断所给参数不为空
     *
     * @return boolean 状态结果
     */
    public boolean checkParams() {
        boolean ocrFormat = null != getOCRFormat() && getOCRFormat().length > 0;
        boolean convertFormat = null != getConvertFormat() && getConvertFormat().length > 0;
        boolean attachFormat = null != getAttachFormat() && getAttachFormat().length > 0;
        if (!ocrFormat && !convertFormat && !attachFormat) {
            return false;
        }
        return true;
    }

    /**
     * 处理类型 SUFFIX-以后缀名为准,NAME-以文件名称为准
     *
     */
    public enum HandlerType {
        SUFFIX, NAME
    }
}
