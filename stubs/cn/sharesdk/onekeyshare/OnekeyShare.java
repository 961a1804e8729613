// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, not the real SDK.
// It keeps the title, text and url WebviewActivity sets, and show() opens Android's
// own share sheet (an ACTION_SEND chooser) with them; the image path is not sent.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title;
    private String text;
    private String url;

    public void disableSSOWhenAuthorize() {}

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String path) {}

    public void setUrl(String url) {
        this.url = url;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + "\n" + url);
        context.startActivity(Intent.createChooser(send, title));
    }
}
