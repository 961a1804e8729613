/*
 * Opens a URL from the intent in an embedded WebView. The session id is added as a ;jsessionid=
 * path parameter only when the URL points at the same host and port as SERVER_URL. Extras also set
 * the title, show a share button when share is "1", and store surveyNo. Sharing opens the share
 * dialog for the plain URL and then reports the survey through requestHttp.
 */
package com.app.dajiayiguan;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class WebviewActivity extends BaseActivity {

    WebView webView;
    /**
     * Static, so each onCreate overwrites it and requestHttp sends the value from the most
     * recently created instance.
     */
    public static String surveyNo=null; 
    /**
     * url keeps the address as passed in and is what gets shared; urlWithSession is what the
     * WebView loads, and it stays null when no url extra was given.
     */
    String url=null,urlWithSession=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        View v = View.inflate(this, R.layout.activity_survey_introduce, null);
        mContentLayout.addView(v, params);

        String title = (String) getIntent().getExtras().get("title");
        if (title != null) {
            mTitleView.setText(title);
        }

        String shareFlag = (String) getIntent().getExtras().get("share");
        if (shareFlag != null) {
            if (shareFlag.equals("1")) {
                setRightButtonVisible(true);
                setRightButtonIcon(R.drawable.btn_share);
            }
        }
        
        url = (String) getIntent().getExtras().get("url");
        // URLs on other hosts or ports are loaded unchanged, so the session id is not added to
        // them.
        if(url!=null&&url.length()>0&&!isServerUrl(url)){
            urlWithSession = url;
        }else if(url!=null&&url.length()>0){
            String jsessionid = UserDataManager.getInstance().getSessionID();
            int idx = url.indexOf("?");
            if(idx>-1){
                urlWithSession = url.substring(0, idx)+";jsessionid="+jsessionid+url.substring(idx);
            }else{
                urlWithSession = url+";jsessionid="+jsessionid;
            }
        }
        surveyNo = (String) getIntent().getExtras().get("surveyNo");
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在WebView中查看网页，而不是打开系统的浏览器    
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);// 支持js   
        ws.setSaveFormData(true);// 保存表单数据    
        ws.setSupportZoom(true);// 支持缩放    

        webView.loadUrl(urlWithSession);

    }

    private static boolean isServerUrl(String target) {
        Uri server = Uri.parse(UserDataManager.SERVER_URL);
        Uri u = Uri.parse(target);
        String host = u.getHost();
        if (host == null || !host.equalsIgnoreCase(server.getHost())) {
            return false;
        }
        return effectivePort(u) == effectivePort(server);
    }

    /**
     * Uri reports -1 when no port is written, so the scheme default is used: 443 for https and 80
     * for anything else.
     */
    private static int effectivePort(Uri u) {
        int p = u.getPort();
        if (p != -1) {
            return p;
        }
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    @Override
    public void onRightButtonClicked() {
        // Shares the URL without the session id.
        showShare(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Returns early for a null or empty URL. Otherwise copyIconToSDCard is called before the image
     * path is set to icon.png in the resource directory.
     */
    private void showShare(final String shareUrl) {
        
        if(shareUrl==null||shareUrl.length()==0){
            return ;
        }
        
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize(); 

        oks.setTitle(getString(R.string.share));
        oks.setText(mTitleView.getText()+"链接："+shareUrl);
        ActivityToolkit.getInstance().copyIconToSDCard();
        String imgPath = UserDataManager.getInstance().getSDCardStoragePath()+"/icon.png";
        oks.setImagePath(imgPath);
        oks.setUrl(shareUrl);
        
        ActivityToolkit.getInstance().logDebug("shareUrl:"+shareUrl);
        // 启动分享GUI
        oks.show(this);
        
        // The survey report is sent as soon as the share screen is shown, whether or not the user
        // completes a share.
        requestHttp();

    }

    /**
     * Posts survey_no with the current session; the reply only hides the loading dialog, and
     * failures are ignored.
     */
    public void requestHttp(){
        RequestParams params = new RequestParams();

        params.put("survey_no", surveyNo);

        String api = "survey/survey_user";

        String jsessionid = UserDataManager.getInstance().getSessionID();
        PBHttpHelper.post(UserDataManager.API_PATH +api + ";jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                try {
                    JSONObject obj = new JSONObject(data);
                    boolean success = obj.optBoolean("success");
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }
}
