/*
 * Declares the module's shared beans: a plain RestTemplate, two task executors with the same
 * sizing, MySQL pagination for MyBatis-Plus and a StorageService on local disk. No bean method
 * here calls another, so turning off bean-method proxying changes nothing.
 */
package com.weldanex.process.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.local.LocalStorageService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * 公共 Bean：HTTP 客户端、线程池、MyBatis-Plus 分页、本地存储。
 */
@Configuration(proxyBeanMethods = false)
@EnableAsync
public class ProcessBeansConfig {

    /** 下载源文件、回调、第三方及自调用用（不走负载均衡） */
    @Bean
    public RestTemplate processRestTemplate() {
        // Built with no interceptors or base URL, so each call must pass an absolute URL.
        return new RestTemplate();
    }

    /** 线程模式执行任务、Feign 模式分发及回调 */
    @Bean
    public ThreadPoolTaskExecutor processCallbackExecutor() {
        return executor("process-callback-", 4, 8);
    }

    /** {@code @Async("processTaskExecutor")} */
    @Bean
    public ThreadPoolTaskExecutor processTaskExecutor() {
        return executor("process-task-", 4, 8);
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Adds LIMIT-based paging in MySQL syntax to mapper queries that take a page argument.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }

    @Bean
    public StorageService storageService(@Value("${storage.local.root:./data/storage}") String root) {
        // The default root is relative to the process working directory.
        return new LocalStorageService(Path.of(root));
    }

    private static ThreadPoolTaskExecutor executor(String prefix, int core, int max) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(prefix);
        executor.setCorePoolSize(core);
        executor.setMaxPoolSize(max);
        // Threads beyond the 4 core ones start only once 200 tasks are queued; with 8 running and
        // 200 waiting, the default abort policy rejects further tasks.
        executor.setQueueCapacity(200);
        return executor;
    }
}
