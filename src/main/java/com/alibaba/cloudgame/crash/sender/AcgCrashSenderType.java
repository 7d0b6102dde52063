/*
 * Three report levels for crash sending, each carrying a readable description that getDescribe
 * returns.
 */
package com.alibaba.cloudgame.crash.sender;

/**
 * 上报级别：0 全部信息，1 仅堆栈，2 仅崩溃事件
 */
public enum AcgCrashSenderType {
    SEND_ALL("send all"),
    SEND_STACK("send stack"),
    SEND_CRASH_EVENT("send crash event");

    private final String mDescribe;

    AcgCrashSenderType(String describe) {
        mDescribe = describe;
    }

    public String getDescribe() {
        return mDescribe;
    }
}
