package com.weldanex.process.config;

import com.weldanex.common.context.UserContextHolder;
import com.weldanex.process.auth.ApiAuthInterceptor;
import com.weldanex.process.auth.InternalBearerAuthInterceptor;
import com.weldanex.process.auth.ProcessPortalJwtUserContextInterceptor;
import com.weldanex.process.web.ProcessAccessLoggingInterceptor;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * 注册拦截器（按添加顺序执行）与请求包装过滤器。
 */
@Configuration(proxyBeanMethods = false)
@RequiredArgsConstructor
public class ProcessWebConfig implements WebMvcConfigurer {

    /**
     * Base path of the portal operation-record endpoints. The Bearer check skips /page, /mine/all
     * and any single segment that does not start with record-: /abc is skipped, but /record-x is
     * still checked.
     */
    private static final String OFD_USER_OPERATIONS = "/internal/process/ofd-user-operations";
    /** 请求体最多缓存的字节数（ProcessAccessLoggingInterceptor 解析 JSON 的上限） */
    private static final int BODY_CACHE_LIMIT = 200_000;

    private final ProcessAccessLoggingInterceptor processAccessLoggingInterceptor;
    private final InternalBearerAuthInterceptor internalBearerAuthInterceptor;
    private final ApiAuthInterceptor apiAuthInterceptor;
    private final ProcessPortalJwtUserContextInterceptor processPortalJwtUserContextInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 访问日志最先：被后续拦截器拒绝的请求也会走到它的 afterCompletion
        registry.addInterceptor(processAccessLoggingInterceptor).addPathPatterns("/**");
        // 门户「我的操作记录」携带用户自己的 JWT，不校验内部共享密钥；record-* 上报接口仍需共享密钥
        registry.addInterceptor(internalBearerAuthInterceptor).addPathPatterns("/internal/**")
                .excludePathPatterns(OFD_USER_OPERATIONS + "/page", OFD_USER_OPERATIONS + "/mine/all",
                        OFD_USER_OPERATIONS + "/{recordId:(?!record-).+}");
        // Both interceptors cover every path and run after the internal Bearer check, so a request
        // stopped there never reaches them.
        registry.addInterceptor(apiAuthInterceptor).addPathPatterns("/**");
        registry.addInterceptor(processPortalJwtUserContextInterceptor).addPathPatterns("/**");
    }

    /** 缓存请求体供访问日志读取；请求结束清空线程上的用户上下文 */
    @Bean
    public OncePerRequestFilter processRequestFilter() {
        return new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                    throws ServletException, IOException {
                try {
                    // The wrapper caches up to BODY_CACHE_LIMIT bytes as the handler reads the
                    // body, which lets the logging interceptor see it afterwards. Longer bodies
                    // are cached only in part.
                    chain.doFilter(new ContentCachingRequestWrapper(request, BODY_CACHE_LIMIT), response);
                } finally {
                    // Servlet threads are pooled, so a context left on the thread would reach the
                    // next request it serves. Clearing in finally also covers handlers that throw.
                    UserContextHolder.clear();
                }
            }
        };
    }
}
