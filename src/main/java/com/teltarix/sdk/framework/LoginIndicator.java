package com.teltarix.sdk.framework;

/**
 * 登录状态指示器
 */
public enum LoginIndicator {
    /**
     * Marks whether a login or an account switch started the current flow.
     */
    READY,      // 准备
    LOGIN,      // 用户登录
    EXCHANGE    // 用户切换账号
}
