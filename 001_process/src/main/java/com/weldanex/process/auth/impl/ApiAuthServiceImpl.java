/*
 * Authenticates third-party API calls. verifySignature checks a millisecond timestamp window,
 * records the nonce in an in-memory map shared by all callers, prunes stale nonces, and then
 * compares the signature with the HMAC-SHA256 value from generateSignature. checkAccess calls
 * checkIpOnly first and then matches the request path against the app's allowed prefixes. Both
 * whitelist fields may hold "*", a JSON array or one bare value, and parseJsonArray turns that
 * into a list.
 */
package com.weldanex.process.auth.impl;

import com.alibaba.fastjson2.JSON;
import com.weldanex.process.auth.ApiAuthProperties;
import com.weldanex.process.auth.ApiAuthService;
import com.weldanex.process.entity.ThirdPartyApp;
import com.weldanex.process.mapper.ThirdPartyAppMapper;
import com.weldanex.process.util.SignatureUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * API认证服务实现类。
 *
 * <p>实现HMAC-SHA256签名验证、Nonce防重放攻击（ConcurrentHashMap缓存，带TTL自动清理）、
 * 时间戳验证（防止过期请求）以及IP白名单和API权限检查等完整的认证流程。</p>
 *
 * <p><strong>认证流程：</strong></p>
 * <ol>
 *   <li>验证时间戳是否在有效范围内</li>
 *   <li>检查Nonce是否已被使用（防止重放攻击）</li>
 *   <li>重新计算签名并与请求中的签名比对（HMAC-SHA256）</li>
 *   <li>验证客户端IP是否在白名单中</li>
 *   <li>验证请求的API路径是否被授权</li>
 * </ol>
 *
 * <p><strong>Nonce管理：</strong></p>
 * <p>使用ConcurrentHashMap缓存已使用的Nonce及其使用时间，
 * 在每次验证时自动清理过期的Nonce条目，避免内存泄漏。</p>
 *
 * @see ApiAuthService
 */
@Service
@RequiredArgsConstructor
public class ApiAuthServiceImpl implements ApiAuthService {

    private static final Logger log = LoggerFactory.getLogger(ApiAuthServiceImpl.class);

    /** 第三方应用数据访问层 */
    private final ThirdPartyAppMapper thirdPartyAppMapper;
    /** API认证配置属性 */
    private final ApiAuthProperties apiAuthProperties;

    /** Nonce防重放缓存：存储nonce -> 使用时间戳（使用ConcurrentHashMap实现并发安全） */
    private final ConcurrentHashMap<String, Long> nonceCache = new ConcurrentHashMap<>();

    /**
     * 验证API请求签名。
     *
     * <p>完整的签名验证流程：</p>
     * <ol>
     *   <li>检查时间戳是否在有效窗口期内</li>
     *   <li>使用putIfAbsent原子操作检查Nonce是否已使用（防重放）</li>
     *   <li>清理过期的Nonce缓存条目</li>
     *   <li>重新计算签名并验证</li>
     * </ol>
     *
     * @param appKey     应用标识
     * @param appSecret  应用密钥
     * @param timestamp  请求时间戳（毫秒）
     * @param nonce      随机字符串
     * @param method     HTTP请求方法
     * @param path       请求路径
     * @param signature  待验证的签名
     * @return 签名是否有效
     */
    @Override
    public boolean verifySignature(String appKey, String appSecret, String timestamp, String nonce,
                                   String method, String path, String signature) {
        // Any exception, such as a non-numeric timestamp (NumberFormatException) or a null nonce
        // (ConcurrentHashMap rejects null keys), ends in false instead of propagating.
        try {
            // 1. 验证时间戳（防重放攻击）：拒绝超出有效期的请求
            long requestTime = Long.parseLong(timestamp);
            long now = System.currentTimeMillis();
            // The window is symmetric, so timestamps too far in the future are rejected too. For
            // example, with a 300000 ms limit, a request stamped 400000 ms ahead or behind fails.
            if (Math.abs(now - requestTime) > apiAuthProperties.getTimestampExpireMs()) {
                log.warn("Timestamp expired for appKey={}, diff={}ms", appKey, Math.abs(now - requestTime));
                return false;
            }

            // 2. 检查 nonce 原子写入 — 未使用则放入缓存（putIfAbsent 保证并发安全）
            Long existingTime = nonceCache.putIfAbsent(nonce, System.currentTimeMillis());
            // The map is keyed by nonce alone, so a nonce already used under any appKey counts as
            // used. The nonce is stored before the signature is checked, so it stays consumed even
            // when the signature later fails.
            if (existingTime != null) {
                log.warn("Nonce already used: nonce={}, appKey={}", nonce, appKey);
                return false;
            }

            // 3. 清理过期 nonce（每次验证时顺便清理）
            cleanExpiredNonces();

            // 4. 重新计算签名并与传入签名比对（HMAC-SHA256）
            String expectedSignature = generateSignature(appSecret, timestamp, nonce, method, path);
            // Comparison is delegated to SignatureUtil, and appSecret is whatever the caller
            // supplies; it is not looked up here.
            return SignatureUtil.verifyHmacSha256(expectedSignature, signature);
        } catch (Exception e) {
            log.error("Signature verification error for appKey={}", appKey, e);
            return false;
        }
    }

    /**
     * 检查API访问权限(IP+API)。
     *
     * <p>依次验证IP白名单和API权限，两项检查都通过才返回true。</p>
     *
     * @param client      客户端应用信息
     * @param clientIp    请求来源IP
     * @param requestPath 请求的API路径
     * @return 是否有权限访问
     */
    @Override
    public boolean checkAccess(ThirdPartyApp client, String clientIp, String requestPath) {
        // 先检查IP白名单
        if (!checkIpOnly(client, clientIp)) {
            // An IP failure short-circuits, so path rules are never consulted for a rejected
            // address.
            return false;
        }

        // 检查API权限
        String allowedApis = client.getAllowedApis();
        // A null or blank allowedApis grants every path.
        if (StringUtils.isNotBlank(allowedApis)) {
            allowedApis = allowedApis.trim();
            if ("*".equals(allowedApis)) {
                return true;
            }
            // 支持JSON数组格式或单个API路径前缀
            List<String> apiList = parseJsonArray(allowedApis);
            if (apiList != null && !apiList.isEmpty()) {
                // Only entries starting with "/" act as path prefixes, and if none remain the path
                // is allowed. For example, ["/open/order", "read"] leaves ["/open/order"], which
                // admits "/open/order/list" and also "/open/orders", because matching is plain
                // startsWith.
                List<String> pathPrefixes = apiList.stream().filter(api -> api.startsWith("/")).toList();
                if (!pathPrefixes.isEmpty()) {
                    boolean pathAllowed = pathPrefixes.stream().anyMatch(api ->
                            requestPath.startsWith(api) || api.equals("*"));
                    if (!pathAllowed) {
                        log.warn("API path not allowed: path={}, allowedApis={}", requestPath, client.getAllowedApis());
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * 仅检查IP白名单(不检查API)。
     *
     * @param client   客户端应用信息
     * @param clientIp 请求来源IP
     * @return IP是否在白名单中
     */
    @Override
    public boolean checkIpOnly(ThirdPartyApp client, String clientIp) {
        String allowedIps = client.getAllowedIps();
        // A blank whitelist allows any IP. Otherwise the client IP must equal an entry exactly,
        // with no range or mask handling, or an entry must be "*".
        if (StringUtils.isNotBlank(allowedIps)) {
            allowedIps = allowedIps.trim();
            if ("*".equals(allowedIps)) {
                return true;
            }
            List<String> ipList = parseJsonArray(allowedIps);
            if (ipList != null && !ipList.isEmpty()) {
                boolean ipAllowed = ipList.stream().anyMatch(ip -> ip.equals(clientIp) || ip.equals("*"));
                if (!ipAllowed) {
                    log.warn("IP not in whitelist: clientIp={}, whitelist={}", clientIp, client.getAllowedIps());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 解析JSON数组或单个值为列表。
     *
     * <p>支持两种格式：</p>
     * <ul>
     *   <li>JSON数组格式：["192.168.1.1", "10.0.0.1"]</li>
     *   <li>单个值格式：192.168.1.1（包装为单元素列表）</li>
     * </ul>
     *
     * @param json JSON字符串或单个值
     * @return 解析后的字符串列表
     */
    private List<String> parseJsonArray(String json) {
        if (json.startsWith("[")) {
            return JSON.parseArray(json, String.class);
        }
        return Collections.singletonList(json);
    }

    /**
     * 根据AppKey获取客户端。
     *
     * @param appKey 应用标识
     * @return 客户端应用信息
     */
    @Override
    public ThirdPartyApp getClientByAppKey(String appKey) {
        // Delegates straight to the mapper, with no caching in this class.
        return thirdPartyAppMapper.selectByAppKey(appKey);
    }

    /**
     * 生成HMAC-SHA256签名。
     *
     * <p>签名字符串由HTTP方法、路径、时间戳和Nonce按顺序拼接后进行HMAC-SHA256运算。</p>
     *
     * @param appSecret 应用密钥
     * @param timestamp 请求时间戳
     * @param nonce     随机字符串
     * @param method    HTTP请求方法
     * @param path      请求路径
     * @return 签名值
     */
    @Override
    public String generateSignature(String appSecret, String timestamp, String nonce, String method, String path) {
        // Parts are joined without separators in the order method, path, timestamp, nonce. For
        // example, "POST", "/a", "1700", "n1" yields "POST/a1700n1", so clients must build the
        // same string.
        String data = method + path + timestamp + nonce;
        return SignatureUtil.hmacSha256(appSecret, data);
    }

    /**
     * 清理过期nonce缓存。
     *
     * <p>遍历ConcurrentHashMap，移除使用时间超过配置的过期时间的Nonce条目，
     * 防止内存泄漏。每次签名验证时自动调用。</p>
     */
    private void cleanExpiredNonces() {
        // Nonce lifetime is configured in seconds, while the timestamp window is in milliseconds.
        // For example, nonceExpireSeconds 300 at now 1000000 gives a threshold of 700000, so an
        // entry stored at 650000 is removed.
        long expireThreshold = System.currentTimeMillis() - (apiAuthProperties.getNonceExpireSeconds() * 1000L);
        // Runs only after a new nonce was stored, and scans every entry each time, so the cost
        // grows with the cache size.
        nonceCache.entrySet().removeIf(entry -> entry.getValue() < expireThreshold);
    }
}
