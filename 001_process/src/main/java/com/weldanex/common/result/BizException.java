/*
 * Unchecked exception that carries an ErrorCode. GlobalExceptionHandler.handleBiz puts the code's
 * number and this exception's own message, not the code's default message, into the Result.
 */
package com.weldanex.common.result;

import lombok.Getter;

/**
 * 业务异常，由 GlobalExceptionHandler 转为 Result(code, message)
 */
@Getter
public class BizException extends RuntimeException {

    private final ErrorCode errorCode;

    public BizException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BizException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
