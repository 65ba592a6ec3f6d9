/*
 * Publishes a message to an exchange under a routing key, optionally after a delay or with extra
 * headers.
 */
package com.weldanex.common.mq;

import java.util.Map;

/**
 * 消息生产者
 */
public interface MessageProducer {

    void send(String exchange, String routingKey, Object message);

    /**
     * delayMillis is given in milliseconds.
     */
    void sendWithDelay(String exchange, String routingKey, Object message, long delayMillis);

    void send(String exchange, String routingKey, Object message, Map<String, Object> headers);
}
