// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK, not the real SDK.
// initSDK is the only call the app makes; there is nothing to set up because
// OnekeyShare (the stand-in) hands sharing on to Android's own share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {}
}
