/*
 * Declares the RabbitMQ topology for queued task processing, created only when process.async.mode
 * is exactly MQ; with the property absent or set to any other value, none of these beans exist.
 * One direct exchange feeds two queues: task submissions bound by process.task.submit and results
 * bound by process.task.result. A message reaches a queue only when its routing key equals that
 * queue's binding key. The constants are public so that senders and listeners use the same names,
 * and a JSON converter bean fixes the wire format.
 */
package com.weldanex.process.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 处理微服务 RabbitMQ 配置（仅 MQ 模式下生效）。
 *
 * <p>声明交换机、队列、绑定关系及消息转换器。
 * 交换机：{@code process.task.exchange}（direct）</p>
 * <ul>
 *   <li>任务队列：{@code process.task.queue}，路由键：{@code process.task.submit}</li>
 *   <li>结果队列：{@code process.task.result.queue}，路由键：{@code process.task.result}</li>
 * </ul>
 */
@Configuration
@ConditionalOnProperty(name = "process.async.mode", havingValue = "MQ")
public class ProcessRabbitMqConfig {

    /** 任务投递交换机 */
    public static final String PROCESS_TASK_EXCHANGE = "process.task.exchange";

    /** 任务消息队列名 */
    public static final String PROCESS_TASK_QUEUE = "process.task.queue";

    /** 任务消息路由键 */
    public static final String PROCESS_TASK_ROUTING_KEY = "process.task.submit";

    /** 结果消息队列名 */
    public static final String PROCESS_TASK_RESULT_QUEUE = "process.task.result.queue";

    /** 结果消息路由键 */
    public static final String PROCESS_TASK_RESULT_ROUTING_KEY = "process.task.result";

    @Bean
    public DirectExchange processTaskExchange() {
        // Durable and not auto-deleted, so the exchange survives a broker restart and stays
        // declared when no queue is bound to it.
        return new DirectExchange(PROCESS_TASK_EXCHANGE, true, false);
    }

    @Bean
    public Queue processTaskQueue() {
        // The flags are durable, non-exclusive and not auto-deleted. The queue is redeclared after
        // restarts, can be consumed over several connections and stays declared after its last
        // consumer leaves.
        return new Queue(PROCESS_TASK_QUEUE, true, false, false);
    }

    @Bean
    public Queue processTaskResultQueue() {
        return new Queue(PROCESS_TASK_RESULT_QUEUE, true, false, false);
    }

    @Bean
    public Binding processTaskBinding(Queue processTaskQueue, DirectExchange processTaskExchange) {
        // The parameter names match the bean method names, and Spring uses them to choose between
        // the two Queue beans. Renaming a parameter makes the injection ambiguous.
        return BindingBuilder.bind(processTaskQueue).to(processTaskExchange).with(PROCESS_TASK_ROUTING_KEY);
    }

    @Bean
    public Binding processTaskResultBinding(Queue processTaskResultQueue, DirectExchange processTaskExchange) {
        return BindingBuilder.bind(processTaskResultQueue).to(processTaskExchange).with(PROCESS_TASK_RESULT_ROUTING_KEY);
    }

    /**
     * 使用 Jackson2JsonMessageConverter 统一序列化。
     */
    @Bean
    public MessageConverter jackson2JsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }
}
