// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, not the real SDK.
// It keeps the title and text WebviewActivity sets, and show() opens Android's own share
// sheet (an ACTION_SEND chooser) with them. The text already ends with the link, so the url
// is not sent again; nor is the image path.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title;
    private String text;

    public void disableSSOWhenAuthorize() {}

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String path) {}

    public void setUrl(String url) {}

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(send, title));
    }
}
