/*
 * Constants marking a processing ability as enabled, disabled or in maintenance.
 */
package com.weldanex.process.enums;

/**
 * 加工能力启用状态
 */
public enum AbilityStatus {
    ENABLED,
    DISABLED,
    MAINTENANCE
}
