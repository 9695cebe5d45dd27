/*
 * Signs UTF-8 text with HMAC-SHA256 and compares two signature strings byte by byte, without
 * stopping at the first difference.
 */
package com.weldanex.process.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 签名工具（输出小写十六进制）
 */
public final class SignatureUtil {

    private SignatureUtil() {
    }

    public static String hmacSha256(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Lowercase hex of the 32-byte MAC, always 64 characters, so a signature sent in
            // uppercase hex never verifies.
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 failed", e);
        }
    }

    /**
     * 常量时间比较两个签名
     */
    public static boolean verifyHmacSha256(String expectedSignature, String providedSignature) {
        // Both arguments must be non-null; strings of different lengths compare false.
        return MessageDigest.isEqual(expectedSignature.getBytes(StandardCharsets.UTF_8),
                providedSignature.getBytes(StandardCharsets.UTF_8));
    }
}
