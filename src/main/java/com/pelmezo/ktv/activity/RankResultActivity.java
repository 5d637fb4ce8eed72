/*
 * Loads pages of KTV entries for one sort type and store type from a web service on a worker
 * thread. The XML reply is parsed and posted to a Handler, which updates the list on the UI
 * thread. The first load, and any change of page size, fetches page 1 and replaces the data;
 * scrolling to the footer while idle fetches the next page and appends it. The footer switches
 * between loading, a network error with a retry button, and no more items. Tapping an entry hands
 * its image to the application object and opens InformationActivity.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.KTVAdapter;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.KTVListHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 向上查询各个子类型的结果
 * 
 */
public class RankResultActivity extends BaseActivity {
	private ListView ktvList;
	private TextView title;
	private TextView sizeImg;
	private KTVAdapter adapter;
	/**
	 * Starts equal to the page size and is replaced by the server's total whenever that total is
	 * positive; it sets the adapter length and chooses the footer state.
	 */
	private int totalCount;
	private int pageSize = 30;
	/**
	 * One-based page number, written by the worker thread and stepped back by retry.
	 */
	private int currentPage;
	private View listFooter;
	private View load;
	private View netError;
	private View noMoreItem;
	private Button retry;

	private String sortTypeValue;
	private String storeType;
	/**
	 * Keeps scrolling from starting a second load while one is in flight; set true before a
	 * request and cleared in the handler after every reply.
	 */
	private boolean isConnect = false;
	/**
	 * Page-size choices; sizeIndex 0 means 10 entries per page.
	 */
	private String[] size = { "10", "20", "30" };
	private int sizeIndex = 0;
	private KTVListHandler ktvListHandler;
	private SharedPreferences locationPreference;
	private String areaId;
	private int lastItemIndex;
	private MyApp myApp;

	private List<KTV> ktvListData = new ArrayList<KTV>();

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// what 0 carries a page of data, 1 means an error or empty reply, and 2 means the
			// reply held no entries.
			if (msg.what == 0) {
				List<KTV> page = (List<KTV>) msg.obj;
				adapter.setLength(totalCount);
				// arg2 of -1 marks a fresh query whose page replaces the list; arg2 of 0 appends
				// the page to the list.
				if (msg.arg2 < 0 || msg.arg2 == -1) {
					ktvListData = page;
				} else {
					ktvListData.addAll(page);
				}
				if (ktvListData == null) {
					Toast.makeText(RankResultActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				} else {
					// Example: a total of 45 with pages of 10 leaves 40 < 45 after four pages, so
					// the loading footer stays; the fifth page reaches 45 and status 3 hides it.
					if (ktvListData.size() < totalCount) {
						hidenFooter(0);
					} else if (ktvListData.size() >= totalCount) {
						hidenFooter(3);
					}
					adapter.setList(ktvListData);
				}
			} else if (msg.what == 1) {
				hidenFooter(1);
			} else if (msg.what == 2) {
				hidenFooter(2);
			}
			// Runs for every message type, so the scroll listener can trigger a new load after
			// errors too.
			adapter.notifyDataSetChanged();
			isConnect = false;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result);
		
		MyApplicationExit.getInstance().addActivity(this);

		Log.d("showMsg", "----RankResultActivity-------------");
		myApp = (MyApp) getApplicationContext();

		locationPreference = getSharedPreferences("city_param_info", MODE_PRIVATE);
		// The area comes from the stored "city_id", defaulting to "1"; the "citycode" extra is not
		// read here.
		areaId = locationPreference.getString("city_id", "1");

		Intent intent = getIntent();
		sortTypeValue = intent.getStringExtra("sorttype");
		storeType = intent.getStringExtra("storetype");
		customTitleBar(intent.getStringExtra("titleContent"));

		adapter = new KTVAdapter(RankResultActivity.this, ktvListData);
		// Before the first reply, totalCount is the page size, 10, so the adapter length starts at
		// 10.
		totalCount = Integer.parseInt(size[sizeIndex]);
		adapter.setLength(totalCount);
		ktvListHandler = new KTVListHandler();
		ktvList = (ListView) findViewById(R.id.ktvList);
		listFooter = getLayoutInflater().inflate(R.layout.list_footer, null);
		load = listFooter.findViewById(R.id.load_item);
		netError = listFooter.findViewById(R.id.net_error);
		noMoreItem = listFooter.findViewById(R.id.no_more_item);
		load.setVisibility(View.VISIBLE);
		load.setFocusable(false);
		load.setSelected(false);
		// The footer is added before setAdapter, which older Android versions require.
		ktvList.addFooterView(listFooter);
		ktvList.setAdapter(adapter);
		ktvList.setFocusable(false);
		ktvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row's position equals ktvListData.size(); with 30 entries it sits at
				// 30, so this check ignores taps on it.
				if (ktvListData.size() != 0 && ktvListData.size() != position) {
					KTV ktv = ktvListData.get(position);
					/* Start 对图片进行预加载 */
					Log.e("syso", ktv.imageUrl + "");
					Drawable image = adapter.getImage(ktv.imageUrl);
					myApp.setDrawable(image);

					Intent intent = new Intent();
					intent.putExtra("ktv", ktv);
					intent.setClass(RankResultActivity.this, InformationActivity.class);
					startActivity(intent);
				}
			}
		});
		ktvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A load starts only when the last visible row is the footer (position
				// getCount()), fewer rows are shown than the adapter length, and scrolling has
				// stopped.
				if (lastItemIndex == adapter.getCount() && adapter.getCount() != adapter.getLength() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (isConnect == false) {
						if (totalCount != 0) {
							isConnect = true;
							new GetDataThread(false).start();
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Index of the last visible row, footer included; compared with adapter.getCount()
				// when scrolling stops.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		retry = (Button) netError.findViewById(R.id.retry);
		retry.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hidenFooter(0);
				adapter.notifyDataSetChanged();
				// GetDataThread(false) adds one to the page, so stepping back first re-requests
				// the failed page: page 3 fails, goes back to 2, and is requested as 3 again.
				currentPage = currentPage - 1;
				new GetDataThread(false).start();
			}
		});
		// The initial load is a fresh query, so page 1 replaces the empty list.
		new GetDataThread(true).start();
	}

	class GetDataThread extends Thread {
		private boolean reQuery;

		public GetDataThread(boolean reQuery) {
			this.reQuery = reQuery;
		}

		public void run() {
			// Set here as well, so loads started by retry or a size change also block the scroll
			// trigger.
			isConnect = true;
			Message msg = handler.obtainMessage();
			XmlWebData xwd = new XmlWebData();
			Map<String, String> map = new HashMap<String, String>();

			if (reQuery == true) {
				currentPage = 1;
				msg.arg2 = -1;
			} else {
				currentPage += 1;
				msg.arg2 = 0;
			}

			map.put("areaid", areaId);
			map.put("sortType", sortTypeValue + "");
			map.put("storeType", storeType);
			// The page size is taken from the size array entry currently chosen.
			map.put("pageSize", size[sizeIndex] + "");
			map.put("pageCurrent", currentPage + "");

			Log.d("showMsg", "areaId---" + areaId);
			Log.d("showMsg", "sortTypeValue---" + sortTypeValue);
			Log.d("showMsg", "size[sizeIndex]---" + size[sizeIndex]);
			Log.d("showMsg", "storeType---" + storeType);
			Log.d("showMsg", "currentPage---" + currentPage);

			try {
				String reply = xwd.getString("GetQueueInfoForClient", map);

				System.out.println(reply);

				// reply.equals is not called, so the comparison cannot throw even when reply
				// is null.
				if ("".equals(reply) || reply == null) {
					msg.what = 1;
				} else {
					List<KTV> page = new ArrayList<KTV>();
					ktvListHandler = new KTVListHandler();
					ParseUtil.parse(reply, ktvListHandler);
					page = ktvListHandler.getKtvListData();

					// arg1 holds the server's total count; totalCount changes only when it is
					// positive, so a zero total keeps the earlier value.
					msg.arg1 = ktvListHandler.getTotalCount();
					Log.e("syso", msg.arg1 + "<====msg.arg1");
					if (msg.arg1 > 0) {
						totalCount = msg.arg1;
					}
					if (totalCount > 0) {
						msg.what = 0;
						msg.obj = page;
					}
					// An empty or null page overrides what 0, so the no-more-items footer shows
					// even after a successful reply.
					if (page == null || page.size() == 0) {
						msg.what = 2;
					}
				}
			} catch (Exception e) {
				msg.what = 1;
				Log.d("showMsg", "RankResultActivity  error-!!!!!!!!!!!!!!!!!!!!");
			} finally {
				// The message is sent in finally, so the handler runs and clears isConnect even
				// after an exception.
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Status 0 shows loading, 1 the network error, 2 no more items, and 3 hides all three; any
	 * other value changes nothing.
	 */
	public void hidenFooter(int status) {
		if (status == 0) {
			load.setVisibility(View.VISIBLE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
		} else if (status == 1) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.VISIBLE);
			noMoreItem.setVisibility(View.GONE);
		} else if (status == 2) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.VISIBLE);
		} else if (status == 3) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
		}
	}

	public void customTitleBar(String titleTxt) {
		sizeImg = (TextView) findViewById(R.id.sort);
		sizeImg.setText("条数");
		// The size selector is hidden, though its click listener below remains attached.
		sizeImg.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(titleTxt);

		sizeImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RankResultActivity.this);
				builder.setSingleChoiceItems(size, sizeIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The chosen index replaces sizeIndex, and the list is emptied before a
						// fresh query reloads page 1 at the new size.
						sizeIndex = which;
						ktvListData.clear();
						hidenFooter(0);
						adapter.setList(ktvListData);
						adapter.notifyDataSetChanged();
						new GetDataThread(true).start();
					}
				});
				builder.create().show();
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// RankActivity maps code "9" to "4" before starting this screen, so launches from there
		// always set ranking pressed.
		if (sortTypeValue.equals("9")) {
			search.setPressed(true);
		} else {
			ranking.setPressed(true);
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
