/*
 * Shows three tabs of course material, each backed by its own list of row maps that a
 * DatumFragment and DatumAdapter render. showTab selects a tab and requests page 1 only when that
 * tab's list is empty. requestDatumList posts the filters, page and tab type, and
 * dealRequestDatumList turns the JSON into rows, adding a trailing "more" row after a full page.
 * Tapping that row loads the next page; tapping a file row opens a local copy, starts
 * DownloadActivity or plays a video in WebviewActivity, confirming first without Wi-Fi. Submenu
 * choices reset filters, clear all lists and reload.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.dajiayiguan.ActivityToolkit.FileType;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatumActivity extends BaseActivity {

	private static final int START_PAGE = 1;
	private static final int PAGE_MAX_NUM=20;
	/**
	 * Static, so every instance of this activity shares it; keyed by file name, which is the last
	 * URL segment. Rows built in dealRequestDatumList copy the matching loader's percent, and
	 * setDownLoadStatus reuses a loader found here rather than starting a second one for the same
	 * name.
	 */
	static HashMap<String, PBAsyncFileLoader> fileDownloadingMap=new HashMap<String, PBAsyncFileLoader>();
	private Button[] topBtns=new Button[3];
	private DatumFragment[] fragments=new DatumFragment[3];
	private ListView[] listViews=new ListView[3];
	private RelativeLayout[] bottomLine=new RelativeLayout[3];
	/**
	 * Row lists for data types 1, 2 and 3. Each fragment holds a reference to one of them, so
	 * clearing or appending here changes what its adapter shows once notified.
	 */
	private ArrayList<HashMap<String, Object>> _itemArray1 =new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> _itemArray2 =new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> _itemArray3 =new ArrayList<HashMap<String,Object>>();
	/**
	 * Filters sent with each list request: -1 and null mean no department or train filter.
	 * curTrainNo comes from the launching intent's trainNo extra.
	 */
	protected int curDepartmentId=-1;
	protected String curTrainNo=null;
	/**
	 * Last page loaded per tab, indexed by currentTabIndex; the "more" row requests the stored
	 * value plus one.
	 */
	int[] currentPage={START_PAGE,START_PAGE,START_PAGE};
	/**
	 * Data tab (0 to 2), which is not the same as the top button position; see showTab.
	 */
	int currentTabIndex=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = LayoutInflater.from(this).inflate(R.layout.activity_datum, null, false);
		mContentLayout.addView(v, params);

		mTitleView.setText("在线教育");
		// Button order here does not follow the ids; showTab maps these positions to data tabs.
		topBtns[0]=(Button) findViewById(R.id.Button02);
		topBtns[1]=(Button) findViewById(R.id.Button03);
		topBtns[2]=(Button) findViewById(R.id.Button01);
		
		fragments[0]=new DatumFragment();
		fragments[1]=new DatumFragment();
		fragments[2]=new DatumFragment();
		// Each fragment gets the list object itself, so later clear() calls in this activity need
		// only a notifyDataSetChanged to show up.
		fragments[0].setData(this._itemArray1);
		fragments[1].setData(this._itemArray2);
		fragments[2].setData(this._itemArray3);
		fragments[0].setActivity(this);
		fragments[1].setActivity(this);
		fragments[2].setActivity(this);
		fragments[0].setIndex(0);
		fragments[1].setIndex(1);
		fragments[2].setIndex(2);
		
		this.bottomLine[0]=(RelativeLayout) this.findViewById(R.id.tab_bottom_line1);
		this.bottomLine[1]=(RelativeLayout) this.findViewById(R.id.tab_bottom_line2);
		this.bottomLine[2]=(RelativeLayout) this.findViewById(R.id.tab_bottom_line3);
		
		Bundle bundle=getIntent().getExtras();
        if(bundle!=null)
        {
        	this.curTrainNo=(String) bundle.get("trainNo");
        }
		
		// Must run after the fragments, buttons and curTrainNo are set, because it replaces the
		// fragment container and requests page 1 of tab 0 with the current filters.
		showTab(0);
		
		initSubMenuView();
	}
	
	
	@Override
	public void onRightButtonClicked() {
		// Toggles the submenu between visible and gone; any other visibility state is left
		// unchanged.
		if(view_subMenu!=null)
		{
			if(view_subMenu.getVisibility()==View.VISIBLE)
			{
				this.closeSubMenu();
			}
			else if (view_subMenu.getVisibility()==View.GONE)
			{
				view_subMenu.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onClickSubMenuAllButton() {
		// Drops both filters and empties every tab, then reloads only the current tab; the other
		// tabs are now empty, so showTab fetches them when they are selected.
		curTrainNo=null;
		curDepartmentId=-1;
		_itemArray1.clear();
		_itemArray2.clear();
		_itemArray3.clear();
		// An adapter exists only after its fragment's view was created, hence the null check.
		for (int i = 0; i < fragments.length; i++) {
			if(fragments[i].adapter!=null)
			{
				fragments[i].adapter.notifyDataSetChanged();
			}
		}
		requestDatumList(START_PAGE);
	}



	@Override
	protected void onClickSubMenuOfficeButton(int officeId) {
		// The train filter is cleared even when the same department is picked again, but the lists
		// are reset and reloaded only when the department actually changes.
		curTrainNo=null;
		if(officeId!=curDepartmentId)
		{
			curDepartmentId=officeId;
			_itemArray1.clear();
			_itemArray2.clear();
			_itemArray3.clear();
			for (int i = 0; i < fragments.length; i++) {
				if(fragments[i].adapter!=null)
				{
					fragments[i].adapter.notifyDataSetChanged();
				}
			}
			requestDatumList(START_PAGE);
		}
	}
	
	/**
	 * Builds form parameters from the filters, page and tab (type is currentTabIndex + 1, so tab 2
	 * asks for type 3) and posts them with the session id appended to the path as ;jsessionid=.
	 * The loading dialog shown here is hidden on failure, on an unsuccessful response, and after
	 * the success handler finishes.
	 */
	final void requestDatumList(final int page) {
		ActivityToolkit.getInstance().logDebug("current page: " + page);
		RequestParams params = new RequestParams();
		// An empty train number is treated like null and not sent.
		if(this.curTrainNo!=null&&this.curTrainNo.length()>0)
		{
			params.put("train_no", this.curTrainNo);
		}
		if(this.curDepartmentId!=-1)
		{
			params.put("departmentId", ""+curDepartmentId);
		}
		params.put("page_number", "" + page);
		params.put("type", "" + (this.currentTabIndex+1));
		ActivityToolkit.getInstance().showLoadingDialog();
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "datum/get_datum_list;jsessionid=" + jsessionid, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final String data) {
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							// A response whose success flag is false or missing leaves the lists
							// untouched.
							if (!success) {
								ActivityToolkit.getInstance().hideLoadingDialog();
								return;
							}
							final JSONArray dataArray = obj.optJSONArray("data");

							// Row maps and adapters are changed on the UI thread; page and
							// dataArray are final so the runnable can capture them.
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dealRequestDatumList(page, dataArray);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached both after the update is posted and after a parse error.
						ActivityToolkit.getInstance().hideLoadingDialog();
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						ActivityToolkit.getInstance().hideLoadingDialog();
						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
					}
				});
	}

	/**
	 * Appends one page of results. Page 1 rows are added without clearing, so callers empty the
	 * list first, and showTab requests page 1 only for an empty list. Each row goes into the list
	 * matching its own type field, while the "more" row always goes to the current tab's list.
	 * Example: page 1 of tab 0 returns 20 items, giving 20 rows plus a "more" row; tapping it
	 * loads page 2, which removes that row, appends, say, 7 items and adds no new "more" row,
	 * leaving 27.
	 */
	private void dealRequestDatumList(final int curPage, final JSONArray dataArray) {
		// Recorded before the null check, so a response with no data array still moves the tab's
		// page counter.
		currentPage[currentTabIndex]=curPage;
		if(dataArray!=null)
		{
			if(curPage!=START_PAGE)
			{
				// drop the trailing "more" placeholder before appending the next page
				if(currentTabIndex==0)
				{
					if(_itemArray1.size()>0)
					{
						_itemArray1.remove(_itemArray1.size() - 1);
					}
				}
				else if(currentTabIndex==1)
				{
					if(_itemArray2.size()>0)
					{
						_itemArray2.remove(_itemArray2.size() - 1);
					}					
				}
				else if(currentTabIndex==2)
				{
					if(_itemArray3.size()>0)
					{
						_itemArray3.remove(_itemArray3.size() - 1);
					}
				}
			}
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				String title = dataObject.optString("datumName");
				String content = dataObject.optString("datumInfo");
				long time = dataObject.optLong("createTime");
				int type=dataObject.optInt("type");
				int fileType=dataObject.optInt("fileType");
				String datunHref=dataObject.optString("datunHref");
				String loadTimes=dataObject.optString("loadTimes");
				// The file name is the text after the last slash, e.g. ".../docs/a.pdf" gives
				// "a.pdf"; with no slash lastIndexOf returns -1 and the whole string is used. This
				// name keys fileDownloadingMap and the local download path.
				String fileName=datunHref.substring(datunHref.lastIndexOf("/")+1);
				String timeStr = UserDataManager.getInstance().convertTime2DateFormat(time);
				
				HashMap<String, Object> dic=new HashMap<String, Object>();
				dic.put("title", title);
				dic.put("content", content);
				dic.put("time", timeStr);
				dic.put("url", datunHref);
				dic.put("fileName", fileName);
				dic.put("fileType", fileType);
				dic.put("loadTimes", loadTimes);
				// Each real row starts at state 0 and 0 percent, unless a loader for the same file
				// name is already in fileDownloadingMap, whose percent is copied.
				dic.put("downloadState", 0);
				dic.put("downloadPercent",0);
				if(DatumActivity.fileDownloadingMap.containsKey(fileName))
				{
					dic.put("downloadPercent",DatumActivity.fileDownloadingMap.get(fileName).percent);		
				}
				// The "more" flag tells DatumAdapter which layout to use; every row map needs it
				// because getView casts it to Boolean.
				dic.put("more", false);
				if(type==1)
				{
					_itemArray1.add(dic);
				}
				else if(type==2)
				{
					_itemArray2.add(dic);
				}
				else if(type==3)
				{
					_itemArray3.add(dic);
				}
			}
			
			// A page with 20 or more items gets a "more" row; a shorter page ends paging for this
			// tab.
			if(dataArray.length()>=PAGE_MAX_NUM)
			{
				// Placeholder row carrying empty values for the same keys as a real row.
				HashMap<String, Object> dic=new HashMap<String, Object>();
				dic.put("more", true);
				dic.put("title", "");
				dic.put("content", "");
				dic.put("time", "");
				dic.put("url", "");
				dic.put("fileName", "");
				dic.put("fileType", 0);
				dic.put("downloadState", 0);
				dic.put("downloadPercent", 0);
				
				if(currentTabIndex==0)
				{
					_itemArray1.add(dic);
				}
				else if(currentTabIndex==1)
				{
					_itemArray2.add(dic);
				}
				else if(currentTabIndex==2)
				{
					_itemArray3.add(dic);
				}
			}
			
			// Re-assigns the same list object the fragment already holds; notifyDataSetChanged
			// then redraws the rows.
			if(currentTabIndex==0)
			{
				fragments[currentTabIndex].setData(this._itemArray1);
			}
			else if(currentTabIndex==1)
			{
				fragments[currentTabIndex].setData(this._itemArray2);
			}
			else if(currentTabIndex==2)
			{
				fragments[currentTabIndex].setData(this._itemArray3);
			}
			if(fragments[currentTabIndex].adapter!=null){
				fragments[currentTabIndex].adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Takes a button position (0 to 2). All buttons are greyed and underlines cleared before the
	 * chosen one is highlighted, then the matching fragment replaces the container content and
	 * page 1 is requested if its list is empty. Switching back to a loaded tab keeps its rows and
	 * page counter.
	 */
	public void showTab(int index) {
		for (int i = 0; i < topBtns.length; i++) {
			topBtns[i].setTextColor(Color.DKGRAY);
			this.bottomLine[i].setBackgroundColor(Color.TRANSPARENT);
		}
		topBtns[index].setTextColor(0xFF3CC8FC);
		// maps the button position to the data tab index
		int[] idxs={0,2,1};
		// Example: button position 1 (R.id.Button03) selects data tab 2, so fragment 2 and
		// _itemArray3 are shown and requests use type 3.
		this.currentTabIndex=idxs[index];
		// The underline follows the button position, not the data tab.
		this.bottomLine[index].setBackgroundColor(0xFF1D82E2);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragments_parent, fragments[this.currentTabIndex]);
		transaction.commit();
		if(fragments[currentTabIndex].adapter!=null){
			fragments[currentTabIndex].adapter.notifyDataSetChanged();
		}
		
		boolean needRequest=true;
		if(currentTabIndex==0)
		{
			if(_itemArray1.size()>0)
			{
				needRequest=false;
			}
		}
		else if(currentTabIndex==1)
		{
			if(_itemArray2.size()>0)
			{
				needRequest=false;
			}					
		}
		else if(currentTabIndex==2)
		{
			if(_itemArray3.size()>0)
			{
				needRequest=false;
			}
		}
		if(needRequest){
			this.requestDatumList(START_PAGE);
		}
	}
	
	public void onTopBtnClicked(View v) {
		// A false result from canClick ignores the tap.
		if(!canClick())
		{
			return;
		}
		// Finds the tapped button's position by id; a view matching no button leaves -1 and
		// nothing happens.
		int currentIndex=-1;
		for (int i = 0; i < topBtns.length; i++) {
			if(v.getId()==topBtns[i].getId())
			{
				currentIndex=i;
				break;
			}
		}
		if(currentIndex!=-1)
		{
			showTab(currentIndex);
		}
	}
	
	/**
	 * Hosts one tab's list. setData and setActivity must be called before the fragment's view is
	 * created, since onCreateView builds the adapter from itemData and the row clicks cast
	 * activity to DatumActivity.
	 */
	public static class DatumFragment extends Fragment {
		
		DatumAdapter adapter;
		ArrayList<HashMap<String, Object>> itemData;
		private ListView listView;
		private int tabIndex;
		
		Activity activity;
		
		public void setActivity(Activity act)
		{
			this.activity=act;
		}
		
		public void setData(ArrayList<HashMap<String, Object>> data)
		{
			this.itemData=data;
		}
		
		public void setIndex(int index)
		{
			this.tabIndex=index;
		}
		
		public ListView getListView()
		{
			return this.listView;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_listview, container, false);
			// The adapter is built once and kept when tab swaps recreate the view, so it keeps
			// pointing to the same row list.
			if(adapter==null)
				adapter = new DatumAdapter(inflater.getContext(),this.itemData);
			
			listView = (ListView) view.findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setBackgroundColor(0xFFF7F7F7);
			return view;
		}
		
	    /**
	     * Renders two row kinds: a "more" row that loads the next page, and a file row with title,
	     * description, date, type icon and view count. fileTypes maps the server's integer
	     * fileType to a FileType by position, so types 5 and 6 are the video types.
	     */
	    class DatumAdapter  extends BaseAdapter {
	        FileType[] fileTypes={FileType.TYPE_NONE,FileType.TYPE_WORD,FileType.TYPE_EXCEL,FileType.TYPE_PPT,FileType.TYPE_PDF,FileType.TYPE_MP4,FileType.TYPE_AVI};
	    	Context mContext; 
	        ArrayList<HashMap<String, Object>> itemArray;
	            
	        public DatumAdapter(Context context,ArrayList<HashMap<String, Object>> itemData) {
	            mContext = context;
	            itemArray =itemData;
	        }

	        public int getCount() {
	            return itemArray.size();
	        }

	        public Object getItem(int position) {
	            return null;
	        }

	        public long getItemId(int position) {
	            return 0;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	            // The map is final so the click listener reads this row's values when tapped.
	            final HashMap<String, Object> dic=this.itemArray .get(position);
	            boolean more=(Boolean) dic.get("more");
	            // A recycled view whose cached row kind differs from this row is discarded,
	            // because "more" rows lack the views a file row fills.
	            if(convertView!=null)
	            {
	            	ItemViewCache cache=(ItemViewCache) convertView.getTag();
	            	if(cache.more!=more)
	            	{
	            		convertView=null;
	            	}
	            }
	            if(convertView==null)
	            {
	        		ItemViewCache viewCache=new ItemViewCache();
	        		if(more)
	        		{
	        			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
	        		}
	        		else
	        		{
	                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_teach, null);
	                    viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
	                    viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
	                    viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
	                    viewCache.mImageButton = (Button) convertView.findViewById(R.id.imageButton03);
						viewCache.mTextView4 = (TextView) convertView.findViewById(R.id.textView4);
	 	                viewCache.imageView1=(ImageView) convertView.findViewById(R.id.imageView1);

	                    // The view-count button carries the cache as its tag, which is how
	                    // onDownLoadBtnClick finds the row index.
	                    viewCache.mImageButton.setTag(viewCache);
	        		}
	            	viewCache.more=more;
	            	convertView.setTag(viewCache);
	            }
	            if(more)
	            {
	            	convertView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Asks for the current tab's stored page plus one;
							// dealRequestDatumList then removes this row before appending.
							int currentTabIdx=((DatumActivity)activity).currentTabIndex;
							((DatumActivity)activity).requestDatumList(((DatumActivity)activity).currentPage[currentTabIdx]+1);
						}
					});
	            }
	            else
	            {
                    convertView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final String url=(String) dic.get("url");
							final Integer ftype=(Integer) dic.get("fileType");
							final String fname=(String) dic.get("fileName");					
	                    	// Types 5 and 6 are videos and open in WebviewActivity by URL; every
	                    	// other type goes through a local file check and then
	                    	// DownloadActivity.
	                    	if(ftype==5||ftype==6){
	                    		if(ActivityToolkit.getInstance().isWifiConnected()){
									// 打开Webview视频播放页面
									Intent intent = new Intent(mContext, WebviewActivity.class);
									intent.putExtra("url", url);
									intent.putExtra("title", "视频");
									startActivity(intent);
	        	            	}else{
	        	            		// Without Wi-Fi a confirm dialog is shown; the tapped button's
	        	            		// tag decides, and only tag 1 opens the page.
	        	            		ActivityToolkit.showCustomDialog(activity, "提示", "设备没有连接wifi，您确定要继续下载吗？",
	        	            				"是", "否", new OnClickListener() {								
	        								@Override
	        								public void onClick(View v) {
	        									int tag=(Integer) v.getTag();
	        									if(tag==1){
	        										Intent intent = new Intent(mContext, WebviewActivity.class);
	        										intent.putExtra("url", url);
	        										intent.putExtra("title", "视频");
	        										startActivity(intent);
	        									}

	        								}
	        							});
	        	            	}
	                    	}else{
	                            // A file already present at the local download path for this name
	                            // is opened directly, with no network check.
	                            String localFile=UserDataManager.getInstance().getLocalDownloadFullPath(fname);
	                            File localf=new File(localFile);
	                            if(localf.exists())
	                            {
	                            	openFileByType(ftype,localFile);
	                            	return;
	                            }
	                            if(ActivityToolkit.getInstance().isWifiConnected()){
	                            	Intent intent=new Intent(mContext, DownloadActivity.class);
	                            	intent.putExtra("url", url);
	                            	// DownloadActivity receives fileType as a string.
	                            	intent.putExtra("fileType", ftype+"");
	                            	intent.putExtra("fileName", fname);
	                            	startActivity(intent);
	        	            	}else{
	        	            		ActivityToolkit.showCustomDialog(activity, "提示", "设备没有连接wifi，您确定要继续下载吗？",
	        	            				"是", "否", new OnClickListener() {								
	        								@Override
	        								public void onClick(View v) {
	        									int tag=(Integer) v.getTag();
	        									if(tag==1){
	        										Intent intent=new Intent(mContext, DownloadActivity.class);
	        		                            	intent.putExtra("url", url);
	        		                            	intent.putExtra("fileType", ftype+"");
	        		                            	intent.putExtra("fileName", fname);
	        		                            	startActivity(intent);
	        									}
	        								}
	        							});
	        	            	}
	                    	}
						}
					});

	        		// Only file rows reach here, so this cache holds the text views set at
	        		// inflation.
	        		ItemViewCache cache = (ItemViewCache)convertView.getTag();
	                cache.mTextView1.setText((String) dic.get("title"));
	                cache.mTextView2.setText((String) dic.get("content"));
	                cache.mTextView3.setText((String) dic.get("time"));
	                // Stored so onDownLoadBtnClick can look the row up again from the button tag.
	                cache.idx=position;
	                int fileType = (Integer) dic.get("fileType");
	                // An icon is set only for the document and video types; type 0 sets none.
	                FileType type = fileTypes[fileType];
	    			switch (type) {
	    			case TYPE_WORD:
	    				cache.imageView1.setImageResource(R.drawable.icon_docx);
	    				break;
	    			case TYPE_EXCEL:
	    				cache.imageView1.setImageResource(R.drawable.icon_excel);
	    				break;
	    			case TYPE_PPT:
	    				cache.imageView1.setImageResource(R.drawable.icon_ppt);
	    				break;
	    			case TYPE_PDF:
	    				cache.imageView1.setImageResource(R.drawable.icon_pdf);
	    				break;
					case TYPE_MP4:
					case TYPE_AVI:
	   					cache.imageView1.setImageResource(R.drawable.icon_video);
						break;
					default:
						break;
	    			}
	                String loadTimes = (String) dic.get("loadTimes");
	                cache.mImageButton.setText("浏览次数:" + loadTimes);
	                cache.mImageButton.setTextColor(Color.GRAY);
	                cache.mImageButton.setBackgroundColor(Color.TRANSPARENT);
	            }
	            return convertView;
	        }

	        /**
	         * Reuses a loader already registered under this file name by giving it the new
	         * callback; otherwise starts a loader for url writing to the local download path and
	         * registers it.
	         */
	        public void setDownLoadStatus(String fileName,final String url,FileLoaderCallback listener){
                String localPath=UserDataManager.getInstance().getLocalDownloadFullPath(fileName);
                ActivityToolkit.getInstance().logDebug("fileDownloadingMap "+DatumActivity.fileDownloadingMap+" size:"+DatumActivity.fileDownloadingMap.size());
                	if(DatumActivity.fileDownloadingMap.containsKey(fileName))
                	{
                		ActivityToolkit.getInstance().logDebug("fileDownloadingMap containskey:"+fileName);
	                	PBAsyncFileLoader loader=DatumActivity.fileDownloadingMap.get(fileName);
	                	loader.setFileLoaderCallback(listener);
                	}
                	else
                	{
	                	PBAsyncFileLoader loader = new PBAsyncFileLoader(url, localPath,
	                			listener);
                		loader.load();
	                	DatumActivity.fileDownloadingMap.put(fileName, loader);
                	}
	        }
	        
	    	/**
	    	 * Returns early when canClick is false, then finds the row through the ItemViewCache
	    	 * tag set in getView and reads its downloadState.
	    	 */
	    	public void onDownLoadBtnClick(View v) {
				if(!((DatumActivity)DatumFragment.this.activity).canClick())
				{
					return;
				}
	    	
	    		ItemViewCache viewCache=(ItemViewCache) v.getTag();
	    		int idx=viewCache.idx;
	    		HashMap<String, Object> dic=itemData.get(idx);
	    		int state=(Integer) dic.get("downloadState");
	    		switch(state)
	    		{
	    		case 0:
	    		{
	    			
	    			break;
	    		}
	    		case 1:
	    		{
	    			break;
	    		}
	    		case 2:
	    		{
	    			
	    			break;
	    		}
	    		default:break;
	    		}	
	    	
	    	}
	        
	        /**
	         * Converts the integer type through fileTypes and opens the file; any exception is
	         * printed and shown as a toast naming the path.
	         */
	        final void openFileByType(int fileType,String filePath)
	        {
	        	try {
					ActivityToolkit.getInstance().openFileByType(this.fileTypes[fileType], filePath);
				} catch (Exception e) {
					e.printStackTrace();
					ActivityToolkit.getInstance().showToast("无法打开文件 "+filePath);
				}

	        }
	    	
		      /**
		       * Holds a row's views for reuse; more records which layout the view was inflated
		       * from, and idx the position last bound.
		       */
		      private class ItemViewCache {
	    	        boolean more;
		              public int idx;
					public TextView mTextView1;
		              public TextView mTextView2;
		              public TextView mTextView3;
	    	        public TextView mTextView4;
		              public Button mImageButton;
		              public ImageView imageView1;
	    	        public ImageView mStatusView;
		      }
	      
			/**
			 * Bundles an activity, a row map and an adapter, set through its setters, with the
			 * FileLoaderCallback hooks for completion and percent updates.
			 */
			public class MyFileLoaderCallback extends FileLoaderCallback
			{
				public Activity activity;
				public HashMap<String, Object> dataMap;
				public BaseAdapter adapter;
				
				public void setActivity(Activity act)
				{
					this.activity=act;
				}
				
				public void setAdapter(BaseAdapter adp)
				{
					this.adapter=adp;
				}
				
				public void setDataMap(HashMap<String, Object> map)
				{
					this.dataMap=map;
				}

				@Override
				public void fileLoaded(PBAsyncFileLoader loader, boolean isSuccess) {
					
				}

				@Override
				public void fileLoadingPercent(PBAsyncFileLoader loader, int percent) {
					
				}
				
			}
	        
	    }
	}

	
}
