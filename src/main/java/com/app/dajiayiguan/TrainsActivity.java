/*
 * Shows two tabs of training entries, each a list fragment filled from paged JSON posts. showTab
 * swaps the chosen tab's fragment into the container and, when that tab's list is empty, asks for
 * page 1. requestTrainsList posts for the current tab and hands the parsed data array to
 * dealRequestNewTrainsList on the UI thread. That method fills the tab's list of maps in place and
 * appends a "more" row when a page comes back full. Each adapter holds the very list the activity
 * changes, so notifyDataSetChanged is enough to redraw; returning from a pause clears both lists
 * and reloads page 1 of the current tab.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

/**
 * Uses mContentLayout, mTitleView and currentActivity, which are not declared here and so come
 * from BaseActivity.
 */
public class TrainsActivity extends BaseActivity{
    /**
     * First page number sent to the server; a response for this page replaces the tab's rows,
     * while any later page is appended.
     */
    private static final int START_PAGE = 1;
    /**
     * A page holding at least this many entries is treated as full, so a "more" row is added after
     * it; a shorter page ends the list.
     */
    private static final int PAGE_MAX_NUM = 20;
    
    /**
     * These arrays are indexed by tab, 0 or 1, matching fragments[i].setIndex(i).
     */
    private Button[] topBtns = new Button[2];
    private TrainFragment[] fragments = new TrainFragment[2];
    private ListView[] listViews = new ListView[2];
    private RelativeLayout[] bottomLine = new RelativeLayout[2];
    private View view_subMenu;
    
    /**
     * _itemArray1 backs tab 0 and _itemArray2 backs tab 1. These same objects are handed to the
     * fragments and their adapters, so they are cleared and filled in place; assigning new lists
     * here would leave the adapters drawing the old ones.
     */
    private ArrayList<Map<String, Object>> _itemArray1 = new ArrayList<Map<String, Object>>();
    private ArrayList<Map<String, Object>> _itemArray2 = new ArrayList<Map<String, Object>>();
    
    /**
     * Last page handled for each tab; the "more" row asks for this value plus one.
     */
    int[] currentPage = new int[]{START_PAGE, START_PAGE};
    
    /**
     * Set by onPause so that onResume reloads only after a real pause. On first start onResume
     * sees false, so it does not repeat the request already sent by showTab(0).
     */
    boolean pause = false;
    
    /**
     * Read by requestTrainsList to pick the endpoint and by the "more" row to pick which page
     * counter to advance.
     */
    int currentTabIndex = 0; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           
        // Both dimensions are set to FILL_PARENT, so the inflated screen fills the base content
        // area.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0,0);
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        params.height = ViewGroup.LayoutParams.FILL_PARENT;  
        View v = LayoutInflater.from(TrainsActivity.this).inflate(R.layout.activity_trains, null, false);
        mContentLayout.addView(v, params);
        mTitleView.setText("培训");
        
        topBtns[0] = (Button)findViewById(R.id.Button02);
        topBtns[1] = (Button)findViewById(R.id.Button03);
        
        // Both fragments are created once and kept for the activity's lifetime; showTab only swaps
        // which one is attached.
        fragments[0] = new TrainFragment();
        fragments[1] = new TrainFragment();
        fragments[0].setData(_itemArray1);
        fragments[1].setData(_itemArray2);
        fragments[0].setActivity(TrainsActivity.this);
        fragments[1].setActivity(TrainsActivity.this);
        // The index decides which row layout and which map keys the fragment's adapter uses.
        fragments[0].setIndex(0);
        fragments[1].setIndex(1);
        
        bottomLine[0] = (RelativeLayout)findViewById(R.id.tab_bottom_line1);
        bottomLine[1] = (RelativeLayout)findViewById(R.id.tab_bottom_line2);
        
        // Both lists are empty at this point, so this also sends the first page-1 request for tab
        // 0.
        showTab(0);
    }
    
    public void onPause () {
        super.onPause();
        pause = true;
    }
    
    public void onResume () {
        super.onResume();
        // Only a resume that follows a pause reloads; the flag is cleared first so the next resume
        // without a pause does nothing.
        if(pause) {
            pause = false;
            // Both lists are emptied but keep their identity, so the adapters stay attached to
            // them.
            _itemArray1.clear();
            _itemArray2.clear();
            fragments[0].setData(_itemArray1);
            fragments[1].setData(_itemArray2);
            fragments[currentTabIndex].trainAdapter.notifyDataSetChanged();
            // Only the current tab is fetched. The other tab's list is now empty, so showTab
            // requests it when that tab is next shown.
            requestTrainsList(START_PAGE);
        }
    }
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so no options come from this activity.
        return true;
    }

    public void onRightButtonClicked () {
        // Switches only between VISIBLE and GONE; a view left INVISIBLE is not changed.
        if(view_subMenu.getVisibility() == View.VISIBLE){
            view_subMenu.setVisibility(View.GONE);
        }else if(view_subMenu.getVisibility() == View.GONE){
            view_subMenu.setVisibility(View.VISIBLE);
        }
    }
    
    //加载网络数据
    public void requestTrainsList(final int page){
        ActivityToolkit.getInstance().logDebug("current page: " + page);
        RequestParams params = new RequestParams();
        // The page number is sent as a string form field, e.g. page 2 becomes "2".
        params.put("page_number", ""+page);
        // The dialog is hidden again in both onSuccess and onFailure.
        ActivityToolkit.getInstance().showLoadingDialog();
        String jsessionid = UserDataManager.getInstance().getSessionID();
        
        String apiName = "newtrainlist";
        // Tab 0 posts to newtrainlist and tab 1 posts to trainlist. The endpoint is chosen from
        // the tab current at request time, and the answer goes to that tab.
        final int tabIndex = currentTabIndex;
        if(currentTabIndex==0) {
            apiName = "newtrainlist";
        } else if(currentTabIndex == 1) {
            apiName = "trainlist"; 
        }
        
        // The session id is passed as a ";jsessionid=" path parameter appended after the endpoint
        // name, not as a form field.
        PBHttpHelper.post(UserDataManager.API_PATH + "train/" + apiName + ";jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                try {
                    JSONObject obj = new JSONObject(data);
                    // optBoolean yields false when the key is missing, so a response without
                    // "success" is ignored with only the dialog hidden.
                    boolean success = obj.optBoolean("success");
                    if(success) {
                        // optJSONArray yields null when "data" is missing or not an array;
                        // dealRequestNewTrainsList then records the page and returns.
                        final JSONArray dataArray = obj.optJSONArray("data");
                        // The list changes and the adapter notification are posted through
                        // currentActivity so they run on the UI thread.
                        currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                dealRequestNewTrainsList(page, dataArray, tabIndex);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A response that is not valid JSON ends here: the stack trace is printed and
                    // no rows change.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable e) {
                e.printStackTrace();
                // A failed request leaves the lists and page counters as they were, so tapping
                // "more" again repeats the same page.
                ActivityToolkit.getInstance().hideLoadingDialog();
                ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
            }
        });
    }

    /**
     * Handles one page for the tab that sent the request, whichever tab is current when the
     * response arrives. Page START_PAGE replaces the tab's rows, so a second first-page request
     * sent while the first was pending (tab switched away and back) does not add them twice.
     */
    public void dealRequestNewTrainsList(int curPage, JSONArray dataArray, int tabIndex) {
        // Recorded before the null check, so a response without data still moves this tab's page
        // counter.
        currentPage[tabIndex] = curPage;
        
        if(dataArray == null) {
            return;
        }
        
        // drop the trailing "more" item before appending the next page
        if(curPage!=START_PAGE){
            if(tabIndex == 0) {
                if(_itemArray1.size()>0) {
                    _itemArray1.remove((_itemArray1.size()-1));
                }
            } else if(tabIndex == 1) {
                if(_itemArray2.size()>0) {
                    _itemArray2.remove((_itemArray2.size()-1));
                }
            }
        } else if(tabIndex == 0) {
            // Page 1 starts the tab over, whether it came from showTab, onResume or a repeated
            // request.
            _itemArray1.clear();
        } else if(tabIndex == 1) {
            _itemArray2.clear();
        }
        if(tabIndex == 0) {
                for(int i = 0; i < dataArray.length(); i++){
                    JSONObject dataObject = dataArray.optJSONObject(i);
                    // optString and optLong fill missing keys with empty strings and 0, so every
                    // row map holds all its keys.
                    String title = dataObject.optString("trainName");
                    String content = dataObject.optString("trainBak"); 
                    // Tab 0 dates its rows by createTime; tab 1 uses startTime instead.
                    long time = dataObject.optLong("createTime");
                    String trainHref = dataObject.optString("trainHref");
                    String timeStr = UserDataManager.getInstance().convertTime2DateFormat(time);
                    Map<String, Object> dic = new HashMap<String, Object>();
                    dic.put("more", false);
                    dic.put("title", title);
                    dic.put("content", content);
                    dic.put("time", timeStr);
                    dic.put("trainHref", trainHref);
                    _itemArray1.add(dic);
                    fragments[0].setData(_itemArray1);
                }
        } else if(tabIndex == 1) {  
            for(int i = 0; i < dataArray.length(); i++){
                JSONObject dataObject = dataArray.optJSONObject(i);
                String title = dataObject.optString("trainName");
                String content = dataObject.optString("trainBak"); 
                long time = dataObject.optLong("startTime");
                String trainHref = dataObject.optString("trainHref");
                
                // Stored as Integer objects, which getView unboxes for the status icon and passes
                // to the detail screen.
                int user_status = dataObject.optInt("user_status");
                int status = dataObject.optInt("status");
                String trainNo = dataObject.optString("trainNo");
                String certificateHref = dataObject.optString("certificateHref");
                
                String baiduCoordinateX = dataObject.optString("baiduCoordinateX");
                String baiduCoordinateY = dataObject.optString("baiduCoordinateY");
                
                // The millisecond timestamp is turned into display text by UserDataManager before
                // it is stored.
                String timeStr = UserDataManager.getInstance().convertTime2DateFormat(time);
                Map<String, Object> dic = new HashMap<String, Object>();
                dic.put("more", false);
                dic.put("title", title);
                dic.put("content", content);
                dic.put("time", timeStr);
                dic.put("trainHref", trainHref);
                dic.put("user_status", user_status);
                dic.put("status", status);
                dic.put("trainNo", trainNo);
                dic.put("certificateHref", certificateHref);
                
                dic.put("baiduCoordinateX", baiduCoordinateX);
                dic.put("baiduCoordinateY", baiduCoordinateY);

                _itemArray2.add(dic);
                fragments[1].setData(_itemArray2);
            }
        }
        
        // Only a full page gets a "more" row; a page of exactly 20 entries that happens to be the
        // last still gets one, and its click returns a shorter or empty page.
        if(dataArray.length()>=PAGE_MAX_NUM){
            Map<String, Object> more = new HashMap<String, Object>();
            more.put("more", true);
            // The "more" row carries no trainHref or status keys; getView reads only "more" for
            // such rows.
            more.put("title", "");
            more.put("content", "");
            more.put("time", "");
            if(tabIndex == 0) {
                _itemArray1.add(more);
            } else if(tabIndex == 1) {
                _itemArray2.add(more);
            }
        }
        
        // Sets the same list object again, keeping the fragment's own field in step with the
        // adapter's.
        if(tabIndex == 0) {
            fragments[tabIndex].setData(_itemArray1);
        } else if(tabIndex == 1) {
            fragments[tabIndex].setData(_itemArray2);
        }
        
        // The adapter is null until the fragment's view is first created, which can happen after
        // the response arrives.
        if( fragments[tabIndex].trainAdapter != null) {
            fragments[tabIndex].trainAdapter.notifyDataSetChanged();
        }
    }

    
    public void showTab(int index) {
        // Every tab is first reset to grey text and a clear underline, then only the chosen one is
        // highlighted.
        for(int i=0; i < topBtns.length; i++) {
            topBtns[i].setTextColor(Color.DKGRAY);
            bottomLine[i].setBackgroundColor(Color.TRANSPARENT);
        }
            
        topBtns[index].setTextColor(0xff3cc8fc);
        currentTabIndex = index;
        bottomLine[index].setBackgroundColor(0xff1d82e2);  
        FragmentManager fm = getSupportFragmentManager(); 
        FragmentTransaction transaction = fm.beginTransaction();  
        // replace detaches the other fragment and destroys its view; the commit runs later, so the
        // new view and adapter may not exist yet when this method returns.
        transaction.replace(R.id.fragments_parent, fragments[currentTabIndex]);  
        transaction.commit();
        
        // The check counts the "more" row too, so a tab holding any row is never refetched here;
        // only page 1 is ever requested from this method.
        boolean needRequest = true;
        if(currentTabIndex == 0) {
            if(_itemArray1.size()>0) {
                needRequest = false;
            }
        } else if(currentTabIndex == 1) {
            if(_itemArray2.size()>0) {
                needRequest = false;
            }
        }
        
        if(needRequest) {
            requestTrainsList(START_PAGE);
        }
    }
    
    public void onTopBtnClicked(View v) {
        int currentIndex = -1;
        // Buttons are matched by identity, so a view that is not one of topBtns leaves the index
        // at -1 and nothing changes.
        for(int i = 0; i < topBtns.length; i++) {
            if(v==topBtns[i]) {
                currentIndex = i;
                break;
            }
        }
        if(currentIndex != -1) {
            showTab(currentIndex);
        }
    }
    
    /**
     * Static so the framework can create it without an outer activity; the activity supplies data,
     * itself and the tab index through the setters.
     */
    public static class TrainFragment extends Fragment {
        private ListView listView;
        // empty until setData, as when the system re-creates the fragment after a restart
        ArrayList<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
        /**
         * Built anew on each onCreateView; the activity reads it directly to call
         * notifyDataSetChanged.
         */
        TrainAdapter trainAdapter;
        /**
         * Cast to TrainsActivity in the "more" row's click handler to reach currentTabIndex,
         * currentPage and requestTrainsList.
         */
        Activity activity;
        private int tabIndex;
        
        public void setData(ArrayList<Map<String, Object>> data) {
            // Only the fragment's field changes; an adapter already created keeps the list it was
            // given, which stays correct because the activity always passes the same object.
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
        
        /**
         * Called again each time showTab attaches this fragment, so the list view and adapter are
         * rebuilt from itemData.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_listview, container,false);
            listView = (ListView)view.findViewById(R.id.listview);
            trainAdapter = new TrainAdapter(inflater.getContext(), itemData);
            listView.setAdapter(trainAdapter);
            // Dividers are removed both by a null drawable and a zero height.
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setBackgroundColor(0xfff7f7f7);
            return view;
        }
        
        /**
         * Draws one row per map in itemArray, choosing the layout by the outer fragment's tabIndex
         * and each map's "more" flag.
         */
        class TrainAdapter extends BaseAdapter {
            Context mContext;
            ArrayList<Map<String, Object>> itemArray;
            
            public TrainAdapter(Context context, ArrayList<Map<String, Object>> itemData) {
                mContext = context;
                itemArray = itemData;
            }
        
            public int getCount() {
                return itemArray.size();
            }

            public Object getItem(int position) {
                // Rows are read straight from itemArray in getView, so no item or id is returned.
                return null;
            }

            public long getItemId(int position) {
                return 0;
            }

            /**
             * Every map is expected to hold a Boolean "more"; real rows and the "more" row both
             * set it in dealRequestNewTrainsList.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                final Map<String, Object> dic = itemArray.get(position);
                if(tabIndex == 0){
                    boolean more = (Boolean)dic.get("more"); 
                    // The adapter declares a single view type, so a recycled view may come from
                    // the other layout. The cached "more" flag detects that, and the view is
                    // dropped and inflated afresh instead of reading text views it does not have.
                    if(convertView!=null){
                        ItemViewCache cache = (ItemViewCache)convertView.getTag();
                        if(cache.more!=more)
                            convertView = null;
                    }
                    
                    if(convertView==null){
                        ItemViewCache viewCache = new ItemViewCache();
                        if (more) {
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
                        }else{
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_train, null);
                            viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView1);
                            viewCache.mTextView2 = (TextView)convertView.findViewById(R.id.textView2);
                            viewCache.mTextView3 = (TextView)convertView.findViewById(R.id.textView3);
                            viewCache.mImageView1 = (ImageView)convertView.findViewById(R.id.imageView1);
                            viewCache.mTextView4 = (TextView)convertView.findViewById(R.id.textView4);
                        }
                        viewCache.more = more;
                        convertView.setTag(viewCache);
                    }
                    
                    if(more){
                        // The listener is set on each bind, replacing any listener left from the
                        // view's earlier use.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The page comes from the activity's current tab, which is the tab
                                // showing this list, e.g. currentPage 1 gives a request for page
                                // 2.
                                int currentTabIdx = ((TrainsActivity)activity).currentTabIndex;
                                ((TrainsActivity)activity).requestTrainsList(((TrainsActivity)activity).currentPage[currentTabIdx]+1);
                            }
                        });
                    } else{
                        ItemViewCache cache = (ItemViewCache)convertView.getTag();
                        cache.mTextView1.setText((String)dic.get("title"));
                        cache.mTextView2.setText((String)dic.get("content"));
                        cache.mTextView3.setText((String)dic.get("time"));
                        
                        // dic is final so the listener opens the row it was bound to, not
                        // whichever row reuses the view later.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String trainHref = (String)dic.get("trainHref");
                                Intent intent=new Intent(mContext,WebviewActivity.class);
                                intent.putExtra("url", trainHref);
                                intent.putExtra("title", "培训介绍");
                                intent.putExtra("share", "1");
                                // Started through the fragment, which uses its host activity.
                                startActivity(intent);
                            }
                        });
                    }
                }  else if(tabIndex == 1) {
                    boolean more = (Boolean)dic.get("more");
                    if(convertView!=null){
                        ItemViewCache cache = (ItemViewCache)convertView.getTag();
                        if(cache.more!=more)
                            convertView = null;
                    }
                    
                    if(convertView==null){
                        ItemViewCache viewCache = new ItemViewCache();
                        if (more) {
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
                        }else{
                            // Tab 1 rows use a separate layout with a status image in place of tab
                            // 0's image and fourth text view.
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_my_train, null);
                            
                            viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView1);
                            viewCache.mTextView2 = (TextView)convertView.findViewById(R.id.textView2);
                            viewCache.mTextView3 = (TextView)convertView.findViewById(R.id.textView3);
                            viewCache.mTextView4 = (TextView)convertView.findViewById(R.id.textView4);
                            viewCache.mStatusView = (ImageView)convertView.findViewById(R.id.ImageView02);
                        }
                        viewCache.more = more;
                        convertView.setTag(viewCache);
                    }
                    
                    if(more){
                        convertView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int currentTabIdx = ((TrainsActivity)activity).currentTabIndex;
                                ((TrainsActivity)activity).requestTrainsList(((TrainsActivity)activity).currentPage[currentTabIdx]+1);
                            }
                        });
                    } else{
                        ItemViewCache cache = (ItemViewCache)convertView.getTag();
                        cache.mTextView1.setText((String)dic.get("title"));
                        cache.mTextView2.setText((String)dic.get("content"));
                        cache.mTextView3.setText((String)dic.get("time"));
                        Log.d("dajiayiguan", "createtime:" + dic.get("time"));
                        
                        // These casts hold because every non-"more" row of tab 1 was built with
                        // these keys in dealRequestNewTrainsList.
                        final int user_status = (Integer) dic.get("user_status");
                        final int status = (Integer) dic.get("status");
                        final String trainNo = (String) dic.get("trainNo");
                        final String certificateHref = (String) dic.get("certificateHref");
                        
                        final String baiduCoordinateX = (String) dic.get("baiduCoordinateX");
                        final String baiduCoordinateY = (String) dic.get("baiduCoordinateY");
                        // user_status 1 to 5 each pick an icon; other values leave the image as
                        // the view last had it.
                        if(user_status == 1) {
                            cache.mStatusView.setImageResource(R.drawable.icon_sign_in);
                        } else if(user_status == 2) {
                            cache.mStatusView.setImageResource(R.drawable.icon_confirm);
                        } else if(user_status == 3) {
                            cache.mStatusView.setImageResource(R.drawable.icon_refuse);
                        } else if(user_status == 4) {
                            cache.mStatusView.setImageResource(R.drawable.icon_sign_up);
                        } else if(user_status == 5) {
                            cache.mStatusView.setImageResource(R.drawable.icon_end);
                        } 
                        // Checked after user_status, so status 3 always shows the end icon
                        // whatever user_status is.
                        if(status == 3) {
                            cache.mStatusView.setImageResource(R.drawable.icon_end);
                        }
                        
                        convertView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String trainHref = (String)dic.get("trainHref");
                                String jsessionid = UserDataManager.getInstance().getSessionID();
                                // the session id goes before the query string
                                int idx = trainHref.indexOf("?");
                                if(idx > -1) {
                                    String href1 = trainHref.substring(0, idx);
                                    String href2 = trainHref.substring(idx);
                                    trainHref = href1 + ";jsessionid=" + jsessionid + href2;
                                } else {
                                    trainHref = trainHref + ";jsessionid=" + jsessionid;
                                }
                                // Passes the row's fields plus the rewritten href as extras.
                                Intent intent=new Intent(mContext,MyTrainsDetailsActivity.class);
                                String title = (String)dic.get("title");
                                intent.putExtra("title", title);
                                intent.putExtra("user_status", user_status);
                                intent.putExtra("status", status);
                                intent.putExtra("trainNo", trainNo);
                                intent.putExtra("trainHref", trainHref);
                                intent.putExtra("certificateHref", certificateHref);
                                
                                intent.putExtra("baiduCoordinateX", baiduCoordinateX);
                                intent.putExtra("baiduCoordinateY", baiduCoordinateY);
                                
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    // Reached only for a fragment whose index was never set to 0 or 1.
                    return null;
                }
            return convertView;
            }
        
            /**
             * Holds the looked-up child views of one row so rebinding skips findViewById. A "more"
             * row's holder has null view fields and only its flag set.
             */
            private class ItemViewCache {
                public TextView mTextView1; 
                public TextView mTextView2;
                public TextView mTextView3;
                public ImageView mImageView1;
                public TextView mTextView4;
                public ImageView mStatusView;
                /**
                 * Records which layout the view was inflated from, so getView can refuse to rebind
                 * it as the other kind.
                 */
                boolean more;
            }
        }
    }
}
