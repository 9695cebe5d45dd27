/*
 * Codes 400 to 503 mirror HTTP statuses, while 5001 to 5005 belong to this service. None of them
 * equals 200, so a Result built from any of them reports isSuccess as false.
 */
package com.weldanex.common.result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 业务错误码
 */
@Getter
@AllArgsConstructor
public enum ErrorCode {

    PARAM_ERROR(400, "参数错误"),
    AUTH_UNAUTHORIZED(401, "未登录或登录已失效"),
    FORBIDDEN(403, "无访问权限"),
    DOC_NOT_FOUND(404, "文档不存在"),
    DOC_ALREADY_EXISTS(409, "文档已存在"),
    SERVICE_DOWN(503, "服务不可用"),
    DOC_CONVERT_FAILED(5001, "文档处理失败"),
    DOC_DOWNLOAD_FAILED(5002, "文档下载失败"),
    STORAGE_UPLOAD_FAILED(5003, "文件存储失败"),
    STORAGE_DOWNLOAD_FAILED(5004, "文件读取失败"),
    JSON_PARSE_ERROR(5005, "JSON 解析失败");

    private final int code;
    private final String message;
}
