/*
 * Static ID factories: random UUIDs without dashes, and task IDs stamped with the time.
 */
package com.weldanex.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * ID 生成
 */
public final class IdGenerator {

    private static final DateTimeFormatter TASK_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private IdGenerator() {
    }

    /** 32 位十六进制，无连字符 */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 任务 ID：TASK + yyyyMMddHHmmss + 6 位随机数 */
    public static String taskId() {
        // The result has 24 characters: TASK, 14 digits of local time, then six random digits
        // padded with zeros, e.g. a random value of 42 gives 000042. IDs made in the same second
        // differ only in that suffix.
        return "TASK" + LocalDateTime.now().format(TASK_TIME)
                + String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
    }
}
