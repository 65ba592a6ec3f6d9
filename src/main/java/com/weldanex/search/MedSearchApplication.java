/*
 * Boots the search service as a Spring Boot application that scans its own package and the shared
 * api package, registers with service discovery, and builds Feign clients from the api client
 * package.
 */
package com.weldanex.search;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;

@SpringBootApplication(scanBasePackages = {"com.weldanex.search", "com.weldanex.api"})
@EnableDiscoveryClient
@EnableFeignClients(basePackages = "com.weldanex.api.client")
public class MedSearchApplication {

    public static void main(String[] args) {
        SpringApplication.run(MedSearchApplication.class, args);
    }
}
