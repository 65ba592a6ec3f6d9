package com.weldanex.search.mq;

import com.weldanex.common.mq.MessageProducer;

import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

/**
 * 基于 RabbitMQ 的消息生产者实现
 * <p>
 * 支持发送常规消息、延迟消息以及携带自定义消息头（Headers）的消息。
 * </p>
 */
@Component
public class RabbitMessageProducer implements MessageProducer {

    private final RabbitTemplate rabbitTemplate;

    public RabbitMessageProducer(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * 发送常规消息
     *
     * @param exchange   目标交换机名称
     * @param routingKey 路由键（决定消息路由到哪个队列）
     * @param message    消息内容体
     */
    @Override
    public void send(String exchange, String routingKey, Object message) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message);
    }

    /**
     * 发送延迟消息
     * <p>
     * 需要 RabbitMQ 服务端启用 <code>rabbitmq_delayed_message_exchange</code> 插件，
     * 且目标交换机声明为 <code>x-delayed-message</code> 类型。
     * </p>
     *
     * @param delayMillis 延迟时间（毫秒）
     */
    @Override
    public void sendWithDelay(String exchange, String routingKey, Object message, long delayMillis) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message, amqpMessage -> {
            // 设置延迟属性，底层由 RabbitMQ 插件识别
            amqpMessage.getMessageProperties().setDelay((int) delayMillis);
            return amqpMessage;
        });
    }

    /**
     * 带自定义 Header 的消息发送
     *
     * @param headers 自定义消息头（Map结构）
     */
    @Override
    public void send(String exchange, String routingKey, Object message, Map<String, Object> headers) {
        rabbitTemplate.convertAndSend(exchange, routingKey, message, amqpMessage -> {
            // Null or empty headers leave the message headers untouched; given keys overwrite
            // existing ones.
            if (headers != null && !headers.isEmpty()) {
                amqpMessage.getMessageProperties().getHeaders().putAll(headers);
            }
            return amqpMessage;
        });
    }
}
