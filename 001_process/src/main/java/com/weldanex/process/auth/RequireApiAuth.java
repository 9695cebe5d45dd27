package com.weldanex.process.auth;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API认证注解
 * 标注在需要API签名认证的方法或类上
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequireApiAuth {

    /**
     * 是否必须认证，默认true
     * 设置为false可以在类级别标注后，单独排除某些方法
     */
    boolean required() default true;

    /**
     * 是否记录请求日志
     */
    boolean logAccess() default true;
}
