/*
 * Shows the user's credit summary and the list of trainings that earned credit. onCreate puts the
 * layout into the base content area, adds a ListView backed by the inner adapter, then
 * requestMyScore posts to user/getMyCredit with the session id in the path. A successful reply
 * writes the total and the per-type line into two text views, and each "data" entry is copied into
 * a map in _itemArray before the adapter is notified. The adapter reads _itemArray directly, so
 * the list has to change only on the UI thread and be followed by notifyDataSetChanged.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MyScoreActivity extends BaseActivity {
	/**
	 * Set in onCreate before the request is sent, so it exists by the time results arrive.
	 */
	private MyScoreAdapter myScoreAdapter = null;

	/* 用于加载listview */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One params object fills the parent for both the inflated layout and the list.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		/* 增加自己的视图 */

		View v = View.inflate(this, R.layout.layout_myscore, null);

		mContentLayout.addView(v, params);

		/* 初始化UI */
		mTitleView.setText("我的学分");

		// The list is built in code and placed inside RelativeLayout_score_view rather than
		// declared in the layout.
		ListView listView = new ListView(this);
		myScoreAdapter = new MyScoreAdapter(this);
		listView.setAdapter(myScoreAdapter);

		RelativeLayout score_view = (RelativeLayout) mContentLayout
				.findViewById(R.id.RelativeLayout_score_view);
		score_view.addView(listView, params);

		/* 隐藏listview的divider */
		listView.setDivider(null);
		// Height zero together with a null divider leaves no gap between rows.
		listView.setDividerHeight(0);

		/* 发送请求，获取数据 */
		requestMyScore();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu stays empty.
		return true;
	}

	/**
	 * Request MyScore function.
	 */
	private void requestMyScore() {
		/* 显示 loading 窗口 */
		ActivityToolkit.getInstance().showLoadingDialog();

		// The request body is empty; the session id is the only thing sent, appended to the path
		// as ";jsessionid=".
		RequestParams params = new RequestParams();
		final String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "user/getMyCredit;jsessionid=" + jsessionid,
				params, new AsyncHttpResponseHandler() {
					public void onSuccess(String data) {
						/* 隐藏 loading 窗口 */
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							// A missing or false flag leaves the screen blank apart from hiding
							// the loading dialog.
							boolean success = obj.optBoolean("success");
							if (success) {

								// optInt gives 0 when allCredit is missing, so the total then
								// reads "0".
								setCreditTotal(obj.optInt("allCredit"));

								// With oneCredit "3" and twoCredit "5" this reads "I 类学分: 3  II
								// 类学分: 5"; a missing value prints as an empty string.
								String text = String.format("I 类学分: %s  II 类学分: %s",
										obj.optString("oneCredit"),
										obj.optString("twoCredit"));
								TextView tv = (TextView) mContentLayout
										.findViewById(R.id.TextView02);
								tv.setText(text);

								// keep json into data structures or update UI
								final JSONArray dataArray = obj.optJSONArray("data");
								// An absent or empty array leaves the list empty, but the totals
								// above are still shown.
								if (dataArray == null || dataArray.length() == 0) {
									return;
								} else {
									// currentActivity comes from the base class; the list update
									// is posted to its UI thread so _itemArray and the adapter
									// change together.
									currentActivity.runOnUiThread(new Runnable() {
										public void run() {
											dealRequestMyScore(dataArray);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onFailure(Throwable e) {
						/* 隐藏 loading 窗口 */
						ActivityToolkit.getInstance().hideLoadingDialog();
						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
						e.printStackTrace();
					}
				});
	}

	/**
	 * Copies each entry into a map of four values and appends it to _itemArray without clearing it
	 * first, so a second call adds to the rows already shown.
	 */
	private void dealRequestMyScore(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;
		} else {
			int creditTotal = 0;
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// The opt getters give 0 or an empty string for missing keys, so an incomplete
				// entry still makes a row.
				long trainTime = item.optLong("trainTime");
				String trainName = item.optString("trainName");
				int credit = item.optInt("credit");
				int creditType = item.optInt("creditType");
				Map<String, Object> dic = new HashMap<String, Object>();

				// Stored as Long and Integer boxes; getView casts them back to those exact types,
				// so the two sides have to stay in step.
				dic.put("trainTime", trainTime);
				dic.put("trainName", trainName);
				dic.put("credit", credit);
				dic.put("creditType", creditType);

				creditTotal += credit;
				_itemArray.add(dic);
			}
			// The list refreshes only once, after all rows are added.
			myScoreAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the server's allCredit figure as given, not a sum computed from the rows.
	 */
	private void setCreditTotal(int creditTotal) {
		TextView tv = (TextView) mContentLayout.findViewById(R.id.TextView01);
		tv.setText(String.valueOf(creditTotal));
	}

	class MyScoreAdapter extends BaseAdapter {
		private Context mContext;

		public MyScoreAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The row count always follows _itemArray, so any change to it needs a
			// notifyDataSetChanged call afterwards.
			return _itemArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row view is inflated once and its three text views are kept in the tag, so
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_myscore_item, null);

				ItemViewCache viewCache = new ItemViewCache();

				viewCache.mTextView1 = (TextView) convertView
						.findViewById(R.id.textView4);
				viewCache.mTextView2 = (TextView) convertView
						.findViewById(R.id.TextView02);
				
				viewCache.mTextView3 = (TextView) convertView
						.findViewById(R.id.TextView03);

				convertView.setTag(viewCache);
			}

			ItemViewCache cache = (ItemViewCache) convertView.getTag();
			Map<String, Object> dic = _itemArray.get(position);
			
			// The casts rely on the boxed types put into the map in dealRequestMyScore.
			long trainTime = (Long)dic.get("trainTime");
			int creditType = (Integer)dic.get("creditType");
			String timeStr = UserDataManager.getInstance().convertTime2DateFormat(trainTime);
			cache.mTextView1.setText(timeStr);
			// creditType 1 gives "[I类]"; any other value, including 0 for a missing key, gives
			// "[II类]", e.g. type 2 and name "A" show "[II类]A".
			cache.mTextView2.setText("["+(creditType == 1 ? "I" : "II") + "类]"
			+ dic.get("trainName"));
			// The credit is unboxed and printed as a plain integer.
			cache.mTextView3.setText(String.valueOf(((Integer) dic.get("credit")).intValue()));
			return convertView;
		}

		/**
		 * Holds the three text views of one row, stored as the row view's tag.
		 */
		private class ItemViewCache {
			public TextView mTextView1;
			public TextView mTextView2;
			public TextView mTextView3;
		}
	}
}
