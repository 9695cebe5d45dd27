package com.weldanex.process.handler;

import java.util.Map;

/**
 * 加工能力处理器接口（策略模式）
 * <p>
 * 每个加工能力对应一个实现类，按能力编码区分。
 * </p>
 */
public interface ProcessHandler {

    /**
     * 返回该 Handler 对应的能力编码
     *
     * @return 能力编码
     */
    String getAbilityCode();

    /**
     * 执行加工操作
     *
     * @param params 请求参数
     * @return 处理结果
     */
    Map<String, Object> handle(Map<String, Object> params);
}
