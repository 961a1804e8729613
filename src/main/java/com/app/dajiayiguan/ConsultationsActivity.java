/*
 * Shows consultations in four tabs, each with its own row list, fragment and server type code
 * (`types` maps tab index to type). `requestConsultationsList` posts a page request for the
 * selected tab, and `dealRequestNewTrainsList` merges the reply into that tab's list on the UI
 * thread. A trailing "more" row lets the user load the next page, and the other rows open the
 * details screen. The static `currentTabIndex` is shared by the activity and the adapter. A plus
 * button in the title toggles a one-row submenu that opens the application screen.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ConsultationsActivity extends BaseActivity {

	///////////////////////////////////////////////////////////////////////
	// Data Member
	///////////////////////////////////////////////////////////////////////
	private static final int START_PAGE = 1;
	/**
	 * A reply with at least this many rows counts as a full page, so a "more" row is appended
	 * after it. A shorter reply ends the tab's list.
	 */
	private static final int PAGE_MAX_NUM = 20;

	private Button[] 				topBtns 			= new Button[4];
	/**
	 * One fragment per tab. Each is given the matching `_itemArray` list, so its adapter reads the
	 * same list object the activity fills.
	 */
	private TrainFragment[]			fragments			= new TrainFragment[4];
	private ListView[]				listViews			= new ListView[4];
	/**
	 * Static, so `TrainAdapter` reads it directly. It indexes `topBtns`, `fragments`, `types`,
	 * `bottomLine` and `currentPage`, so it must stay in 0..3.
	 */
	public static int				currentTabIndex = 0;
	/**
	 * Underline strip per tab. `showTab` colours only the selected one and makes the others
	 * transparent.
	 */
	private RelativeLayout[]		bottomLine			= new RelativeLayout[4];
	
	/**
	 * Built once by `initSubMenuView`, added hidden to `mContentLayout`, and toggled by the right
	 * title button.
	 */
	private View					view_subMenu;

	/**
	 * Type code posted for each tab index: tab 0 sends 1, tab 1 sends 0, tab 2 sends 2 and tab 3
	 * sends 3.
	 */
	int[]	types = {1,0,2,3};

	/**
	 * Rows of tab 0. Each map is either a data row with "more" false, or a placeholder holding
	 * only "more" true. These lists are only ever cleared in place, never replaced, because the
	 * fragments' adapters keep references to them.
	 */
	private ArrayList<Map<String, Object>> _itemArray1 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray2 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray3 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray4 = new ArrayList<Map<String, Object>>();

	/**
	 * Last page applied to each tab. The "more" row requests this value plus one.
	 */
	int[]currentPage = {1,1,1,1};

	///////////////////////////////////////////////////////////////////////////
	// System Function
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0,0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout is inflated without a parent and added to `mContentLayout` with match-parent
		// size on both axes.
		View v = inflater.inflate(R.layout.activity_consultations, null, false);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("会诊中心");
		setRightButtonVisible(true);
		this.setRightButtonIcon(R.drawable.icon_plus);
		
		// Tab order follows this array, not the id numbers: tab 0 is `Button04` and tabs 1 to 3
		// are `Button01` to `Button03`.
		topBtns[0] = (Button) findViewById(R.id.Button04);
		topBtns[1] = (Button) findViewById(R.id.Button01);
		topBtns[2] = (Button) findViewById(R.id.Button02);
		topBtns[3] = (Button) findViewById(R.id.Button03);

		fragments[0] = new TrainFragment();
		fragments[1] = new TrainFragment();
		fragments[2] = new TrainFragment();
		fragments[3] = new TrainFragment();

		// Data must be attached before the fragment creates its view, because `onCreateView` wraps
		// whatever `itemData` holds at that moment.
		fragments[0].setData(_itemArray1);
		fragments[1].setData(_itemArray2);
		fragments[2].setData(_itemArray3);
		fragments[3].setData(_itemArray4);

		fragments[0].setActivity(this);
		fragments[1].setActivity(this);
		fragments[2].setActivity(this);
		fragments[3].setActivity(this);

		fragments[0].setIndex(0);
		fragments[1].setIndex(1);
		fragments[2].setIndex(2);
		fragments[3].setIndex(3);
		
		bottomLine[0] = (RelativeLayout)findViewById(R.id.tab_bottom_line1);
		bottomLine[1] = (RelativeLayout)findViewById(R.id.tab_bottom_line2);
		bottomLine[2] = (RelativeLayout)findViewById(R.id.tab_bottom_line3);
		bottomLine[3] = (RelativeLayout)findViewById(R.id.tab_bottom_line4);

		// Needs `topBtns`, `bottomLine` and `fragments` filled first. With the lists still empty,
		// it shows tab 0 and requests its page 1.
		showTab(0);
		initSubMenuView();
	}

	/**
	 * Set by `onPause`, so `onResume` reloads only when returning to the screen, not on the first
	 * resume after `onCreate`.
	 */
	boolean pause = false;

	@Override
	public void onPause() {
		super.onPause();
		pause = true;

	}

	@Override
	public void onResume() {
		super.onResume();
		if( pause ) {
			pause = false;
			// Lists are cleared in place so the adapters' references stay valid. Only the shown
			// tab is reloaded. The other tabs are now empty, so `showTab` will request their page
			// 1 when they are next selected.
			_itemArray1.clear();
			_itemArray2.clear();
			_itemArray3.clear();
			_itemArray4.clear();
			fragments[0].setData(_itemArray1);
			fragments[1].setData(_itemArray2);
			fragments[2].setData(_itemArray3);
			fragments[3].setData(_itemArray4);
			fragments[currentTabIndex].trainAdapter.notifyDataSetChanged();
			requestConsultationsList(START_PAGE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void initSubMenuView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The submenu view is created only on the first call. Later calls reuse it.
		if (view_subMenu == null) {
			view_subMenu = inflater.inflate(R.layout.layout_submenu, null,
					false);
			view_subMenu.setVisibility(View.GONE);
			mContentLayout.addView(view_subMenu);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout linearlayout = (LinearLayout) view_subMenu.findViewById(R.id.linearLayout3);
		TextView btn_all = new TextView(this);

		LinearLayout allRelativeLayout = new LinearLayout(this);
		// Row height is 40 dp converted to pixels, for example 80 px at a density of 2.0.
		LinearLayout.LayoutParams lp_all = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40*dm.density));
		allRelativeLayout.setLayoutParams(lp_all);

		allRelativeLayout.setBackgroundResource(R.drawable.normal_bk_4);
		
		allRelativeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v != null) {
					// The previously pressed row's label, kept as that row's tag, is reset to dark
					// grey before this row becomes `btn_pressed`.
					if (btn_pressed != null)
						((TextView) btn_pressed.getTag())
								.setTextColor(Color.DKGRAY);
					btn_pressed = v;

					onClickSubMenuAllButton();
					closeSubMenu();
				}				
			}
		});

		btn_all.setText("发起申请");
		btn_all.setTextColor(0xff3cc8fc);

		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp0.setMargins(20,5,5,5);
		btn_all.setLayoutParams(lp0);

		btn_all.setTextColor(Color.DKGRAY);
		
		btn_all.setGravity(Gravity.CENTER_VERTICAL);
		allRelativeLayout.setGravity(Gravity.CENTER_VERTICAL );
		allRelativeLayout.addView(btn_all);
		
		linearlayout.addView(allRelativeLayout);
		// the row's tag is its label, recoloured when another row is pressed
		allRelativeLayout.setTag(btn_all);
		
	}	
	
	@Override
	public void onClickSubMenuAllButton() {
		// Hides the submenu and opens `ConsultationReplyActivity`. The click listener then also
		// calls `closeSubMenu`.
		view_subMenu.setVisibility(View.GONE);// close submenu
		Intent intent = new Intent(this, ConsultationReplyActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRightButtonClicked() {
		// Toggles between VISIBLE and GONE. An INVISIBLE submenu is left unchanged.
		if(view_subMenu.getVisibility() == View.VISIBLE) {
			view_subMenu.setVisibility(View.GONE);
		} else if (view_subMenu.getVisibility() == View.GONE) {
			view_subMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the page number and the current tab's type code as strings, with the session id
	 * appended to the path as `;jsessionid=`. The loading dialog is hidden in both callbacks. A
	 * failed request only shows a network toast and leaves the lists as they were.
	 */
	public void requestConsultationsList(final int page) {
		ActivityToolkit.getInstance().logDebug("current page: "+page);
		RequestParams params = new RequestParams();
		params.put("page_number", page+"");
		params.put("type",types[currentTabIndex]+"");
		// the answer goes to the tab that asked, whichever tab is shown when it arrives
		final int tabIndex = currentTabIndex;
		ActivityToolkit.getInstance().showLoadingDialog();
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "consultation/get_consultation_list;jsessionid="+jsessionid,  params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(content);
					// A missing or false "success" drops the reply without touching any list. A
					// JSON parse error is printed and likewise ignored.
					final boolean success = obj.optBoolean("success");
					if( success ) {
						// `optJSONArray` yields null when "data" is absent or not an array.
						// `dealRequestNewTrainsList` then only records the page number.
						final JSONArray dataArray = obj.optJSONArray("data");
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dealRequestNewTrainsList(page,dataArray,tabIndex);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			}

		});
	}

	/**
	 * Records the page before the null check, so `currentPage` advances even when the reply
	 * carries no array.
	 */
	public void dealRequestNewTrainsList(int curPage,JSONArray dataArray,int tabIndex) {
		currentPage[tabIndex] = curPage;
		if( dataArray != null ) {
			// For later pages the last row is the "more" placeholder left by the previous page, so
			// it is dropped before the new rows are appended and re-added after them if another
			// page may follow. Page 1 replaces the tab's rows, so a second page-1 request sent
			// while the first was pending does not add them twice.
			if( curPage != START_PAGE ) {
				// Rows go into the list of the tab that sent the request.
				if (tabIndex == 0){
					if(_itemArray1.size()>0) _itemArray1.remove(_itemArray1.size()-1);}
				else if (tabIndex == 1){
					if(_itemArray2.size()>0) _itemArray2.remove(_itemArray2.size()-1);}
				else if (tabIndex == 2){
					if(_itemArray3.size()>0) _itemArray3.remove(_itemArray3.size()-1);}
				else if (tabIndex == 3){
					if(_itemArray4.size()>0) _itemArray4.remove(_itemArray4.size()-1);}
			}
			else if (tabIndex == 0) _itemArray1.clear();
			else if (tabIndex == 1) _itemArray2.clear();
			else if (tabIndex == 2) _itemArray3.clear();
			else if (tabIndex == 3) _itemArray4.clear();
			// Each element becomes one row map. An array shorter than the page size still replaces
			// the placeholder with its rows, so a tab ends cleanly after its last partial page.
			for(int i=0; i<dataArray.length(); ++i) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				
				String cNo = dataObject.optString("cNo");
				String title = dataObject.optString("cTitle");
				String content = dataObject.optString("cContent");
				String createName = dataObject.optString("createName");
				String cIcon = dataObject.optString("cIcon");
				int cType = dataObject.optInt("cType");
				JSONArray hrefsAry = dataObject.optJSONArray("hrefs");
				long time = dataObject.optLong("updateTime");
				int createId = dataObject.optInt("createId");
				int expertNum = dataObject.optInt("expertNum");
				int originNum = dataObject.optInt("originNum");
				int doctorNum = dataObject.optInt("doctorNum");
				int isAttention = dataObject.optInt("isAttention");
				// Two renderings of the same `updateTime`: "time" is shown in the list, and
				// "createTime" is passed on to the details screen.
				String timeStr = UserDataManager.getInstance().convertTime2DateFormat(time);
				String createTime = UserDataManager.getInstance().convertTime2DateFormat2(time);

				Map<String, Object>	dic = new HashMap<String, Object>();
				
				dic.put("more", false);
				dic.put("title", title);
				dic.put("content", content);
				dic.put("createId", createId);
				dic.put("createName", createName);
				dic.put("time", timeStr);
				dic.put("createTime", createTime);
				// Replies are experts plus origins, for example 3 + 2 shown as "回复:5". Comments
				// are the doctor count. The three raw counts are also kept for the details screen.
				dic.put("replyNum", (expertNum+originNum));
				dic.put("commentNum", doctorNum);
				dic.put("cNo", cNo);
				dic.put("hrefs", hrefsAry);
				dic.put("cIcon",cIcon);
				dic.put("cType",cType);
				dic.put("isAttention",isAttention);
				dic.put("expertNum", expertNum);
				dic.put("originNum", originNum);
				dic.put("doctorNum", doctorNum);
				
				if(tabIndex == 0)_itemArray1.add(dic);
				else if(tabIndex == 1)_itemArray2.add(dic);
				else if(tabIndex == 2)_itemArray3.add(dic);
				else if(tabIndex == 3)_itemArray4.add(dic);
			}
			// Example: 20 rows add a placeholder and 19 rows do not. If a page of exactly 20 is
			// followed by an empty reply, the placeholder is removed and nothing is re-added, so
			// the list ends there.
			if( dataArray.length() >= PAGE_MAX_NUM ) {
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				if(tabIndex == 0)_itemArray1.add(dic);
				else if(tabIndex == 1)_itemArray2.add(dic);
				else if(tabIndex == 2)_itemArray3.add(dic);
				else if(tabIndex == 3)_itemArray4.add(dic);
			}
			// Re-points the fragment's `itemData`. The adapter keeps the list it was built with,
			// which is the same object, so the notify below is enough to show the rows.
			if(tabIndex == 0)fragments[tabIndex].setData(_itemArray1);
			else if(tabIndex == 1)fragments[tabIndex].setData(_itemArray2);
			else if(tabIndex == 2)fragments[tabIndex].setData(_itemArray3);
			else if(tabIndex == 3)fragments[tabIndex].setData(_itemArray4);
			// The adapter is null until that tab's fragment has created its view.
			if( fragments[tabIndex].trainAdapter != null )
				fragments[tabIndex].trainAdapter.notifyDataSetChanged();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Static Class - TrainFragment
	///////////////////////////////////////////////////////////////////////////
	public static class TrainFragment extends Fragment {

		/**
		 * Holds one tab's rows and host activity, and builds the `ListView` and adapter in
		 * `onCreateView`. The adapter reads the static `currentTabIndex`, not `tabIndex`.
		 */
		private ListView	listView;
		private int			tabIndex;
		ArrayList<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
		TrainAdapter		trainAdapter;
		Activity			activity;

		public void setData(ArrayList<Map<String, Object>> data) {
			itemData = data;
		}

		public void setActivity(Activity act) {
			activity = act;
		}

		public void setIndex(int index) {
			tabIndex = index;
		}

		public ListView getListView() {
			return listView;
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_listview, container, false);

			listView = (ListView)view.findViewById(R.id.listview);
			// A fresh adapter is built every time the view is recreated, for example after
			// `showTab` replaces fragments. It wraps the current `itemData`.
			trainAdapter = new TrainAdapter(inflater.getContext(), itemData);
			listView.setAdapter(trainAdapter);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setBackgroundColor(0xfff7f7f7);

			return view;
		}

		/**
		 * Renders two kinds of row: consultation rows and the load-more placeholder. The choice
		 * depends on each map's "more" flag.
		 */
		class TrainAdapter extends BaseAdapter {
			Context		mContext;
			ArrayList<Map<String, Object>> itemArray;

			public TrainAdapter(Context context,
					ArrayList<Map<String, Object>> itemData) {
				super();
				mContext = context;
				itemArray = itemData;
			}

			@Override
			public int getCount() {
				return itemArray.size();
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
				final Map<String, Object> dic = itemArray.get(position);

				// Every row map carries "more", so this unboxing never sees null for rows built by
				// the activity.
				boolean more = (Boolean) dic.get("more");

				// A recycled view is reused only if its cache matches this row's kind. The
				// placeholder layout has none of the text views, so a mismatched view is dropped
				// and a new one inflated.
				if(convertView != null){
					ItemViewCache cache = (ItemViewCache) convertView.getTag();
					if(cache.more != more){
						convertView = null;
					}
				}

				if( convertView == null ) {
					
					final ItemViewCache viewCache = new ItemViewCache();
					
					if( more ) {
						// Placeholder views cache nothing except the "more" flag.
						convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
					} else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_consultation, null);
						
						viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
						viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
						viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
						viewCache.mTextView4 = (TextView) convertView.findViewById(R.id.TextView01);
						viewCache.mTextView5 = (TextView) convertView.findViewById(R.id.TextView02);
						viewCache.mImageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
						viewCache.mTextView6 = (TextView) convertView.findViewById(R.id.textView5);
					}
					
					viewCache.more = more;
					convertView.setTag(viewCache);
				}

				// Listeners are set on every bind because recycled views may carry a listener for
				// another row.
				if( more) {
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ConsultationsActivity activity = (ConsultationsActivity)TrainFragment.this.activity;
							// Asks for the next page of the tab now shown. For example, after page
							// 2 was applied, this requests page 3.
							activity.requestConsultationsList(activity.currentPage[currentTabIndex]+1);
						}
					});
				} else {
					
					ItemViewCache cache = (ItemViewCache) convertView.getTag();
					
					final String title = (String) dic.get("title");
					final String content = (String) dic.get("content");
					final String createName = (String) dic.get("createName");

					cache.mTextView1.setText(title);
					cache.mTextView2.setText(content);
					cache.mTextView3.setText((String) dic.get("time"));
					cache.mTextView4.setText("回复:"+dic.get("replyNum"));
					cache.mTextView5.setText("评论:"+dic.get("commentNum"));
					cache.mTextView6.setText(createName);
					
					// Tab 0 shows no reply count.
					if (currentTabIndex == 0)	cache.mTextView4.setText("");
					
					JSONArray hrefs = (JSONArray) dic.get("hrefs");
					// The image view is shown only when the consultation has at least one entry in
					// "hrefs".
					if( hrefs.length() > 0 ) {
						cache.mImageView1.setVisibility(View.VISIBLE);
					} else {
						cache.mImageView1.setVisibility(View.GONE);
					}

					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Reads from the row map captured at bind time. The hrefs array is
							// passed to `ConsultationDetailsActivity` as a JSON string, and the
							// counts are unboxed from `Integer`.
							String cNo = (String) dic.get("cNo");
							JSONArray hrefs = (JSONArray) dic.get("hrefs");
							int isAttention = (Integer)dic.get("isAttention");
							int cType = (Integer)dic.get("cType");
							int createId = (Integer)dic.get("createId");
							String createTime = (String)dic.get("createTime");
							
							Intent intent = new Intent(mContext,ConsultationDetailsActivity.class);
							intent.putExtra("cNo", cNo);
							intent.putExtra("hrefs", hrefs.toString());
							intent.putExtra("cType", cType);
							intent.putExtra("createId",createId);
							intent.putExtra("title", title);
							intent.putExtra("content", content);
							intent.putExtra("createTime", createTime);
							intent.putExtra("createName",createName);
							intent.putExtra("isAttention",isAttention);
							intent.putExtra("expertNum", (Integer) dic.get("expertNum"));
							intent.putExtra("originNum", (Integer) dic.get("originNum"));
							intent.putExtra("doctorNum",(Integer) dic.get("doctorNum"));
							startActivity(intent);
						}
					});
				}

				return convertView;
			}

			/**
			 * View holder stored as the row view's tag. `more` records which layout the cached
			 * view was inflated from.
			 */
			private class ItemViewCache {
                public TextView mTextView1;
                public TextView mTextView2;
                public TextView mTextView3;
                public TextView mTextView4;
                public TextView mTextView5;
                public ImageView mImageView1;
                public TextView mTextView6;
                
                boolean more;
			}
		}//end class TrainAdapter
		
	}




	/**
	 * Sets the static `currentTabIndex` before the request, because `requestConsultationsList`
	 * reads it for the type code and target tab. Page 1 is fetched only when the tab's list is
	 * empty, so switching back to a loaded tab keeps its pages.
	 */
	public void showTab(int index) {
		for( int i=0; i<topBtns.length; ++i ) {
			topBtns[i].setTextColor(0xff444444);
			bottomLine[i].setBackgroundColor(0x00000000);
		}
		topBtns[index].setTextColor(0xff3cc8fc);
		currentTabIndex = index;
		bottomLine[index].setBackgroundColor(0xff1d82e2);
		
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragments_parent, fragments[currentTabIndex]);
		transaction.commit();

		boolean needRequest = true;
		if (currentTabIndex == 0) {
			if(_itemArray1.size()>0) needRequest = false;
		} else if (currentTabIndex == 1) {
			if(_itemArray2.size()>0) needRequest = false;
		} else if (currentTabIndex == 2) {
			if(_itemArray3.size()>0) needRequest = false;
		} else if (currentTabIndex == 3) {
			if(_itemArray4.size()>0) needRequest = false;
		}
		if( needRequest ) {
			requestConsultationsList(START_PAGE);
		}
	}
	
	
	/**
	 * Finds the tab by matching the clicked view's id against `topBtns`. Unknown ids leave the
	 * index at -1 and change nothing.
	 */
	public void onTopBtnClicked(View v) {
		int currentIndex = -1;
		for( int i=0; i<topBtns.length; ++i ) {
			if( v.getId() == topBtns[i].getId() ) {
				currentIndex = i;
				break;
			}
		}
		if( currentIndex != -1 ) {
			showTab(currentIndex);
		}
	}
	
}
