/*
 * Declares the RabbitMQ topology for document events: two durable direct exchanges, one for
 * archived documents and one for generated documents. Each exchange is bound by its routing key to
 * its own durable queue. Both queues dead-letter to a shared direct exchange, which routes to a
 * single dead-letter queue. The class also makes message bodies JSON and exposes
 * RabbitMessageProducer as the common MessageProducer.
 */
package com.weldanex.search.config;

import com.weldanex.common.mq.MessageProducer;
import com.weldanex.search.mq.RabbitMessageProducer;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SearchRabbitMqConfig {

    /**
     * These names are public so other code can refer to the same exchange, queue and key. A direct
     * exchange delivers a message only when its routing key equals the binding key exactly, so
     * "doc.archived" must match on both sides.
     */
    public static final String DOC_ARCHIVED_EXCHANGE = "doc.archived.exchange";
    public static final String DOC_ARCHIVED_QUEUE = "search.doc.archived.queue";
    public static final String DOC_ARCHIVED_ROUTING_KEY = "doc.archived";

    public static final String DOC_GENERATED_EXCHANGE = "doc.generated.exchange";
    public static final String DOC_GENERATED_QUEUE = "search.doc.generated.queue";
    public static final String DOC_GENERATED_ROUTING_KEY = "doc.generated";

    /**
     * Receives messages that either document queue dead-letters. The queue has no dead-letter
     * settings of its own, so a message that fails here is not forwarded any further.
     */
    public static final String DEAD_LETTER_QUEUE = "search.doc.dead.queue";

    @Bean
    public DirectExchange docArchivedExchange() {
        return ExchangeBuilder.directExchange(DOC_ARCHIVED_EXCHANGE)
                .durable(true)
                .build();
    }

    @Bean
    public Queue docArchivedQueue() {
        // Dead-lettered messages are republished to dlx.search.exchange with key dlx.search. These
        // literals must match deadLetterExchange and deadLetterBinding below; if they do not, the
        // broker finds no route and drops the dead letters.
        return QueueBuilder.durable(DOC_ARCHIVED_QUEUE)
                .deadLetterExchange("dlx.search.exchange")
                .deadLetterRoutingKey("dlx.search")
                .build();
    }

    @Bean
    public Binding docArchivedBinding() {
        // Calling the bean methods directly is fine here because a full @Configuration class is
        // proxied, so the calls return the same singleton Queue and Exchange instead of creating
        // new ones.
        return BindingBuilder.bind(docArchivedQueue())
                .to(docArchivedExchange())
                .with(DOC_ARCHIVED_ROUTING_KEY);
    }

    @Bean
    public DirectExchange docGeneratedExchange() {
        return ExchangeBuilder.directExchange(DOC_GENERATED_EXCHANGE)
                .durable(true)
                .build();
    }

    @Bean
    public Queue docGeneratedQueue() {
        return QueueBuilder.durable(DOC_GENERATED_QUEUE)
                .deadLetterExchange("dlx.search.exchange")
                .deadLetterRoutingKey("dlx.search")
                .build();
    }

    @Bean
    public Binding docGeneratedBinding() {
        return BindingBuilder.bind(docGeneratedQueue())
                .to(docGeneratedExchange())
                .with(DOC_GENERATED_ROUTING_KEY);
    }

    @Bean
    public DirectExchange deadLetterExchange() {
        // The name is repeated as a literal and must stay equal to the deadLetterExchange value
        // given to both document queues.
        return ExchangeBuilder.directExchange("dlx.search.exchange")
                .durable(true)
                .build();
    }

    @Bean
    public Queue deadLetterQueue() {
        return QueueBuilder.durable(DEAD_LETTER_QUEUE).build();
    }

    @Bean
    public Binding deadLetterBinding() {
        return BindingBuilder.bind(deadLetterQueue())
                .to(deadLetterExchange())
                .with("dlx.search");
    }

    /** 消息体为 JSON */
    @Bean
    public MessageConverter jsonMessageConverter() {
        // With this MessageConverter bean present, Spring Boot's auto-configured RabbitTemplate
        // and listener containers use it, so payloads are serialized to and from JSON instead of
        // Java serialization.
        return new Jackson2JsonMessageConverter();
    }

    @Bean
    public MessageProducer messageProducer(RabbitMessageProducer producer) {
        // Registers the injected RabbitMessageProducer under the MessageProducer interface type,
        // so shared code that depends on that interface gets the RabbitMQ implementation.
        return producer;
    }
}
