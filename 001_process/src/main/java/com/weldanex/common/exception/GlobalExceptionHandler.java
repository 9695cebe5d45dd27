/*
 * Turns exceptions that escape controllers into a Result body. Spring picks the handler declared
 * for the closest exception type, so BizException, validation failures and illegal or unreadable
 * input each reach their own method, and only the rest fall to handleOther. The bad-input cases
 * reply with HTTP 400 and code 400 in the body.
 */
package com.weldanex.common.exception;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;

import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：统一转为 Result。BizException 以 HTTP 200 返回，错误码在 body 中。
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BizException.class)
    public Result<Void> handleBiz(BizException e) {
        log.warn("业务异常 [{}]: {}", e.getErrorCode(), e.getMessage());
        return Result.fail(e.getErrorCode().getCode(), e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleValidation(MethodArgumentNotValidException e) {
        // Joins field errors as field: message pairs separated by semicolons, e.g. name: must not
        // be blank; size: must be positive. Object-level errors are left out, so when only those
        // occur the string is empty and the generic PARAM_ERROR message is used instead.
        String msg = e.getBindingResult().getFieldErrors().stream()
                .map(f -> f.getField() + ": " + f.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return Result.fail(ErrorCode.PARAM_ERROR.getCode(), msg.isEmpty() ? ErrorCode.PARAM_ERROR.getMessage() : msg);
    }

    @ExceptionHandler({IllegalArgumentException.class, HttpMessageNotReadableException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleBadRequest(Exception e) {
        return Result.fail(ErrorCode.PARAM_ERROR.getCode(), e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Result<Void>> handleOther(Exception e) {
        // The body code is the same number as the HTTP status, e.g. 405 for an unsupported method.
        if (e instanceof ErrorResponse er) {
            // Spring MVC 自身的异常（404/405/415、缺少参数等）保留其状态码
            return ResponseEntity.status(er.getStatusCode()).body(Result.fail(er.getStatusCode().value(), e.getMessage()));
        }
        // Any other exception is logged with its stack trace and answered with HTTP 500 and a
        // fixed message, so its own text never reaches the client.
        log.error("系统异常", e);
        return ResponseEntity.internalServerError().body(Result.fail(500, "系统内部错误"));
    }
}
