/*
 * Shows a paged list of KTV venues fetched from a web service, with the search mode, area and
 * coordinates taken from the launching Intent. GetDataThread builds the request parameters off the
 * main thread and posts a Message to handler, which replaces or extends ktvListData and sets the
 * list footer to loading, error, no-more or hidden. Choosing a distance sort with no stored
 * coordinates first starts location updates. The first fix is stored in MyApp and locationHandler
 * reloads page 1. The isConnect flag is shared by the request thread, the handler, the scroll
 * listener and the sort button, so that only one request runs at a time.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultActivity extends BaseActivity {

    private Button retry;
    private ListView ktvList;
    private View load, netError;
    private View listFooter;
    private View noMoreItem;

    /**
     * Position of the last visible row, including the footer row, updated by onScroll and compared
     * with the adapter count to tell when the footer is on screen.
     */
    private int lastItemIndex;
    /**
     * Last positive total reported by the server; kept across pages, and while it is zero,
     * scrolling never requests another page.
     */
    private int totalCount;
    /**
     * One-based page number: reset to 1 on a requery and incremented for each next-page request.
     */
    private int currentPage;
    /**
     * Sent as storeType, except search types 1 and 2, which override it with -1.
     */
    private int ktvTypeValue;
    /**
     * Sort code sent to the server, while sortTypeSingleBtn is the checked index in the sort
     * dialog; the two differ for dialog indexes 4 to 8.
     */
    private int sortTypeValue = 1;
    private int sortTypeSingleBtn = 1;
    /**
     * Previous sort code and dialog index, restored if the user backs out while locating.
     */
    private int lastSortTypeValue;
    private int lastSortTypeSingleBtn;
    private int pageSize = 10;
    /**
     * Search mode from the Intent: 0 nearby, 1 new stores, 3 keyword, 4 district, 2 plain area
     * list, -1 if absent.
     */
    private int searchType;

    private String keyword;
    private String titleContent;
    private String gpsProvider;
    private String networkProvider;
    private String areaId;

    private MyApp myApp;

    private ProgressDialog progressDialog;

    private KTVListHandler ktvListHandler;

    private LocationManager lm;

    /**
     * Set to 360.0 unless the search is nearby; requests likewise send 360 when MyApp holds no
     * coordinates.
     */
    private Double latitude;
    private Double longitude;

    private LmListener gpsListener;
    private LmListener networkListener;

    /**
     * True from the start of a request until handler finishes with its reply; the sort dialog and
     * scroll loading both wait while it is true.
     */
    private boolean isConnect = false;
    private boolean isLocationing = false;

    private List<KTV> ktvListData = new ArrayList<KTV>();

    private KTVAdapter adapter;

    private TextView sortImg;
    private TextView title;

    /**
     * Dialog labels, indexed by sortTypeSingleBtn; the dialog's click handler maps each index to a
     * server sort code.
     */
    private CharSequence[] sortSequence = new CharSequence[] { "按距离排序",
	    "按点评数排序", "按人均消费排序", "按热门优惠券排序", "按歌曲排序", "按环境排序", "按音响排序",
	    "按服务排序", "按星级排序" };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	MobclickAgent.onError(this);
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.result);

	MyApplicationExit.getInstance().addActivity(this);

	gpsProvider = LocationManager.GPS_PROVIDER;
	networkProvider = LocationManager.NETWORK_PROVIDER;

	myApp = (MyApp) getApplicationContext();
	Intent intent = getIntent();

	titleContent = intent.getStringExtra("titleContent");

	// 初始化标题栏
	customTitleBar(titleContent);

	initParam(intent);

	initWidget();

	ktvListHandler = new KTVListHandler();

	// 根据搜索方式初始化不同适配器
	if (searchType == 0) {
	    adapter = new KTVAdapter(this, ktvListData, true,
		    latitude.doubleValue(), longitude.doubleValue());
	} else {
	    adapter = new KTVAdapter(this, ktvListData);
	}
	ktvList.setAdapter(adapter);
	ktvList.setFocusable(false);

	// First load: page 1, replacing the (empty) list.
	new GetDataThread(true).start();

    }

    /**
     * 初始化标题栏
     * 
     * @param (String
     *            content) 标题内容 描述
     * @return (无返回值)
     */
    public void customTitleBar(String content) {
	sortImg = (TextView) findViewById(R.id.sort);
	title = (TextView) findViewById(R.id.title);
	title.setText(content);
	sortImg.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		// Sorting is blocked while a request is in flight, so a new sort cannot overlap a running
		// GetDataThread.
		if (!isConnect) {
		    createSortTypeDialog();
		}

	    }
	});
    }

    /**
     * 创建排序方式对话框
     * 
     * @param (无参数不需要描述)
     * @return (无返回值)
     */
    public void createSortTypeDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setSingleChoiceItems(sortSequence, sortTypeSingleBtn,

	new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// 取得上次的排序方式
		lastSortTypeValue = sortTypeValue;
		lastSortTypeSingleBtn = sortTypeSingleBtn;

		// 将对话框选项下标映射为排序规则值
		sortTypeSingleBtn = which;
		// Index to sort code: 0-3 keep their value, 8 becomes 4, 4-7 shift up by one; for example
		// index 5 (environment) sends 6 and index 8 (stars) sends 4.
		sortTypeValue = (which <= 3) ? which
			: (which == 8) ? 4 : which + 1;
		switch (sortTypeValue) {
		case 0:
		    /*
		     * 选择以距离排序时首先判断是否已定位，若 已定位则不再进行定位；若未定位则进行定位动作
		     */
		    if (myApp.getLatitude() == null || myApp.getLongitude() == null) {
			isLocationing = true;
			progressDialog = new ProgressDialog(ResultActivity.this);
			progressDialog.setMessage("正在定位...");
			progressDialog.show();
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			    public boolean onKey(DialogInterface dialog,
				    int keyCode, KeyEvent event) {
				Log
					.e(
						"syso",isLocationing+ "======isLocation");
				// Returning false leaves the back key to the progress dialog, which still closes;
				// this handler only stops locating and rolls back the sort choice.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:

				    // 若正在定位，则停止定位并恢复上次的排序方式。
				    if (isLocationing) {
					if (gpsListener != null) {
					    lm.removeUpdates(gpsListener);
					}
					if (networkListener != null) {
					    lm.removeUpdates(networkListener);
					}
					Log
						.e(
							"syso",
							sortTypeValue
								+ "======"
								+ lastSortTypeValue);
					// Restoring both values makes the next dialog show the old checked item and
					// keeps requests on the old sort.
					sortTypeValue = lastSortTypeValue;
					sortTypeSingleBtn = lastSortTypeSingleBtn;
				    }
				    break;
				}
				// 不消费键事件，由对话框继续默认处理
				return false;

			    }
			});
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// getProvider returns null when the device lacks that provider; a listener is created
			// only for providers that exist.
			if (lm.getProvider(gpsProvider) != null) {
			    gpsListener = new LmListener();
			    bindLocationListener(gpsProvider, gpsListener);
			}

			if (lm.getProvider(networkProvider) != null) {
			    networkListener = new LmListener();
			    bindLocationListener(networkProvider, networkListener);

			}
		    } else {
			// Clears the list and shows the loading footer before requerying, so old rows do not
			// remain under the new sort.
			ktvListData.clear();
			hidenFooter(0);
			adapter.setList(ktvListData);
			adapter.notifyDataSetChanged();
			new GetDataThread(true).start();

		    }
		    break;
		default:
		    ktvListData.clear();
		    hidenFooter(0);
		    adapter.setList(ktvListData);
		    adapter.notifyDataSetChanged();
		    new GetDataThread(true).start();
		    break;
		}

		Toast.makeText(ResultActivity.this, sortSequence[which],
			Toast.LENGTH_SHORT).show();

	    }

	});
	AlertDialog alertDialog = builder.create();
	Window window = alertDialog.getWindow();
	WindowManager.LayoutParams layoutParams = window.getAttributes(); 
	// Sets a vertical offset of -70 on the dialog window's attributes before it is shown.
	layoutParams.y=-70;
	alertDialog.show();
    }

    /**
     * 初始化传递过来的参数
     * 
     * @param (Intent
     *            intent) 传递过来的参数。
     * @return (无返回值)
     */
    public void initParam(Intent intent) {
	titleContent = intent.getStringExtra("titleContent");
	ktvTypeValue = intent.getIntExtra("ktvType", 0);

	// 初始化搜索方式
	searchType = intent.getIntExtra("searchType", -1);
	latitude = 360.0;
	longitude = 360.0;
	switch (searchType) {
	// 按附近方式
	case 0:
	    // Rounds to five decimals with US symbols so the formatted text always uses '.' and
	    // parseDouble succeeds; 31.2345678 becomes "31.23457", then 31.23457.
	    DecimalFormat format = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.US));
	    latitude = intent.getDoubleExtra("latitude", 0.0);
	    latitude = Double.parseDouble(format.format(latitude));

	    longitude = intent.getDoubleExtra("longitude", 0.0);
	    longitude = Double.parseDouble(format.format(longitude));

	    // A nearby search starts sorted by distance, with the first dialog item checked.
	    sortTypeValue = 0;
	    sortTypeSingleBtn = 0;
	    areaId = intent.getStringExtra("citycode");
	    break;
	// 按新店
	case 1:
	    areaId = intent.getStringExtra("citycode");
	    break;
	case 2:
	    areaId = intent.getStringExtra("citycode");
	    break;
	// 按关键字
	case 3:
	    areaId = intent.getStringExtra("citycode");
	    // Keyword search expects a "keyword" extra and trims it.
	    keyword = intent.getStringExtra("keyword").trim();
	    break;
	case 4:
	    // District search takes its area id from "districtid" instead of "citycode".
	    areaId = intent.getStringExtra("districtid");
	    break;
	}
    }

    /**
     * 初始化控件
     * 
     * @param (无参数不需要描述)
     * @return (无返回值)
     */
    public void initWidget() {
	ktvList = (ListView) findViewById(R.id.ktvList);

	// 加载页脚布局到ktv列表
	listFooter = getLayoutInflater().inflate(R.layout.list_footer, null);
	load = listFooter.findViewById(R.id.load_item);
	netError = listFooter.findViewById(R.id.net_error);
	noMoreItem = listFooter.findViewById(R.id.no_more_item);

	load.setVisibility(View.VISIBLE);
	ktvList.addFooterView(listFooter);

	// 重试button的初始化
	retry = (Button) (netError.findViewById(R.id.retry));
	retry.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		// Shows the loading footer and steps currentPage back, so the next-page thread's increment
		// re-requests the failed page: page 3 fails, 3 becomes 2, and the thread fetches 3 again.
		hidenFooter(0);
		adapter.notifyDataSetChanged();
		currentPage--;
		new GetDataThread(false).start();
	    }
	});

	ktvList.setOnScrollListener(new AbsListView.OnScrollListener() {

	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		/** 仅当滚动到页脚时才考虑加载下一页 */
		if (lastItemIndex == adapter.getCount()) {
		    /** 判断是否已拿到所有数据 */
		    if (adapter.getCount() != adapter.getLength()) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& !isConnect && totalCount != 0) {

			    // 发起获取网络数据请求动作
			    isConnect = true;
			    new GetDataThread(false).start();
			}
		    }
		}
	    }

	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Zero-based position of the last visible row.
		lastItemIndex = firstVisibleItem + visibleItemCount - 1;
	    }

	});

	ktvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    public void onItemClick(AdapterView<?> parent, View view, int position,
		    long id) {
		/** 若无数据或点到脚布局 */
		if (ktvListData.size() == 0 || ktvListData.size() == position) {
		    return;
		}
		KTV ktv = ktvListData.get(position);
		Drawable image = adapter.getImage(ktv.imageUrl);
		myApp.setDrawable(null);
		// The tapped item's image is handed over through MyApp, while the KTV itself goes in the
		// Intent.
		myApp.setDrawable(image);

		Intent intent = new Intent();
		intent.putExtra("ktv", ktv);

		intent.setClass(ResultActivity.this, InformationActivity.class);
		startActivity(intent);
	    }
	});
    }

    /**
     * 
     * 设置底部显示
     * 
     * @param (int
     *            footerType)(0 加载更多 1 连接错误 2 没有更多数据 3 全部隐藏) 描述
     * @return (无)
     */
    public void hidenFooter(int footerType) {
	// Any value other than 0 to 3 leaves all three footer views unchanged.
	if (footerType == 0) {
	    Log.d("showMsg", "success");
	    load.setVisibility(View.VISIBLE);
	    netError.setVisibility(View.GONE);
	    noMoreItem.setVisibility(View.GONE);
	} else if (footerType == 1) {
	    load.setVisibility(View.GONE);
	    netError.setVisibility(View.VISIBLE);
	    noMoreItem.setVisibility(View.GONE);
	} else if (footerType == 2) {
	    load.setVisibility(View.GONE);
	    netError.setVisibility(View.GONE);
	    noMoreItem.setVisibility(View.VISIBLE);
	} else if (footerType == 3) {
	    load.setVisibility(View.GONE);
	    netError.setVisibility(View.GONE);
	    noMoreItem.setVisibility(View.GONE);
	}
    }

    /**
     * Called from a listener's onLocationChanged with the first fix. Clearing isLocationing stops
     * the back key from rolling back the sort.
     */
    public void location(Location location) {
	isLocationing = false;
	DecimalFormat format = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.US));
	latitude = Double.parseDouble(format.format(location.getLatitude()));
	longitude = Double.parseDouble(format.format(location.getLongitude()));
	// Stored in MyApp because GetDataThread reads the coordinates from there, not from these
	// fields.
	myApp.setLatitude(latitude);
	myApp.setLongitude(longitude);
	// 关闭定位
	if (gpsListener != null) {
	    lm.removeUpdates(gpsListener);
	}
	if (networkListener != null) {
	    lm.removeUpdates(networkListener);
	}
	// Posts what 0 to locationHandler, which closes the progress dialog and reloads page 1.
	locationHandler.sendEmptyMessage(0);
    }

    public void bindLocationListener(String locationProvider,
	    LmListener lmListener) {
	if (locationProvider == null || "".equals(locationProvider)) {
	    Toast.makeText(this, "获取定位设备失败", Toast.LENGTH_SHORT).show();
	    return;
	}
	// Asks for updates at most every 1000 ms with no minimum distance.
	lm.requestLocationUpdates(locationProvider, 1000, 0, lmListener);
    }

    class GetDataThread extends Thread {

	/**
	 * True fetches page 1 and replaces the list; false fetches the next page and appends it.
	 */
	private boolean reQuery;

	public GetDataThread(boolean reQuery) {
	    this.reQuery = reQuery;
	}

	@Override
	public void run() {
	    isConnect = true;
	    Message msg = handler.obtainMessage();
	    XmlWebData webData = new XmlWebData();
	    Map<String, String> map = new HashMap<String, String>();
	    List<KTV> page = new ArrayList<KTV>();
	    String reply = null;
	    if (reQuery) {
		currentPage = 1;
		// arg2 -1 tells handler to replace the list, 0 to append.
		msg.arg2 = -1;
	    } else {
		currentPage++;
		msg.arg2 = 0;
	    }
	    map.put("storeType", ktvTypeValue + "");
	    map.put("sortType", sortTypeValue + "");
	    map.put("pageSize", pageSize + "");
	    map.put("pageCurrent", currentPage + "");
	    // Coordinates are sent only for a distance sort or nearby search, and only once MyApp
	    // holds them.
	    if ((sortTypeValue == 0 || searchType == 0)
		    && myApp.getLatitude() != null
		    && myApp.getLongitude() != null) {
		map.put("wd", myApp.getLatitude().toString());
		map.put("jd", myApp.getLongitude().toString());
	    } else {
		map.put("wd", "360");
		map.put("jd", "360");
	    }

	    // Nearby search (0) adds no area or keyword parameters.
	    switch (searchType) {

	    case 1:
		map.put("storeType", "-1");
		map.put("areaid", areaId + "");
		break;

	    case 2:
		map.put("storeType", "-1");
		map.put("keyword", "");
		map.put("areaid", areaId + "");
		break;

	    case 3:
		map.put("keyword", keyword);
		map.put("areaid", areaId + "");
		break;

	    case 4:
		map.put("keyword", "");
		map.put("areaid", areaId + "");
		break;
	    }

	    try {
		// Search type picks the service method: 0 nearby, 1 new stores, all others the general
		// store list.
		if (searchType == 0) {
		    reply = webData.getString("GetRoundStores", map);
		} else if (searchType == 1) {
		    reply = webData.getString("GetNewsStore", map);
		} else {
		    reply = webData.getString("GetStoreList", map);
		}
		// An empty or null reply is reported as a network error (what 1).
		if ("".equals(reply) || reply == null) {
		    msg.what = 1;
		} else {
		    ktvListHandler = new KTVListHandler();
		    ParseUtil.parse(reply, ktvListHandler);

		    page = ktvListHandler.getKtvListData();
		    msg.arg1 = ktvListHandler.getTotalCount();
		    // A zero or missing total leaves the earlier totalCount in place.
		    if (msg.arg1 > 0) {
			totalCount = msg.arg1;
			Log.e("showMsg", totalCount + "<=====totalCount");
		    }
		    if (totalCount > 0) {
			msg.what = 0;
			msg.obj = page;
		    }
		    // An empty or missing page overrides the result with what 2, the no-more-items footer.
		    if (page == null || page.size() == 0) {
			msg.what = 2;
		    }
		}
	    } catch (Exception e) {
		msg.what = 1;
		Log.d("showMsg", "ResultActivity  error-!!!!!!!!!!!!!!!!!!!!");
	    } finally {
		System.out.println("<><>" + reply);
		// Sending in finally means every request reaches handler, which clears isConnect.
		handler.sendMessage(msg);
	    }
	}
    }

    /**
     * Created in a field initializer on the main thread, so replies are handled there and may
     * touch views.
     */
    Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == 0) {
		@SuppressWarnings("unchecked")
		List<KTV> page = (List<KTV>) msg.obj;
		adapter.setLength(totalCount);
		if (msg.arg2 < 0) {
		    // A requery swaps in the thread's new list; later pages are appended to it.
		    ktvListData = page;
		} else {
		    ktvListData.addAll(page);
		}
		if (ktvListData == null) {
		    Toast.makeText(ResultActivity.this, "网络异常",
			    Toast.LENGTH_SHORT).show();
		} else {
		    // With 23 total and pages of 10, sizes 10 and 20 keep the loading footer; at 23 the
		    // footer is hidden.
		    if (ktvListData.size() < totalCount) {
			hidenFooter(0);
		    } else if (ktvListData.size() >= totalCount) {
			hidenFooter(3);
		    }
		    adapter.setList(ktvListData);

		}

	    } else if (msg.what == 1) {
		// Shows the error footer, whose retry button reloads the same page.
		hidenFooter(1);
	    } else if (msg.what == 2) {
		hidenFooter(2);
	    }
	    adapter.notifyDataSetChanged();
	    // Re-enables scroll loading and the sort dialog.
	    isConnect = false;
	}
    };

    /**
     * Only onLocationChanged acts; provider and status changes are ignored.
     */
    class LmListener implements LocationListener {

	public void onLocationChanged(Location location) {
	    Log.e("showMsg", "change");

	    if (location != null) {

		location(location);
	    }

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
    }

    Handler locationHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Closes the "locating" dialog opened by the distance sort choice.
	    progressDialog.dismiss();
	    if (msg.what == 0) {
		ktvListData.clear();
		hidenFooter(0);
		adapter.setList(ktvListData);
		adapter.notifyDataSetChanged();
		new GetDataThread(true).start();
	    } else {
		Toast.makeText(ResultActivity.this, "定位失败", Toast.LENGTH_SHORT)
			.show();
	    }
	}

    };

    @Override
    public void onResume() {
	super.onResume();
	search.setPressed(true);
	MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// A distance sort still locating stops with the screen.
	if (gpsListener != null) {
	    lm.removeUpdates(gpsListener);
	}
	if (networkListener != null) {
	    lm.removeUpdates(networkListener);
	}
    }

}
