/*
 * Shows one consultation as a scrolling list: a header row built from the values in the launching
 * intent, then pages of replies fetched from the server and grouped into runs of the same reply
 * type, with a trailing "more" row when a page came back full. Below the list, a reply box takes
 * text and up to six pictures from the camera or gallery, held in a row of slots. On send, the
 * pictures are uploaded on background threads, and the reply is posted once every upload has
 * returned an href; the list then reloads from page one. Typing '@' at the end of the text opens a
 * list of reply author names gathered from the loaded pages. A star in the header follows or
 * unfollows the consultation on the server. Rows and picture slots put their bitmaps in the
 * bitmapPool map, which getView prunes as rows leave the list.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the long-click listener of the reply list, so long-pressing any row, header
 * included, offers to copy its text.
 */
public class ConsultationDetailsActivity extends BaseActivity implements
		OnItemLongClickListener {
	static final String TAG = "ConsultationDetailsActivity";
	/**
	 * Pages are numbered from 1, and a request for page 1 resets the list to just the header
	 * placeholder.
	 */
	private static final int START_PAGE = 1;
	/**
	 * A page that returns at least this many replies is taken as possibly having a successor, so a
	 * "more" row is appended after it.
	 */
	private static final int PAGE_MAX_NUM = 20;
	/**
	 * Backing list of the reply ListView, shared with ConsultationAdapter by reference. Index 0 is
	 * the header placeholder. Then come reply maps with keys id, rUname, rContent, rUid, time,
	 * rType, toUid, toUname, hrefs and more=false, and optionally a last map holding only
	 * more=true.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	/**
	 * Distinct reply author names in the order first seen across the loaded pages; it feeds the
	 * '@' name list and is not cleared when the list reloads from page one.
	 */
	ArrayList<String> _nameArray = new ArrayList<String>();
	ListView consultationReplyList;
	ListView nameList;
	ConsultationAdapter consultationAdapter;
	NameListAdapter nameListAdapter;
	EditText editText;
	String title;
	String content;
	String createName;
	/**
	 * The counts below are shown beside the group headings for reply types 1, 2 and 3; they start
	 * from the intent and are overwritten by each successful list response.
	 */
	String createTime = "";
	String expertNum = "";
	String originNum = "";
	String doctorNum = "";
	int createId = -1;
	WebView webView;
	/**
	 * Consultation number sent as c_no with every request; the list request leaves it out when it
	 * is null or empty.
	 */
	String curNo;
	/**
	 * Picture hrefs of the consultation itself, parsed from the "hrefs" extra; it stays null when
	 * the extra is absent or not valid JSON, and then the header shows no pictures.
	 */
	JSONArray hrefsAry;
	JSONObject data = null;
	/**
	 * isAttention is the raw follow flag from the intent, and attention is the boolean used after
	 * that; it flips after each successful follow or unfollow call.
	 */
	int cType = 0;
	int isAttention = 0;
	boolean attention = false;
	/**
	 * Last page whose response was applied; the "more" row requests currentPage + 1.
	 */
	private int currentPage = START_PAGE;
	/**
	 * Ids of the six picture slots in the reply box, in slot order. A slot's tag holds the local
	 * file path of its picture, or null when the slot is empty. onCreate hides all but the first
	 * slot, and each filled slot reveals the next one.
	 */
	int[] replyResids = { R.id.ImageView15, R.id.ImageView17,
			R.id.ImageView14, R.id.ImageView16, R.id.ImageView12,
			R.id.ImageView13 };
	boolean pause = false;
	Handler handler = new Handler();
	/**
	 * Hrefs returned by the picture uploads for the reply being sent; upload threads write it
	 * under its own lock, and submitReply joins it with commas.
	 */
	ArrayList<String> fileList = new ArrayList<String>();

	/**
	 * Id of the slot tapped last; onActivityResult and the delete dialog both act on this slot.
	 */
	int resIdSelected = 0;
	/**
	 * Draft reply text, kept in a static field so it outlives this activity instance. onCreate
	 * restores it into the box, each text change updates it, and each successful list load empties
	 * it.
	 */
	static String lastEditText = "";
	private static final int GET_IMAGE_VIA_CAMERA = 1;
	private static final int GET_IMAGE_VIA_FILESYSTEM = 2;

	/**
	 * Inflates the details layout into the base content area and sets up both list views. It then
	 * copies the consultation fields from the launching intent, resets the picture slots and the
	 * draft, loads page one and builds the submenu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutParams params = new LayoutParams(0, 0);
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.FILL_PARENT;
		View v_details = View.inflate(this,
				R.layout.activity_consultation_details, null);
		mContentLayout.addView(v_details, params);
		mTitleView.setText("会诊详情");
		// The right button toggles the submenu built in initSubMenuView (see
		// onRightButtonClicked).
		this.setRightButtonVisible(true);
		this.setRightButtonIcon(R.drawable.icon_plus);
		consultationReplyList = (ListView) mContentLayout
				.findViewById(R.id.listView1);
		consultationAdapter = new ConsultationAdapter(this, _itemArray);
		Map<String, Object> item = new HashMap<String, Object>();
		// Row 0 of _itemArray is always an empty placeholder. getView draws the consultation
		// header there from title, content and the other fields, not from the map.
		_itemArray.add(item);
		consultationReplyList.setAdapter(consultationAdapter);
		consultationReplyList.setBackgroundColor(0xfff7f7f7);
		consultationReplyList.setDivider(null); // 不要在ListView中间加线
		consultationReplyList.setDividerHeight(0); // 设置分隔条高度
		consultationReplyList.setBackgroundColor(0xfff7f7f7);
		consultationReplyList.setOnItemLongClickListener(this);
		nameList = (ListView) mContentLayout.findViewById(R.id.listView2);
		nameListAdapter = new NameListAdapter(this);
		nameList.setAdapter(nameListAdapter);
		nameList.setBackgroundColor(0xfff4f4f4);
		nameList.setDivider(null); // 不要在ListView中间加线
		nameList.setDividerHeight(6); // 设置分隔条高度
		// The name list stays hidden until the text ends with '@'.
		nameList.setVisibility(View.GONE);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Object cNoObj = bundle.get("cNo");
			if (cNoObj != null) {
				this.curNo = (String) cNoObj;
			}
			Object hrefs = bundle.get("hrefs");
			if (hrefs != null) {
				String hre = (String) hrefs;
				try {
					this.hrefsAry = new JSONArray(hre);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// getString returns null for missing keys, so title, content, createName and
			// createTime may be null; getInt returns 0 for a missing count, id or flag.
			title = bundle.getString("title");
			content = bundle.getString("content");
			createName = bundle.getString("createName");
			createTime = bundle.getString("createTime");
			createId = bundle.getInt("createId");
			// The counts are kept as strings because they go straight into TextViews.
			expertNum = String.valueOf(bundle.getInt("expertNum"));
			originNum = String.valueOf(bundle.getInt("originNum"));
			doctorNum = String.valueOf(bundle.getInt("doctorNum"));
			isAttention = bundle.getInt("isAttention");
			cType = bundle.getInt("cType");
			if (isAttention != 0) {
				attention = true;
			} else {
				attention = false;
			}
		}
		// Slot 0 keeps its layout visibility; slots 1 to 5 stay hidden until the slot before them
		// gets a picture.
		for (int i = 1; i < replyResids.length; ++i) {
			ImageView iv = (ImageView) mContentLayout
					.findViewById(replyResids[i]);
			iv.setVisibility(View.GONE);
		}
		editText = (EditText) mContentLayout.findViewById(R.id.editText1);
		editText.clearFocus();
		// setText runs before the watcher is added, so restoring the draft does not itself toggle
		// the name list.
		editText.setText(lastEditText);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty box hides the name list and returns before the draft is saved.
				if (s == null || s.length() == 0) {
					nameList.setVisibility(View.GONE);
					return;
				}
				String inputText = s.toString();
				// Only a trailing '@' shows the list. For example, "hi @" shows it, and typing on
				// to "hi @Li" hides it again.
				if (inputText.charAt(inputText.length() - 1) == '@') {
					nameList.setVisibility(View.VISIBLE);
				} else {
					nameList.setVisibility(View.GONE);
				}
				ConsultationDetailsActivity.lastEditText = inputText;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Loading page one also resets _itemArray to the lone header placeholder before the
		// request goes out.
		requestConsultationList(START_PAGE);
		this.initSubMenuView();
	}

	/**
	 * Puts the trimmed text on the clipboard through the android.text ClipboardManager API; null
	 * input is ignored.
	 */
	public void copyToClipBoard(String content) {
		if (content == null)
			return;
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
	}

	/**
	 * Looks up the row's map before the dialog opens. When the copy button is pressed, it copies
	 * the consultation content for row 0 and the reply's rContent for any other row. A "more" row
	 * has no rContent key, so HashMap.get gives null, and copyToClipBoard ignores it. Returning
	 * false leaves the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view,
			final int position, long id) {
		ListView lv = (ListView) parent;
		final ConsultationAdapter adapter = (ConsultationAdapter) lv
				.getAdapter();
		final Map<String, Object> map = adapter.itemArray.get(position);
		int resIds[] = { R.id.Button01, R.id.imageButton03 };
		ActivityToolkit.showLayoutDialog(this, R.layout.dialog_copy, resIds,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.Button01) {
							if (position == 0) {
								copyToClipBoard(content);
							} else {
								copyToClipBoard((String) map.get("rContent"));
							}
						}
					}
				});
		Log.v(TAG, "LONGPRESS");
		return false;
	}

	/**
	 * Creates the submenu view once, hidden, and adds it to the content layout. It then appends a
	 * 40dp row labelled "发起申请", whose TextView is stored as the row's tag. Each call appends
	 * another row to the existing submenu.
	 */
	protected void initSubMenuView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		if (view_subMenu == null) {
			view_subMenu = inflater.inflate(R.layout.layout_submenu,
					null, false);
			view_subMenu.setVisibility(View.GONE);
			mContentLayout.addView(view_subMenu);
		}
		LinearLayout linearlayout = (LinearLayout) view_subMenu
				.findViewById(R.id.linearLayout3);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		TextView tv;
		tv = new TextView(this);

		LinearLayout allRelativeLayout = new LinearLayout(this);
		LayoutParams lp_all = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (40 * dm.density));
		allRelativeLayout.setLayoutParams(lp_all);
		allRelativeLayout.setBackgroundResource(R.drawable.normal_bk_4);

		allRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != null) {
					// btn_pressed holds the last tapped submenu row, whose tag is its TextView
					// (set below), so that row's text turns dark grey before the new row takes its
					// place.
					if (btn_pressed != null) {
						((TextView) btn_pressed.getTag())
								.setTextColor(Color.DKGRAY);
					}
					btn_pressed = v;
					onClickSubMenuAllButton();
					closeSubMenu();
				}
			}
		});

		tv.setText("发起申请");

		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp0.setMargins(20, 5, 5, 5);
		tv.setLayoutParams(lp0);
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		allRelativeLayout.setGravity(Gravity.CENTER_VERTICAL);

		allRelativeLayout.addView(tv);
		linearlayout.addView(allRelativeLayout);
		allRelativeLayout.setTag(tv);
	}

	/**
	 * Hides the submenu and opens ConsultationReplyActivity with no extras.
	 */
	public void onClickSubMenuAllButton() {
		view_subMenu.setVisibility(View.GONE);
		Intent intent = new Intent(ConsultationDetailsActivity.this,
				ConsultationReplyActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles only between VISIBLE and GONE; a submenu in the INVISIBLE state is left as it is.
	 */
	public void onRightButtonClicked() {
		if (view_subMenu.getVisibility() == View.VISIBLE) {
			view_subMenu.setVisibility(View.GONE);
		} else if (view_subMenu.getVisibility() == View.GONE) {
			view_subMenu.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.pause = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Posts c_no and page_number to the reply-list endpoint and shows the loading dialog until a
	 * response arrives. A response with success true updates the three counts, empties the draft
	 * and passes the data array to dealConsultationList on the UI thread. success false or
	 * unparseable JSON changes no rows; a page-one reset has already cut the list to the header
	 * placeholder, but the adapter has not been notified.
	 */
	private void requestConsultationList(int page) {
		if (page == START_PAGE) {
			_itemArray.clear();
			Map<String, Object> item = new HashMap<String, Object>();
			_itemArray.add(item);
		}
		RequestParams params = new RequestParams();
		if (curNo != null && curNo.length() > 0) {
			params.put("c_no", "" + curNo);
		}
		params.put("page_number", "" + page);
		ActivityToolkit.getInstance().showLoadingDialog();
		String jsessionid = UserDataManager.getInstance().getSessionID();
		// The session id is added to the URL path as a ;jsessionid= parameter, not sent as a form
		// field.
		String url = "consultation/repaly;jsessionid=";
		PBHttpHelper.post(UserDataManager.API_PATH + url + jsessionid, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							if (success) {
								expertNum = "" + obj.optInt("expertNum");
								originNum = "" + obj.optInt("originNum");
								doctorNum = "" + obj.optInt("doctorNum");
								lastEditText = "";
								final JSONArray dataArray = obj
										.optJSONArray("data");
								// dealConsultationList changes the list and notifies the adapters,
								// so it is run on the UI thread.
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dealConsultationList(page, dataArray);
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

	/**
	 * Appends one page of replies to _itemArray. With 20 replies loaded, the list is [header, 20
	 * replies, more]; a page-2 response of 7 then gives [header, 27 replies]. A null array returns
	 * at once and leaves currentPage unchanged.
	 */
	private void dealConsultationList(int curPage, JSONArray dataArray) {
		if (dataArray == null)
			return;
		this.currentPage = curPage;
		// For a later page, the last entry is the "more" row whose tap requested this page, so it
		// is removed before the new replies are added after it.
		if (curPage != START_PAGE) {
			if (_itemArray.size() > 0) {
				_itemArray.remove(_itemArray.size() - 1);
			}
		}
		ActivityToolkit.getInstance()
				.logDebug("dataarray.size: " + dataArray.length());
		for (int i = 0; i < dataArray.length(); ++i) {
			JSONObject dataObject = dataArray.optJSONObject(i);
			String id = dataObject.optString("id");
			int uid = dataObject.optInt("rUid");
			String rUname = dataObject.optString("rUname");
			String rContent = dataObject.optString("rContent");
			// A missing createTime gives 0, which UserDataManager turns into display text like any
			// other value.
			long time = dataObject.optLong("createTime");
			int rType = dataObject.optInt("rType");
			int toUid = dataObject.optInt("toUid");
			String toUname = dataObject.optString("toUname");
			JSONArray hrefs = dataObject.optJSONArray("hrefs");
			String timeStr = UserDataManager.getInstance()
					.convertTime2DateFormat(time);
			Map<String, Object> dic = new HashMap<String, Object>();
			dic.put("id", id);
			dic.put("rUname", rUname);
			dic.put("rContent", rContent);
			dic.put("rUid", uid);
			dic.put("time", timeStr);
			dic.put("rType", rType);
			dic.put("toUid", toUid);
			dic.put("toUname", toUname);
			dic.put("hrefs", hrefs);
			// more=false marks a real reply. getView casts "more" to Boolean on every row after
			// the header, so every map added to _itemArray needs this key.
			dic.put("more", false);
			_itemArray.add(dic);
			// An author name goes into _nameArray only if no equal name is there yet, found by a
			// linear scan of the names gathered so far.
			boolean exist = false;
			for (int j = 0; j < _nameArray.size(); ++j) {
				String name = _nameArray.get(j);
				if (rUname.equals(name)) {
					exist = true;
				}
			}
			if (!exist) {
				_nameArray.add(rUname);
			}
		}
		// A page of 20 or more adds a "more" row. If the next page then comes back empty,
		// dealConsultationList just removes that row and adds nothing.
		if (dataArray.length() >= PAGE_MAX_NUM) {
			Map<String, Object> dic = new HashMap<String, Object>();
			dic.put("more", true);
			_itemArray.add(dic);
		}
		consultationAdapter.notifyDataSetChanged();
		nameListAdapter.notifyDataSetChanged();
		// Resizes the name list so its height covers all of its rows, including names added by
		// this page.
		setListViewHeightBasedOnChildren(nameList);
	}

	/**
	 * Draws _itemArray, which it holds by reference, so changes made by the activity appear after
	 * notifyDataSetChanged. convertView is never reused: every call inflates a fresh header, reply
	 * or "more" layout.
	 */
	private class ConsultationAdapter extends BaseAdapter {
		private Context mContext;
		public ArrayList<Map<String, Object>> itemArray;

		public ConsultationAdapter(Context context,
				ArrayList<Map<String, Object>> _itemArray) {
			mContext = context;
			itemArray = _itemArray;
		}

		public int getCount() {
			return itemArray.size();
		}

		/**
		 * getItem and getItemId carry no data, so callers read itemArray directly, as
		 * onItemLongClick does.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycle pooled bitmaps of list rows that are no longer in the list. While the list
			// fills several rows in one pass its visible positions lag behind, so a row counts as
			// shown while it is still a child of the list, and a row that left is detached from it.
			Iterator<Map.Entry<ImageView, Bitmap>> it = bitmapPool.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<ImageView, Bitmap> entry = it.next();
				ImageView k_iv = entry.getKey();
				// Reply picture slots are also keys in bitmapPool, but their tags are file paths.
				// So only list rows tagged "position:N" are checked here, and a row no longer in the
				// list has its bitmap recycled and dropped from the pool.
				if (k_iv.getTag() != null) {
					String pos = (String) k_iv.getTag();
					if (pos.indexOf("position:") == 0) {
						int pos_cur = Integer.parseInt(pos.substring("position:"
								.length()));
						ViewParent p = k_iv.getParent();
						while (p instanceof View && p != consultationReplyList)
							p = p.getParent();
						if (p == consultationReplyList)
							continue;
						Bitmap bitmap = entry.getValue();
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						it.remove();
						ActivityToolkit.getInstance().logDebug(
								"clear: remove position:" + pos_cur);
					}
				}
			}
			// Row 0 draws the consultation header: title, content, creator, time, follow star and
			// up to six of the consultation's own pictures.
			if (position == 0) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_consultation_detail_item1, null);

				TextView tv_title = (TextView) convertView
						.findViewById(R.id.textView1);
				tv_title.setText(title);

				TextView tv_content = (TextView) convertView
						.findViewById(R.id.textView4);
				tv_content.setText(content);

				TextView tv_createname = (TextView) convertView
						.findViewById(R.id.textView3);
				tv_createname.setText(createName);
				// Tapping the creator's name opens UserInfoActivity with createId.
				tv_createname.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(currentActivity,
								UserInfoActivity.class);
						intent.putExtra("id", createId);
						startActivity(intent);
					}
				});

				TextView tv_createtime = (TextView) convertView
						.findViewById(R.id.textView7);
				tv_createtime.setText(createTime);
				ImageView iv_attention = (ImageView) convertView
						.findViewById(R.id.imageView1);
				// The star reflects attention, which onItemButtonClicked flips after a successful
				// follow call before redrawing the list.
				if (attention) {
					iv_attention.setImageResource(R.drawable.icon_green_star);
				} else {
					iv_attention.setImageResource(R.drawable.icon_gray_star);
				}
				int resids[] = { R.id.imageView3, R.id.ImageView08,
						R.id.ImageView07, R.id.ImageView09, R.id.ImageView10,
						R.id.ImageView11, };
				for (int i = 0; i < resids.length; ++i) {
					ImageView iv = (ImageView) convertView
							.findViewById(resids[i]);
					iv.setVisibility(View.GONE);
					// The "position:N" tag is the mark that the pruning at the top of getView
					// looks for among the bitmapPool keys.
					iv.setTag("position:" + position);
					// Slots beyond the number of hrefs stay hidden; for example, three hrefs show
					// slots 0 to 2.
					if (hrefsAry != null && i < hrefsAry.length()) {
						String url = hrefsAry.optString(i);
						iv.setVisibility(View.VISIBLE);
						// The callback handed to setDownloadPic redraws the whole list.
						setDownloadPic(url, iv, 200, 200, new Runnable() {
							@Override
							public void run() {
								consultationAdapter.notifyDataSetChanged();
							}
						});
						final int index = i;
						iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(currentActivity,
										PageViewActivity.class);
								// The viewer receives the whole href array as JSON text, plus the
								// index of the tapped picture.
								intent.putExtra("hrefsAry",
										hrefsAry.toString());
								intent.putExtra("index", index);
								startActivity(intent);
							}
						});
					}
				}
			} else {
				// Every other row is either a reply map or the "more" row, told apart by the
				// "more" key.
				final Map<String, Object> dic = itemArray.get(position);
				boolean more = (Boolean) dic.get("more");
				if (more) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_more, null);
				} else {
					convertView = LayoutInflater.from(
							mContext).inflate(
							R.layout.layout_consultation_detail_item2, null);
				}
				if (!more) {
					RelativeLayout rl_title = (RelativeLayout) convertView
							.findViewById(R.id.RelativeLayout02);
					ImageView iv_icon = (ImageView) convertView
							.findViewById(R.id.ImageView06);
					TextView tvCount = (TextView) convertView
							.findViewById(R.id.TextView06);
					int rType = (Integer) dic.get("rType");
					if (position >= 1) {
						Map<String, Object> preDic = itemArray
								.get(position - 1);
						// The first reply always shows its heading bar, and a later reply shows it
						// only when its rType differs from the row above, so a run of one type
						// shares a single heading. For example, types 1, 1, 3 show the bar on the
						// first and third rows.
						if (position == 1) {
							rl_title.setVisibility(View.VISIBLE);
						} else {
							int preType = (Integer) preDic.get("rType");
							if (rType == preType) {
								rl_title.setVisibility(View.GONE);
							} else {
								rl_title.setVisibility(View.VISIBLE);
							}
						}
						// The bottom bar shows only when the next row is a reply of a different
						// type; it is hidden before a "more" row, and on the last row it keeps its
						// layout default.
						if (position < itemArray.size() - 1) {
							Map<String, Object> nextDic = itemArray
									.get(position + 1);
							RelativeLayout rl_bottom = (RelativeLayout) convertView
									.findViewById(R.id.relativeLayout03);
							boolean next_more = (Boolean) nextDic.get("more");
							if (next_more) {
								rl_bottom.setVisibility(View.GONE);
							} else {
								int nextType = (Integer) nextDic.get("rType");
								if (rType == nextType) {
									rl_bottom.setVisibility(View.GONE);
								} else {
									rl_bottom.setVisibility(View.VISIBLE);
								}
							}
						}
					}
					TextView tv_type = (TextView) convertView
							.findViewById(R.id.TextView05);
					// rType picks the heading colour, icon, label and count: 1 is the consultation
					// centre with expertNum, 2 is the originator with originNum, and 3 is a doctor
					// with doctorNum. Any other value keeps the layout defaults.
					if (rType == 1) {
						rl_title.setBackgroundColor(0xff87d6bb);
						iv_icon.setImageResource(R.drawable.icon_consultation_center);
						tv_type.setText("会诊中心回复");
						tvCount.setText(expertNum);
						tvCount.setTextColor(Color.WHITE);
					} else if (rType == 2) {
						rl_title.setBackgroundColor(Color.WHITE);
						iv_icon.setImageResource(R.drawable.icon_pepole);
						tv_type.setText("发起人回复");
						tvCount.setText(originNum);
						tvCount.setTextColor(Color.DKGRAY);
					} else if (rType == 3) {
						rl_title.setBackgroundColor(Color.WHITE);
						iv_icon.setImageResource(R.drawable.icon_doctor);
						tv_type.setText("医生评论");
						tvCount.setText(doctorNum);
						tvCount.setTextColor(Color.DKGRAY);
					}
					final TextView tv_name = (TextView) convertView
							.findViewById(R.id.textView1);
					// Only type 3 rows show the author name, and tapping it opens that user's
					// profile by rUid.
					if (rType == 1 || rType == 2) {
						tv_name.setVisibility(View.GONE);
					} else if (rType == 3) {
						tv_name.setText((String) dic.get("rUname"));
						tv_name.setVisibility(View.VISIBLE);
						tv_name.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(currentActivity,
										UserInfoActivity.class);
								intent.putExtra("id",
										((Integer) dic.get("rUid")).intValue());
								startActivity(intent);
							}
						});
					}
					TextView tv_content = (TextView) convertView
							.findViewById(R.id.textView2);
					tv_content.setText((String) dic.get("rContent"));
					TextView tv_time = (TextView) convertView
							.findViewById(R.id.textView3);
					tv_time.setText((String) dic.get("time"));
					int resids[] = { R.id.imageView3, R.id.ImageView07,
							R.id.ImageView08, R.id.ImageView09,
							R.id.ImageView10, R.id.ImageView11, };
					// Here every slot gets a click listener, but hidden slots cannot be tapped, so
					// only shown pictures open the viewer with this reply's own href array.
					for (int i = 0; i < resids.length; ++i) {
						ImageView iv = (ImageView) convertView
								.findViewById(resids[i]);
						iv.setVisibility(View.GONE);
						iv.setTag("position:" + position);
						final JSONArray hrefsAry = (JSONArray) dic
								.get("hrefs");
						if (hrefsAry != null && i < hrefsAry.length()) {
							String url = hrefsAry.optString(i);
							iv.setVisibility(View.VISIBLE);
							setDownloadPic(url, iv, 200, 200, new Runnable() {
								@Override
								public void run() {
									consultationAdapter.notifyDataSetChanged();
								}
							});
						}
						final int index = i;
						iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(currentActivity,
										PageViewActivity.class);
								intent.putExtra("hrefsAry",
										hrefsAry.toString());
								intent.putExtra("index", index);
								startActivity(intent);
							}

						});
					}
				} else {
					// Tapping the "more" row requests the next page, and dealConsultationList then
					// replaces this row with the new replies.
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							requestConsultationList(currentPage + 1);
						}
					});
				}
			}

			return convertView;
		}

		private class ItemViewCache {
			public ImageView mImageView1;
			public TextView mTextView1;
			public TextView mTextView2;
			public TextView mTextView3;
			public TextView mTextView4;
			public boolean more;
		}
	}

	/**
	 * Measures each row without constraints, adds up their heights, then adds the divider gaps and
	 * a 10dp margin, and sets the total as the list's fixed height. For example, three 40 px rows
	 * with 6 px dividers on a density-2.0 screen give 120 + 12 + 20 = 152 px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null) {
			int totalHeight = 0;
			int len = listAdapter.getCount();
			for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			android.view.ViewGroup.LayoutParams params = listView
					.getLayoutParams();
			// With no rows, the divider term is negative: 0 + 6 × (−1) + 20 gives 14 px on a
			// density-2.0 screen.
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1))
					+ (int) (10 * dm.density);

			listView.setLayoutParams(params);
		}
	}

	/**
	 * Reads _nameArray directly, and each row is a new clickable TextView.
	 */
	private class NameListAdapter extends BaseAdapter {
		private Context mContext;

		public NameListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return _nameArray.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView textView = new TextView(mContext);
			textView.setText(_nameArray.get(position));
			textView.setTextColor(Color.DKGRAY);
			textView.setClickable(true);
			// Tapping a name replaces the whole draft with "@" plus the name, puts the cursor at
			// the end and hides the list; for example, "hello @" becomes "@Name". setText also
			// fires the watcher, which saves the new draft.
			textView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String text = "@" + textView.getText().toString();
					editText.setText(text);
					editText.setSelection(text.length());
					nameList.setVisibility(View.GONE);
				}
			});
			return textView;
		}
	}

	/**
	 * Handles clicks by view id: the follow star, the send button and the six reply picture slots.
	 * Any other id is ignored.
	 */
	public void onItemButtonClicked(View v) {
		String jsessionid = UserDataManager.getInstance().getSessionID();
		switch (v.getId()) {
		// The follow star posts c_no to the follow or unfollow endpoint, chosen by the current
		// state. Only a success response flips attention and redraws the list. An error message
		// from the server appears in a dialog, and an unparseable response is dropped after the
		// loading dialog is hidden.
		case R.id.imageView1: {
			ActivityToolkit.getInstance().showLoadingDialog();
			RequestParams params = new RequestParams();
			params.put("c_no", curNo);
			String api;
			if (attention) {
				api = "consultation/attention_cancle";
			} else {
				api = "consultation/attention";
			}
			PBHttpHelper.post(UserDataManager.API_PATH + api + ";jsessionid="
					+ jsessionid, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String data) {
					ActivityToolkit.getInstance().hideLoadingDialog();
					JSONObject obj;
					try {
						obj = new JSONObject(data);
					} catch (Exception e) {
						return;
					}
					try {
						boolean success = obj.optBoolean("success");
						if (!success) {
							final String errorMsg = obj.optString("errorMsg");
							if (errorMsg != null && errorMsg.length() > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ActivityToolkit.getInstance().showDialog(
												"提示", errorMsg, "确定", null, null);
									}

								});
							}
						} else {
							attention = !attention;
							consultationAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
				}

				@Override
				public void onFailure(Throwable e) {
					ActivityToolkit.getInstance().hideLoadingDialog();
					ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
					e.printStackTrace();
				}
			});
		}
			break;
		// The send button shows a prompt and sends nothing when the draft is empty. Otherwise it
		// counts the filled slots by their path tags, and with none it posts the reply at once.
		case R.id.textView6: {
			EditText editText = (EditText) mContentLayout
					.findViewById(R.id.editText1);
			String r_content = editText.getText().toString();
			if (r_content == null || r_content.length() == 0) {
				ActivityToolkit.getInstance().showDialog("提示", "请输入您想说的话",
						"确定", null, null);
				return;
			}
			// fileList is emptied first so that hrefs from an earlier send do not join this one.
			fileList.clear();
			int picNum = 0;

			for (int i = 0; i < replyResids.length; ++i) {
				ImageView iv = (ImageView) mContentLayout
						.findViewById(replyResids[i]);
				String picPath = (String) iv.getTag();
				if (picPath != null) {
					++picNum;
				}
			}
			ActivityToolkit.getInstance().showLoadingDialog();
			if (picNum == 0) {
				submitReply();
				return;
			}
			// Each selected picture is uploaded on its own thread. The upload whose href brings
			// fileList up to the number of selected pictures submits the reply, under the list's
			// lock so that exactly one does. An upload that yields no href adds nothing, so the
			// count is not reached and no reply is sent; it closes the loading dialog and says so.
			final int uploadNum = picNum;
			for (int i = 0; i < replyResids.length; ++i) {
				final ImageView iv = (ImageView) mContentLayout
						.findViewById(replyResids[i]);
				final String picPath = (String) iv.getTag();
				if (picPath != null) {
					final String uploadUrl = UserDataManager.API_PATH
							+ "consultation/uploadReply;jsessionid="
							+ jsessionid;
					// Each thread uploads one file and reads the href from the first element of
					// the response's "data" array. A response without that shape throws into the
					// catch and counts as a failed upload, as does an empty or null response.
					Thread t = new Thread() {
						public void run() {
							File file = new File(picPath);
							boolean uploaded = false;
							if (file != null) {
								String file_paths = PBUploadUtil.uploadFile(
										file, uploadUrl);
								if (file_paths != null
										&& file_paths.length() > 0) {
									try {
										String href = new JSONObject(
												file_paths)
												.optJSONArray("data")
												.optJSONObject(0)
												.optString("href");
										synchronized (fileList) {
											fileList.add(href);
											if (fileList.size() == uploadNum) {
												submitReply();
											}
										}
										uploaded = true;
									} catch (Exception e) {
										e.printStackTrace();
									}
									ActivityToolkit.getInstance().logDebug(
											file_paths);
								}
								if (!uploaded) {
									ActivityToolkit.getInstance().hideLoadingDialog();
									ActivityToolkit.getInstance().showToast("图片上传失败，请重试");
								}
							}
						};
					};
					t.start();
				}
			}
		}
			break;
		// A picture slot with a null tag is empty and opens a dialog offering camera, gallery or
		// cancel; a filled slot asks whether to delete its picture.
		case R.id.ImageView15:
		case R.id.ImageView17:
		case R.id.ImageView14:
		case R.id.ImageView16:
		case R.id.ImageView12:
		case R.id.ImageView13:

			// The slot is remembered before any dialog opens, because the result arrives later in
			// onActivityResult or in the delete callback.
			resIdSelected = v.getId();
			if (v.getTag() == null) {
				final Dialog dlg = new Dialog(this);
				dlg.setTitle("提示");
				View view = View.inflate(this, R.layout.layout_select_pic, null);
				Button button1 = (Button) view.findViewById(R.id.Button01);
				Button button2 = (Button) view.findViewById(R.id.button1);
				Button button02 = (Button) view.findViewById(R.id.Button02);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dlg.setContentView(view);
				dlg.setCancelable(true);
				try {
					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				button1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The camera is started only when external storage is mounted, and a toast
						// is shown otherwise; if no activity handles the capture intent, the catch
						// shows a toast instead.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {

							Intent intent;
							try {
								File dir = new File(UserDataManager
										.getInstance().getCacheStoragePath());
								// The camera writes to one fixed file in the cache directory,
								// which onActivityResult reads back under the same name and
								// moves to a file of the slot's own.
								File f = new File(dir, "camara_tmp.jpg");
								intent = new Intent(
										"android.media.action.IMAGE_CAPTURE");
								Uri u = Uri.fromFile(f);
								intent.putExtra("orientation", 0);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
								startActivityForResult(intent,
										GET_IMAGE_VIA_CAMERA);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(
										ConsultationDetailsActivity.this,
										"没有找到储存目录", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(ConsultationDetailsActivity.this,
									"没有储存卡", Toast.LENGTH_LONG).show();
						}
						dlg.dismiss();
					}
				});
				button2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent,
								GET_IMAGE_VIA_FILESYSTEM);

						dlg.dismiss();
					}
				});
				button02.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dlg.dismiss();
					}
				});
			} else {
				ActivityToolkit.getInstance().showDialog("提示", "是否删除此图片", "是",
						"否", new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The dialog helper puts the pressed button's index in the view's
								// tag, and only index 1 goes on to delete.
								int selectedIndex = (Integer) v.getTag();
								if (selectedIndex != 1) {
									return;
								}

								ImageView imageView = (ImageView) mContentLayout
										.findViewById(resIdSelected);
								imageView.setTag(null);
								imageView
										.setImageResource(R.drawable.pic_attachment);
								// Shift the remaining pictures forward to fill the gap
								for (int i = 0; i < replyResids.length; ++i) {
									ImageView iv = (ImageView) mContentLayout
											.findViewById(replyResids[i]);
									Object obj1 = iv.getTag();
									if (obj1 == null) {
										// For each empty slot, the first filled slot at or after
										// it moves in: its tag and drawable are copied and the
										// source slot is reset. For example, with A, B, C filled
										// and B deleted, slot 1 takes C and slot 2 becomes empty.
										for (int j = i; j < replyResids.length; ++j) {
											ImageView iv2 = (ImageView) mContentLayout
													.findViewById(replyResids[j]);
											Object obj2 = iv2.getTag();
											if (obj2 != null) {
												iv.setTag(obj2);
												iv.setImageDrawable(iv2
														.getDrawable());
												iv2.setImageResource(R.drawable.pic_attachment);
												iv2.setTag(null);
												break;
											}
										}
									}
								}
								// mark is the first empty slot after the compaction. Slots up to
								// it stay visible and later ones hide, so exactly one empty slot
								// is offered; since a slot was just emptied, one is always found.
								int mark = 0;
								for (int i = 0; i < replyResids.length; ++i) {
									ImageView iv = (ImageView) mContentLayout
											.findViewById(replyResids[i]);
									Object obj = iv.getTag();
									if (obj == null) {
										mark = i;
										break;
									}
								}
								for (int i = 0; i < replyResids.length; ++i) {
									ImageView iv = (ImageView) mContentLayout
											.findViewById(replyResids[i]);
									if (i <= mark) {
										iv.setVisibility(View.VISIBLE);
									} else {
										iv.setVisibility(View.GONE);
									}
								}

							}
						});
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Posts the draft text and the uploaded hrefs to the new-reply endpoint, with the hrefs joined
	 * by commas in the order the uploads finished. A failure message from the server appears in a
	 * dialog.
	 */
	public void submitReply() {

		final EditText editText1 = (EditText) mContentLayout
				.findViewById(R.id.editText1);
		String r_content = editText1.getText().toString();
		String files = "";
		for (int i = 0; i < fileList.size(); ++i) {
			files += fileList.get(i);
			if (i < fileList.size() - 1) {
				files += ",";
			}
		}
		RequestParams params = new RequestParams();
		params.put("c_no", curNo);
		params.put("r_content", r_content);
		// file_paths is left out when no href was joined.
		if (files.length() > 1) {
			params.put("file_paths", files);
		}

		String api = "consultation/new_reply";
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + api + ";jsessionid="
				+ jsessionid, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				JSONObject obj;
				try {
					obj = new JSONObject(data);
				} catch (Exception e) {
					return;
				}
				try {
					boolean success = obj.optBoolean("success");
					if (!success) {
						String errorMsg = obj.optString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ActivityToolkit.getInstance().showDialog(
											"提示", errorMsg, "确定", null, null);
								}

							});
						}
					} else {
						// The reply box is reset only after the server accepts the reply, so a
						// rejected or failed send keeps the text and pictures for another try.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								editText1.setText("");
								editText1.clearFocus();
								for (int i = 0; i < replyResids.length; ++i) {
									ImageView iv = (ImageView) mContentLayout
											.findViewById(replyResids[i]);
									iv.setTag(null);
									iv.setImageResource(R.drawable.pic_attachment);
									if (i == 0) {
										iv.setVisibility(View.VISIBLE);
									} else {
										iv.setVisibility(View.GONE);
									}
								}
								requestConsultationList(START_PAGE);
							}
						});

					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled camera or gallery leaves the slot empty.
	 * Both paths resize the picture with resizeBitmap(…, 200, 200) and show it in the selected
	 * slot. They also store the file path in the slot's tag for upload, put the bitmap in
	 * bitmapPool and reveal the next slot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GET_IMAGE_VIA_CAMERA) {
				File dir = new File(UserDataManager.getInstance()
						.getCacheStoragePath());
				File f = new File(dir, "camara_tmp.jpg");
				ActivityToolkit.getInstance().logDebug(
						"file:" + f.exists() + f.getAbsolutePath());
				try {
					// The next shot overwrites the camera's file, so the picture moves to a new one.
					File shot = File.createTempFile("camara_", ".jpg", dir);
					// If the rename fails, the picture is read from the camera file itself.
					if (f.renameTo(shot)) {
						f = shot;
					}
					Bitmap bitmap = ActivityToolkit.resizeBitmap(
							BitmapFactory.decodeFile(f.getAbsolutePath()), 200,
							200);
					ImageView imageView = (ImageView) mContentLayout
							.findViewById(resIdSelected);
					imageView.setTag(f.getAbsolutePath());
					imageView.setImageBitmap(bitmap);
					bitmapPool.put(imageView, bitmap);
					// Reveal the slot after the one just filled; the last slot has no slot after
					// it.
					for (int i = 0; i < replyResids.length; ++i) {
						if (replyResids[i] == resIdSelected) {
							if (i + 1 < replyResids.length) {
								ImageView iv = (ImageView) mContentLayout
										.findViewById(replyResids[i + 1]);
								iv.setVisibility(View.VISIBLE);
							}
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == GET_IMAGE_VIA_FILESYSTEM) {
				Uri uri = data.getData();
				try {
					// 获取图片路径
					String[] projection = { MediaStore.Images.Media.DATA };
					// The DATA column gives a file path, which becomes the slot's tag because the
					// upload thread opens a File from it; the bitmap itself is read through the
					// URI.
					Cursor cursor = managedQuery(uri, projection, null, null, null);
					if (cursor != null) {
						ContentResolver cr = this.getContentResolver();
						int columnIndex = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						String path = cursor.getString(columnIndex);
						// Only paths ending in "jpg" or "png" are accepted. Anything else, no path or a
						// null cursor, shows the invalid-picture dialog.
						if (path != null && (path.endsWith("jpg") || path.endsWith("png"))) {
							InputStream in = cr.openInputStream(uri);
							Bitmap bitmap = ActivityToolkit.resizeBitmap(
									BitmapFactory.decodeStream(in), 200, 200);
							in.close();
							ImageView imageView = (ImageView) mContentLayout
									.findViewById(resIdSelected);
							imageView.setTag(path);
							imageView.setImageBitmap(bitmap);
							bitmapPool.put(imageView, bitmap);
							for (int i = 0; i < replyResids.length; ++i) {
								if (replyResids[i] == resIdSelected) {
									if (i + 1 < replyResids.length) {
										ImageView iv = (ImageView) mContentLayout
												.findViewById(replyResids[i + 1]);
										iv.setVisibility(View.VISIBLE);
									}
									break;
								}
							}
						} else {
							alert();
						}
					} else {
						alert();
					}

				} catch (Exception e) {
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tells the user that the picked item is not a usable picture.
	 */
	private void alert() {
		ActivityToolkit.getInstance()
				.showDialog("提示", "您选择的不是有效的图片", "确定", null, null);
	}
}
