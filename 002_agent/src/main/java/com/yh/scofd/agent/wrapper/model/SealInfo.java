package com.yh.scofd.agent.wrapper.model;

/**
 * 签章信息
 */
public class SealInfo {
}
