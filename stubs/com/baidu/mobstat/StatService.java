// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), not the real SDK.
// It has only the static calls SplashActivity makes and records nothing.
// The analytics service can't be had here; the app just needs these calls to run.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void setAppKey(String key) {}
    public static void setAppChannel(Context context, String channel, boolean withLocation) {}
    public static void setSessionTimeOut(int seconds) {}
    public static void setOn(Context context, int flag) {}
    public static void setLogSenderDelayed(int seconds) {}
    public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {}
    public static void setDebugOn(boolean on) {}
    public static void onResume(Context context) {}
    public static void onPause(Context context) {}
}
