package com.weldanex.common.audit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解，由 OperLogAspect 记录
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OperLog {

    /** 操作标题 */
    String title() default "";

    /** 业务类型：INSERT / UPDATE / UPLOAD / EXPORT 等 */
    String businessType() default "OTHER";
}
