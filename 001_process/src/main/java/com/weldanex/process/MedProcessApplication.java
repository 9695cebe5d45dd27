/*
 * Starts the medical processing service as a Spring Boot application: it registers the shared
 * GlobalExceptionHandler, binds configuration property classes under com.weldanex.process,
 * registers with service discovery, and scans Feign clients in com.weldanex.api.client and MyBatis
 * mapper interfaces in com.weldanex.process.mapper.
 */
package com.weldanex.process;

import com.weldanex.common.exception.GlobalExceptionHandler;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;

/**
 * 医学处理服务启动类
 */
@SpringBootApplication
@Import({GlobalExceptionHandler.class})
@ConfigurationPropertiesScan(basePackages = "com.weldanex.process")
@EnableDiscoveryClient
@EnableFeignClients(basePackages = "com.weldanex.api.client")
@MapperScan("com.weldanex.process.mapper")
public class MedProcessApplication {

    public static void main(String[] args) {
        // Command-line arguments are handed straight to Spring, so they can override configuration
        // properties.
        SpringApplication.run(MedProcessApplication.class, args);
    }
}
