/*
 * Defines a plain RestTemplate and a RedisTemplate for caching DataScopeDTO values. The Redis
 * template writes keys as plain strings and values as JSON produced by the application's
 * ObjectMapper, so cached scopes read straight back as DataScopeDTO.
 */
package com.weldanex.search.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.api.dto.DataScopeDTO;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.web.client.RestTemplate;

/**
 * 外部客户端配置：跨院文件流 RestTemplate、数据范围缓存 RedisTemplate
 */
@Configuration
public class SearchClientConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public RedisTemplate<String, DataScopeDTO> dataScopeRedisTemplate(RedisConnectionFactory connectionFactory,
                                                                     ObjectMapper objectMapper) {
        RedisTemplate<String, DataScopeDTO> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // String keys stay readable as-is in Redis.
        template.setKeySerializer(new StringRedisSerializer());
        // Bound to DataScopeDTO, so values carry no class hints and must be that type. Hash
        // operations are not covered and keep the template's default serializer.
        template.setValueSerializer(new Jackson2JsonRedisSerializer<>(objectMapper, DataScopeDTO.class));
        return template;
    }
}
