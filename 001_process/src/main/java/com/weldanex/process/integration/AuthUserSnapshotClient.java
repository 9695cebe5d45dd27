/*
 * Looks up a user's context snapshot through the auth service's Feign client, turning a blank id,
 * an unsuccessful or data-less result, or any exception from the call into an empty Optional, so
 * callers never see the failure itself.
 */
package com.weldanex.process.integration;

import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.result.Result;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AuthUserSnapshotClient {

    private static final Logger log = LoggerFactory.getLogger(AuthUserSnapshotClient.class);

    private final AuthFeignClient authFeignClient;

    public Optional<UserContext> findByUserId(String userId) {
        if (!StringUtils.hasText(userId)) {
            return Optional.empty();
        }
        try {
            // The id is trimmed before the remote call, so " u1 " and "u1" fetch the same user.
            Result<UserContext> res = authFeignClient.getUserById(userId.trim());
            if (res != null && res.isSuccess() && res.getData() != null) {
                return Optional.of(res.getData());
            }
        } catch (Exception e) {
            // Failures are logged only at debug level, with the untrimmed id and the message but
            // no stack trace.
            log.debug("AuthUserSnapshotClient.getUserById 失败 userId={}: {}", userId, e.getMessage());
        }
        return Optional.empty();
    }

    public AuthUserSnapshotClient(final AuthFeignClient authFeignClient) {
        this.authFeignClient = authFeignClient;
    }
}
