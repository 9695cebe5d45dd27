/*
 * Consumes task ids from the process.task.queue RabbitMQ queue and runs the matching stored task,
 * acknowledging each delivery by hand. Each message body is read as a JSON string holding the task
 * id, and then the task row is looked up. A missing task or a CANCELLED one is acknowledged and
 * dropped without being run. Any exception leads to a negative acknowledgement that requeues only
 * a first delivery.
 */
package com.weldanex.process.listener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.process.entity.ProcessTask;
import com.weldanex.process.mapper.ProcessTaskMapper;
import com.weldanex.process.service.AsyncTaskService;
import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 异步任务 MQ 消费者。
 * <p>
 * 仅当 process.async.mode=MQ 时生效。
 * 消费 process.task.queue 队列，执行异步任务逻辑。
 */
@Component
@ConditionalOnProperty(name = "process.async.mode", havingValue = "MQ")
public class AsyncTaskListener {

    private static final Logger log = LoggerFactory.getLogger(AsyncTaskListener.class);

    private final AsyncTaskService asyncTaskService;
    private final ProcessTaskMapper processTaskMapper;
    private final ObjectMapper objectMapper;

    public AsyncTaskListener(AsyncTaskService asyncTaskService,
                             ProcessTaskMapper processTaskMapper,
                             ObjectMapper objectMapper) {
        this.asyncTaskService = asyncTaskService;
        this.processTaskMapper = processTaskMapper;
        this.objectMapper = objectMapper;
    }

    /**
     * 监听异步任务队列。手动 ACK 模式。
     */
    @RabbitListener(queues = "process.task.queue")
    public void onTaskMessage(Message message,
                              Channel channel) throws Exception {
        // The delivery tag identifies this message on the channel, and every ack or nack below
        // must pass it.
        long deliveryTag = message.getMessageProperties().getDeliveryTag();
        // This is declared outside the try so the catch block can log the parsed id, or null when
        // parsing failed.
        String taskId = null;

        try {
            String body = new String(message.getBody());
            // Jackson reads the body as a JSON string value, so a body of "abc" in quotes yields
            // abc; a body that is not valid JSON throws and goes to the nack path.
            taskId = objectMapper.readValue(body, String.class);

            log.info("Received async task from MQ, taskId={}", taskId);

            ProcessTask task = processTaskMapper.selectByTaskId(taskId);
            if (task == null) {
                log.warn("Task not found in DB, taskId={}, ignoring", taskId);
                // Acking instead of nacking keeps a message for an unknown task from being
                // redelivered.
                channel.basicAck(deliveryTag, false);
                return;
            }

            // 检查任务是否已被取消
            if ("CANCELLED".equals(task.getStatus())) {
                log.info("Task already cancelled, taskId={}, ignoring", taskId);
                channel.basicAck(deliveryTag, false);
                return;
            }

            // 执行任务逻辑
            asyncTaskService.executeTask(task);

            // 确认消费
            channel.basicAck(deliveryTag, false);
            log.info("Async task processed successfully, taskId={}", taskId);

        } catch (Exception e) {
            // On a first failure the requeued copy goes through this method again, so the task is
            // looked up again, its CANCELLED status is checked again, and executeTask runs a
            // second time.
            log.error("Failed to process async task, taskId={}", taskId, e);
            // 拒绝：首次失败重新入队，重投后仍失败则丢弃（NACK，不再 requeue）
            channel.basicNack(deliveryTag, false, !message.getMessageProperties().isRedelivered());
        }
    }
}
