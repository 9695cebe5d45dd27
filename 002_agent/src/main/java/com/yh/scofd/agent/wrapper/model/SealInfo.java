package com.yh.scofd.agent.wrapper.model;

/**
 * 签章信息（树中没有用到任何成员）
 */
public class SealInfo {
}
