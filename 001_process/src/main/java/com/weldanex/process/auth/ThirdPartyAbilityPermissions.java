/*
 * Decides whether a third-party app may run an ability code by reading its allowed_apis value. It
 * throws a FORBIDDEN BizException when the app may not, and returns normally when it may.
 */
package com.weldanex.process.auth;

import com.alibaba.fastjson2.JSON;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.entity.ThirdPartyApp;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 第三方应用 {@code allowed_apis} 中能力标识解析。
 */
public final class ThirdPartyAbilityPermissions {

    private ThirdPartyAbilityPermissions() {
    }

    /**
     * 校验应用是否有权执行指定能力；无配置或不在允许列表时抛出 {@link ErrorCode#FORBIDDEN}。
     */
    public static void requireAllowedAbility(ThirdPartyApp app, String abilityCode) {
        String allowedApis = app.getAllowedApis();
        // A null or blank allowed_apis denies everything; there is no default grant.
        if (StringUtils.isBlank(allowedApis)) {
            // allowed_apis 为空时，拒绝访问
            throw new BizException(ErrorCode.FORBIDDEN, "应用未分配任何API权限，请联系管理员分配能力");
        }
        allowedApis = allowedApis.trim();
        // The value is trimmed first, so " * " also grants every ability.
        if ("*".equals(allowedApis)) {
            return;
        }
        // A value not starting with [ is one ability code, matched exactly and case-sensitively:
        // ocr allows only ocr, and a comma list such as ocr,asr counts as a single code and
        // matches neither.
        if (!allowedApis.startsWith("[")) {
            if (allowedApis.equals(abilityCode)) {
                return;
            }
            throw new BizException(ErrorCode.FORBIDDEN, "应用无权访问该能力: " + abilityCode);
        }
        List<String> allowedCodes = JSON.parseArray(allowedApis, String.class);
        if (allowedCodes == null || allowedCodes.isEmpty()) {
            // JSON数组为空时，拒绝访问
            throw new BizException(ErrorCode.FORBIDDEN, "应用未分配任何API权限，请联系管理员分配能力");
        }
        // Elements are compared untrimmed, and "*" inside the array also grants everything;
        // ["ocr","asr"] admits asr but not nlp.
        boolean hasPermission = allowedCodes.stream()
                .anyMatch(code -> code.equals(abilityCode) || code.equals("*"));
        if (!hasPermission) {
            throw new BizException(ErrorCode.FORBIDDEN, "应用无权访问该能力: " + abilityCode);
        }
    }
}
