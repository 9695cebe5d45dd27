/*
 * Uniform response wrapper. The all-args constructor is private, so instances come only from the
 * factories, and only code 200 counts as success.
 */
package com.weldanex.common.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应体：{"code":200,"msg":"success","data":...}
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Result<T> {

    private static final int SUCCESS_CODE = 200;

    private int code;
    private String msg;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(SUCCESS_CODE, "success", data);
    }

    /**
     * Shortcut for code 500 with the given message and no data.
     */
    public static <T> Result<T> fail(String msg) {
        return fail(500, msg);
    }

    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }

    /**
     * JsonIgnore keeps this derived flag out of the JSON, which then holds only code, msg and
     * data.
     */
    @JsonIgnore
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }
}
