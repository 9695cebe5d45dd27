package com.weldanex.process.auth;

import com.weldanex.process.entity.ThirdPartyApp;

/**
 * API认证服务接口
 */
public interface ApiAuthService {

    /**
     * 验证HMAC签名
     *
     * @param appKey      应用标识
     * @param appSecret   应用密钥
     * @param timestamp   请求时间戳
     * @param nonce       随机字符串
     * @param method      HTTP方法
     * @param path        请求路径
     * @param signature   请求签名
     * @return 是否有效
     */
    boolean verifySignature(String appKey, String appSecret, String timestamp, String nonce,
                           String method, String path, String signature);

    /**
     * 验证客户端是否可访问API
     *
     * @param client      客户端信息
     * @param clientIp    客户端IP
     * @param path        请求路径
     * @return 是否可访问
     */
    boolean checkAccess(ThirdPartyApp client, String clientIp, String path);

    /**
     * 仅验证源 IP 是否允许（用于仅携带 AppKey、无 HMAC 的对外执行接口）
     */
    boolean checkIpOnly(ThirdPartyApp client, String clientIp);

    /**
     * 获取客户端信息
     *
     * @param appKey 应用标识
     * @return 客户端信息
     */
    ThirdPartyApp getClientByAppKey(String appKey);

    /**
     * 生成签名
     *
     * @param appSecret  应用密钥
     * @param timestamp  请求时间戳
     * @param nonce      随机字符串
     * @param method     HTTP方法
     * @param path       请求路径
     * @return 签名字符串
     */
    String generateSignature(String appSecret, String timestamp, String nonce, String method, String path);
}
