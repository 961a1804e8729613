/*
 * Shows a form for sending feedback above a list of existing feedback entries fetched from the
 * server. onCreate inflates the layout, builds a ListView backed by FeedBackAdapter and requests
 * page 0. The HTTP callback parses the reply and hands the array to the UI thread, where
 * dealRequestFeedBack appends rows to _itemArray, the list the adapter reads. Submitting posts the
 * text from editText1 with the session id in the path and reports the outcome in a dialog. The
 * right title button opens the user's own feedback in WebviewActivity, and tapping a row opens
 * FeedBackDetailsActivity.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
	
	FeedBackAdapter mFeedBackAdapter = null ;
	/**
	 * Appended to only inside dealRequestFeedBack, which runs via runOnUiThread; each map holds a
	 * numbered "title" and a "content" for the adapter.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT ;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT ;
		
		View v = View.inflate(this, R.layout.activity_feedback, null) ;
        mContentLayout.addView(v, params) ;

        mTitleView.setText("意见反馈");
        
        // The list is built in code and placed into relativeLayout2 with the same match-parent
        // params used for the content view.
        ListView listView = new ListView(this) ;
        mFeedBackAdapter = new FeedBackAdapter(this) ;
        listView.setAdapter(mFeedBackAdapter);
        
        RelativeLayout feedback_view = (RelativeLayout)mContentLayout.findViewById(R.id.relativeLayout2);
        feedback_view.addView(listView, params);
        
        listView.setBackgroundColor(0xfff7f7f7) ;
        // A null divider with zero height removes the separators between rows.
        listView.setDivider(null) ;
        listView.setDividerHeight(0) ;
        listView.setBackgroundColor(0xfff7f7f7) ;
        
        setRightButtonVisible(true) ;
        mRightImageView.setImageResource(R.drawable.icon_my_feedback) ;
        mTextRightView.setVisibility(View.GONE) ;
        
        // Only the first page, number 0, is requested.
        requestFeedBack(0) ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onRightButtonClicked() {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", "我的反馈") ;
		intent.putExtra("url", UserDataManager.SERVER_PATH+"medical/phone/sug/sg") ;
		startActivity(intent) ;
	}
	
	public void onSubmitBtnClicked(View v){
	
		RequestParams params = new RequestParams() ;
		
		// The session id travels in the URL path as a ";jsessionid=" segment, not as a form field.
		String jsessionid = UserDataManager.getInstance().getSessionID() ;
		final EditText editText = (EditText)mContentLayout.findViewById(R.id.editText1);
		String content = editText.getText().toString() ;
		
		// Empty text stops here with a dialog, before any loading dialog or request.
		if ( content == null || content.length() == 0){
	        ActivityToolkit.getInstance().showDialog("提示", "内容不能为空", "确定", null, null) ;
			return ;
		}
		
		params.put("content", content) ;
		
		// Both response callbacks below hide this dialog, so it cannot stay up after a reply or
		// failure.
		ActivityToolkit.getInstance().showLoadingDialog() ;
		
		PBHttpHelper.post(UserDataManager.API_PATH+"suggestion/newSuggestion;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog() ;
				try {
					JSONObject obj = new JSONObject(data) ;
					boolean success = obj.optBoolean("success") ;
					// On success the input is cleared and a thank-you dialog shown; otherwise the
					// server's "errorMsg" is shown, and unparsable JSON gives a generic retry
					// dialog.
					if ( success == true )
					{
						editText.setText("") ;
						currentActivity.runOnUiThread(new Runnable(){
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", "我们已经收到您的反馈，感谢您的使用", "确定", null, null) ;
							}
						}) ;
						
					}
					else {
						ActivityToolkit.getInstance().showDialogInUIThread("提示", obj.optString("errorMsg"), "确定", null, null) ;
					}
				} catch (Exception e) {
					e.printStackTrace() ;
					ActivityToolkit.getInstance().showDialogInUIThread("提示", "提交失败，请重试", "确定", null, null) ;
				} ;
			}
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog() ;
				e.printStackTrace() ;
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络") ;
			}
		}) ;
	}
	
	private void requestFeedBack(int page){
		RequestParams params = new RequestParams() ;
		String jsessionid = UserDataManager.getInstance().getSessionID() ;
		// The page number is sent as a string, e.g. "0".
		params.put("page_number", page+"") ;
		
		PBHttpHelper.post(UserDataManager.API_PATH+"suggestion/get_com_suggestion;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String data) {
				try {
					JSONObject obj = new JSONObject(data) ;
					boolean success = obj.optBoolean("success") ;
					if ( success == true )
					{
						final JSONArray dataArray = obj.optJSONArray("data") ;
						// A missing or empty "data" array leaves the list unchanged; a false
						// "success" or a parse error also adds nothing.
						if ( dataArray == null || dataArray.length() == 0 ){
							return ;
						}
						
						currentActivity.runOnUiThread(new Runnable(){
							public void run() {
								dealRequestFeedBack(dataArray) ;
							}
						}) ;
					}
					
				} catch (Exception e) {
					e.printStackTrace() ;
				} ;
			}
			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace() ;
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络") ;
			}
		}) ;
	}
	
	private void dealRequestFeedBack(JSONArray array){
		if ( array == null || array.length() == 0 ){
			return ;
		}
		
		// Titles are numbered from 1 within the array, e.g. the first item titled "Login" becomes
		// "1. Login".
		for ( int i=0; i<array.length(); i++ ){
			JSONObject item = array.optJSONObject(i) ;
			final String title = item.optString("title") ;
			final String content = item.optString("content") ;
			
			Map<String, Object> dic = new HashMap<String, Object>() ;
			dic.put("title", (i+1)+". "+title) ;
			dic.put("content", content) ;
			
			_itemArray.add(dic) ;
		}
		
		// Tells the list to re-read getCount and redraw after the append.
		mFeedBackAdapter.notifyDataSetChanged() ;
	}
	
	
	/**
	 * Reads _itemArray directly; getItem and getItemId return placeholders, so only getCount and
	 * getView use the data.
	 */
	class FeedBackAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public FeedBackAdapter(Context context){
			mContext = context ;
		}
		
		public int getCount() {
			return _itemArray.size() ;
		}
		
		public Object getItem(int position) {
			return null ;
		}
		
		public long getItemId(int position) {
			return 0 ;
		}
		
		/**
		 * Holds the row's text view in the view tag so recycled rows skip findViewById.
		 */
		private class ItemViewCache {
			public TextView mTextView1 ;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if ( convertView == null ){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_feedback_item, null) ;
				ItemViewCache viewCache = new ItemViewCache() ;
				viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView1) ;
				convertView.setTag(viewCache) ;
			}
			
			ItemViewCache cache = (ItemViewCache)convertView.getTag() ;
			Map<String, Object> dic = _itemArray.get(position) ;
			final String title = (String) dic.get("title") ;
			final String content = (String) dic.get("content") ;
			cache.mTextView1.setText(title) ;
			
			// The listener is replaced on every bind, so a recycled row opens the entry now at
			// this position, with its numbered title and content.
			convertView.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(currentActivity, FeedBackDetailsActivity.class);
					intent.putExtra("title", title) ;
					intent.putExtra("content", content) ;
					startActivity(intent) ;
				}
			}) ;
			
			return convertView ;
		}
		
	}
	
}
