/*
 * Shows another user's detail screen. onCreate inflates the layout into the base content area,
 * finds the four text views and the avatar, and requests the user whose int id came in the intent.
 * requestUserInfo posts that uid with the current session id. Its callback moves the returned
 * name, hospital, department, title and sex onto the views through the UI thread, or shows the
 * server's error message in a dialog.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity{
    TextView textView3=null;//医生姓名
    TextView TextView05=null;//医院
    TextView textView4=null;//科室
    TextView TextView06=null;//职称
    ImageView imageView4=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0,0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        View v = View.inflate(this, R.layout.activity_userinfo, null);
        mContentLayout.addView(v,params);
        
        mTitleView.setText("详细资料");
        
        textView3=(TextView)mContentLayout.findViewById(R.id.textView3);
        TextView05=(TextView)mContentLayout.findViewById(R.id.TextView05);
        textView4=(TextView)mContentLayout.findViewById(R.id.textView4);
        TextView06=(TextView)mContentLayout.findViewById(R.id.TextView06);
        imageView4=(ImageView)mContentLayout.findViewById(R.id.imageView4);
        
        // getInt returns 0 when the id extra is missing, and "0" passes the empty check in
        // requestUserInfo, so a request is still sent.
        int uid = getIntent().getExtras().getInt("id");
        requestUserInfo(uid+"");
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Returns without sending a request for a null or empty uid; both callbacks hide the loading
     * dialog first.
     */
    public void requestUserInfo(String uid){
        if(uid==null||uid.length()==0){
            return;
        }
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        String jsessionid = UserDataManager.getInstance().getSessionID();
        PBHttpHelper.post(UserDataManager.API_PATH + "user/get_user;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                try {
                    JSONObject obj = new JSONObject(data);
                    boolean success = obj.optBoolean("success");
                    // A failure without errorMsg ends silently, leaving the views at their layout
                    // defaults.
                    if(!success){
                        final String errorMsg = obj.optString("errorMsg");
                        if(errorMsg!=null&&errorMsg.length()>0){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    ActivityToolkit.getInstance().showDialog("提示",errorMsg, "确定", null, null);
                                }
                            });
                        }
                        return;
                    }
                   JSONArray  dataArray=obj.optJSONArray("data");
                   // Only the first record is used; missing keys become empty strings and a
                   // missing sex becomes 0.
                   JSONObject dataObj=dataArray.optJSONObject(0);
                   
                   final String realname=dataObj.optString("realname");
                   final String hospital=dataObj.optString("hospital");
                   final String departmentStr=dataObj.optString("deparmentStr");
                   final String titleStr=dataObj.optString("titleStr");
                   final int sex=dataObj.optInt("sex");
                   
                   // View updates are posted to the UI thread because the values were read inside
                   // the response callback.
                   currentActivity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        textView3.setText("姓名："+realname);
                        TextView05.setText("医院："+hospital);
                        textView4.setText(departmentStr);
                        TextView06.setText(titleStr);
                        // sex 1 selects pic_header; every other value, including 0, selects
                        // pic_header1.
                        imageView4.setImageResource(sex==1?R.drawable.pic_header:R.drawable.pic_header1);
                    }
                       
                   });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(Throwable error) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
                error.printStackTrace();
            }
        });
    }
    
}
