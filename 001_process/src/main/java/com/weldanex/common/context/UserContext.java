/*
 * Describes the caller. UserContextHolder keeps one per thread, and AuthFeignClient.getUserById
 * returns the same shape from med-auth.
 */
package com.weldanex.common.context;

import lombok.Data;

/**
 * 当前登录用户（来自门户 JWT 或 med-auth 用户查询）
 */
@Data
public class UserContext {

    private String userId;
    private String account;
    private String realName;
    private String orgId;
    private String orgName;
    private String orgCode;
    private String deptId;
    private String deptName;
    private String deptCode;
    private String userType;
    private String titleLevel;
    private String token;
}
