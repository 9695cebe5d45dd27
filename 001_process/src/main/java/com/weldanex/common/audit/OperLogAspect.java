/*
 * Wraps methods annotated with @OperLog, times each call and, whether it returns or throws, builds
 * one OperationLogRecord and hands it to OperationLogSink. The record holds the annotation's title
 * and business type, the serialized arguments and result, the outcome and the elapsed
 * milliseconds. When the call runs on a servlet request thread with a user context, it also holds
 * the request and user details. Building and saving happen in a finally block whose Exceptions are
 * only logged, so such a failure never replaces the method's result or its original exception.
 */
package com.weldanex.common.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 记录 @OperLog 方法的操作日志并交给 OperationLogSink；记录失败不影响业务调用。
 */
@Slf4j
@Aspect
public class OperLogAspect {

    /**
     * Character cap for serialized arguments, result and error message; a 2500-character argument
     * JSON keeps only its first 2000 characters, which may no longer parse as JSON.
     */
    private static final int MAX_TEXT = 2000;

    private final OperationLogSink sink;
    private final ObjectMapper objectMapper;

    public OperLogAspect(OperationLogSink sink, ObjectMapper objectMapper) {
        this.sink = sink;
        this.objectMapper = objectMapper;
    }

    @Around("@annotation(operLog)")
    public Object around(ProceedingJoinPoint joinPoint, OperLog operLog) throws Throwable {
        long start = System.currentTimeMillis();
        Object result = null;
        Throwable error = null;
        try {
            // Captured before returning so the finally block can serialize it; on failure it stays
            // null and the status becomes FAIL.
            result = joinPoint.proceed();
            return result;
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            try {
                sink.save(buildRecord(joinPoint, operLog, result, error, System.currentTimeMillis() - start));
            } catch (Exception e) {
                log.warn("记录操作日志失败: {}", e.toString());
            }
        }
    }

    private OperationLogRecord buildRecord(ProceedingJoinPoint joinPoint, OperLog operLog,
                                           Object result, Throwable error, long costTime) {
        // 文件下载的响应体是一次性流，序列化会把它读掉
        boolean download = result instanceof ResponseEntity<?> entity && entity.getBody() instanceof Resource;
        // A download response gets a null jsonResult. Arguments are filtered first, so a call
        // whose arguments are all dropped still logs "[]", while a null result stays null.
        OperationLogRecord.OperationLogRecordBuilder builder = OperationLogRecord.builder()
                .title(operLog.title())
                .businessType(operLog.businessType())
                .method(joinPoint.getSignature().getDeclaringTypeName() + "." + joinPoint.getSignature().getName() + "()")
                .operParam(toJson(loggableArgs(joinPoint.getArgs())))
                .jsonResult(download ? null : toJson(result))
                .status(error == null ? "SUCCESS" : "FAIL")
                .errorMsg(error == null ? null : truncate(error.getMessage()))
                .costTime(costTime)
                .operTime(LocalDateTime.now());
        // Request attributes are bound to the current thread, so a call made outside a servlet
        // request, such as on an executor thread, leaves method, URL and IP unset.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            builder.requestMethod(request.getMethod())
                    .requestUrl(request.getRequestURI())
                    .operIp(request.getRemoteAddr());
        }
        UserContext user = UserContextHolder.getContext();
        if (user != null) {
            builder.operUserId(user.getUserId()).operName(user.getAccount());
        }
        return builder.build();
    }

    /** 去掉文件、流、Servlet 对象等无法或不宜序列化的参数 */
    private static List<Object> loggableArgs(Object[] args) {
        List<Object> kept = new ArrayList<>();
        for (Object arg : args) {
            // Dropped rather than replaced, so positions are lost: for (file, dto) the logged list
            // is just [dto]. A collection holding any MultipartFile is dropped whole, other items
            // included, while an empty collection is kept.
            if (arg == null || arg instanceof MultipartFile || arg instanceof MultipartFile[] || arg instanceof ServletRequest
                    || arg instanceof ServletResponse || arg instanceof InputStream
                    || arg instanceof Collection<?> c && c.stream().anyMatch(MultipartFile.class::isInstance)) {
                continue;
            }
            kept.add(arg);
        }
        return kept;
    }

    private String toJson(Object value) {
        if (value == null) {
            return null;
        }
        try {
            // A failing serializer yields a marker naming the exception class, so one
            // unserializable value doesn't cost the whole record.
            return truncate(objectMapper.writeValueAsString(value));
        } catch (Exception e) {
            return "[unserializable: " + e.getClass().getSimpleName() + "]";
        }
    }

    private static String truncate(String s) {
        return s == null || s.length() <= MAX_TEXT ? s : s.substring(0, MAX_TEXT);
    }
}
