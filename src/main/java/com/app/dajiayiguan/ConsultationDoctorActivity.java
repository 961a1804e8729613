/*
 * Shows a paged list of consultation doctors fetched from the server, filtered by an optional
 * train number from the launching intent and by a department picked in the sub-menu. onCreate adds
 * a ListView to the base layout and requests page 1. requestDoctorList posts the filters and page
 * number; on success, dealRequestDoctorList appends rows to _itemArray, which the inner adapter
 * renders. When a page comes back full, a trailing "more" row is added; tapping it requests the
 * next page, and that row is dropped before the new rows are appended. Tapping a doctor row opens
 * its fileHref in WebviewActivity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultationDoctorActivity extends BaseActivity {
	private static final int START_PAGE = 1;
	private static final int PAGE_MAX_NUM = 20;
	
	/**
	 * Row store read by the adapter. Each doctor map carries a Boolean "more" of false, while a
	 * map holding only "more" = true marks that another page may exist.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	SurveyAdapter surveyAdapter = null;
	/**
	 * -1 means no department filter, so requestDoctorList then sends no departmentId.
	 */
	protected int curDepartmentId = -1;
	protected String curTrainNo = null;
	/**
	 * Page of the last handled response; the "more" row requests currentPage + 1.
	 */
	private int currentPage = START_PAGE;		// 当前页码

   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		this.surveyAdapter = new SurveyAdapter(this);
		ListView lv = new ListView(this);
		mContentLayout.addView(lv, params);
		lv.setAdapter(this.surveyAdapter);
		lv.setBackgroundColor(0xFFf7f7f7);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setBackgroundColor(0xFFf7f7f7);
		
		// The optional "trainNo" extra is cast to String, so a non-String value there would throw
		// ClassCastException.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Object trainNoObj = bundle.get("trainNo");
			if (trainNoObj != null) {
				this.curTrainNo = (String) trainNoObj;
			}
		}
		mTitleView.setText("会诊医生");
		initSubMenuView();

		requestDoctorList(START_PAGE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onRightButtonClicked() {
		// Toggles the sub-menu; an INVISIBLE state is neither VISIBLE nor GONE and is left
		// unchanged.
		if (view_subMenu != null) {
			if (view_subMenu.getVisibility() == View.VISIBLE) {
				closeSubMenu();
			} else if (view_subMenu.getVisibility() == View.GONE) {
				view_subMenu.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onClickSubMenuAllButton() {
		// Both filters and the rows are cleared before page 1 is requested, so old results are not
		// shown under the new filter.
		this.curTrainNo = null;
		this.curDepartmentId = -1;
		this._itemArray.clear();
		this.surveyAdapter.notifyDataSetChanged();
		requestDoctorList(START_PAGE);
	}

	@Override
	protected void onClickSubMenuOfficeButton(int officeId) {
		// The train number filter is dropped on any office choice, but the list only reloads when
		// the office differs from the current one.
		this.curTrainNo = null;
		if (officeId != this.curDepartmentId) {
			this.curDepartmentId = officeId;
			this._itemArray.clear();
			this.surveyAdapter.notifyDataSetChanged();
			requestDoctorList(START_PAGE);
		}
	}
	
	private void requestDoctorList(final int page) {
		// Page 0 clears the list before the request.
		if (page == 0) {		// 刷新，删除列表数据，重新获取
			this._itemArray.clear();
		}
			
		RequestParams params = new RequestParams();
		// Filters are only sent when set: a null or empty train number adds no train_no.
		if (this.curTrainNo != null && this.curTrainNo.length() > 0) {
			params.put("train_no", "" + this.curTrainNo);
		}
		if (this.curDepartmentId != -1) {
			params.put("departmentId", "" + this.curDepartmentId);
		}
		params.put("page_number", "" + page);		// 第几页
		
		ActivityToolkit.getInstance().showLoadingDialog();

		String jsessionid = UserDataManager.getInstance().getSessionID();
		String url = "expert/get_expert_list;jsessionid=";
		PBHttpHelper.post(UserDataManager.API_PATH + url + jsessionid, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();

						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							// If success is false, or the body is not JSON, the dialog is hidden
							// but the list stays unchanged and no message is shown.
							if (success) {
								final JSONArray dataArray = obj
										.optJSONArray("data");
								// The rows are applied on the UI thread because the adapter's data
								// and notifyDataSetChanged belong to the list view's thread.
								currentActivity.runOnUiThread(new Runnable() {
									public void run() {
										dealRequestDoctorList(page, dataArray);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						ActivityToolkit.getInstance().hideLoadingDialog();

						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
					}
				});
	}
	
	private void dealRequestDoctorList(int curPage, JSONArray dataArray) {
		this.currentPage = curPage;
		if (dataArray != null) {
			ActivityToolkit.getInstance().logDebug("dataarray.size: " + dataArray.length());
			// On later pages the last entry is removed, which is the "more" placeholder left by
			// the previous full page. Example: page 1 returns 20 rows, giving 21 entries; page 2
			// returns 5, the placeholder drops, leaving 25 entries and no new placeholder.
			if (curPage != START_PAGE && this._itemArray.size() > 0) {
				this._itemArray.remove(this._itemArray.size() - 1);
			}
			for(int i=0; i<dataArray.length(); i++) {
				// optJSONObject returns null for a non-object element, and the next line would
				// then throw.
				JSONObject dataObject = dataArray.optJSONObject(i);
				String realname = dataObject.optString("realname");
				String logoHref = dataObject.optString("logoHref");
				String fileHref = dataObject.optString("fileHref");
				String bak = dataObject.optString("bak");
				String hospital = dataObject.optString("hospital");
				String titleStr = dataObject.optString("titleStr");
				String departmentStr = dataObject.optString("departmentStr");
				
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("realname", realname);
				dic.put("logoHref", logoHref);
				dic.put("fileHref", fileHref);
				dic.put("bak", bak);
				dic.put("more", false);
				dic.put("hospital", hospital);
				dic.put("titleStr", titleStr);
				dic.put("departmentStr", departmentStr);
				this._itemArray.add(dic);
			}
			// A page with at least PAGE_MAX_NUM (20) rows is taken to mean more may follow. A last
			// page of exactly 20 still shows the "more" row, and an empty next page then just
			// removes it.
			if (dataArray.length() >= PAGE_MAX_NUM) {		// 显示正在加载
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				this._itemArray.add(dic);
			}
			this.surveyAdapter.notifyDataSetChanged();
		}
	}
	
	private class SurveyAdapter extends BaseAdapter {
		private Context mContext;

	    public SurveyAdapter(Context context) {
	        this.mContext = context;
	    }

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Map<String, Object> dic = _itemArray.get(position);
			// Every entry must hold a "more" Boolean, or this unboxing throws.
			boolean more = (Boolean)dic.get("more");
			if (convertView != null) {
				ItemViewCache cache = (ItemViewCache)convertView.getTag();
				// A recycled view of the other kind, placeholder versus doctor row, is discarded
				// so the right layout gets inflated.
				if (cache.more != more) {
					convertView = null;
				}
			}
			if (convertView == null) {
				ItemViewCache viewCache = new ItemViewCache();
				
				if (more) {
					convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_more, null);
					
				} else {
					convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_consultation_doctor, null);
					
					viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView1);
					viewCache.mTextView2 = (TextView)convertView.findViewById(R.id.textView2);
					viewCache.mImageView1 = (ImageView)convertView.findViewById(R.id.imageView1);
				}
				viewCache.more = more;
				convertView.setTag(viewCache);
			}
			if (more) {
				// Each tap on the placeholder issues a new request for the page after currentPage.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestDoctorList(currentPage + 1);
					}
		    	});
			} else {
				ItemViewCache cache = (ItemViewCache)convertView.getTag();
				cache.mTextView1.setText((String)dic.get("realname"));
				// Hospital, department and title are joined with no separator.
				cache.mTextView2.setText((String)dic.get("hospital")+dic.get("departmentStr")+dic.get("titleStr"));
				// The logo is loaded at 200 by 200, and its callback refreshes the whole list when
				// it finishes.
				setDownloadPic((String)dic.get("logoHref"), cache.mImageView1, 200, 200, new Runnable() {
		            public void run() {
		            	surveyAdapter.notifyDataSetChanged();
		            }
		        });
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// canClick from the base activity gates the tap before the doctor's page
						// is opened.
						if (canClick()) {
							String doctorHref = (String) dic.get("fileHref");
							Intent intent = new Intent(SurveyAdapter.this.mContext, WebviewActivity.class);
							intent.putExtra("title", "会诊医生");
							intent.putExtra("url", doctorHref);
							intent.putExtra("share", "1");
							startActivity(intent);
						}
					}
				});
			}

			return convertView;
		}
		
		/**
		 * Holder kept as each row view's tag. "more" records which layout the view was inflated
		 * from, and only doctor rows fill the view fields.
		 */
		private class ItemViewCache {
			public TextView mTextView1;
			public TextView mTextView2;
			public TextView mTextView3;
			public TextView mTextView4;
			public TextView mTextView5;
			public ImageView mImageView1;
			public boolean more;
		}
	}
}
