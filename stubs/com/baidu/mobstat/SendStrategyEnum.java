// Stand-in for Baidu Mobile Statistics' SendStrategyEnum, not the real SDK.
// Only the value SplashActivity names (APP_START) is here.
// It means nothing to the StatService stand-in, which records nothing.
package com.baidu.mobstat;

public enum SendStrategyEnum {
    APP_START
}
