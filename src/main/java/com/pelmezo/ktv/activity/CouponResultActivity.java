/*
 * Lists KTV venues fetched page by page from the GetLateLyVoucherList call and opens a venue's
 * detail screen with its first voucher. GetDataThread fetches a page on a worker thread and posts
 * it to handler. handler replaces or extends ktvListData, sets the footer state and clears
 * isConnect. The scroll listener asks for the next page when the list comes to rest on the footer.
 * A row click shows a progress dialog and runs GetCouponData, whose result reaches
 * getCouponHandler to launch InformationActivity or show a toast.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.KTVAndCouponAdapter;
import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.CouponHandler;
import com.pelmezo.ktv.parsehandler.KtvAndCouponListHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示有优惠券的KTV列表的结果界面
 */
public class CouponResultActivity extends BaseActivity {
	private int pageSize = 30; // 配置
	private int currentPage; // 当前页号
	private int lastItemIndex;// 滑动到最后一行的索引号
	private int totalCount; // (服务端)总数
	/**
	 * True while a page request runs: the scroll listener and GetDataThread set it, and only
	 * handler clears it.
	 */
	private boolean isConnect = false; // 判断(如有)连接
	/**
	 * Page size choices; sizeIndex picks one for the pageSize parameter, e.g. index 0 asks for 10
	 * rows.
	 */
	private String[] size = { "10", "20", "30" };
	private int sizeIndex = 0;
	private TextView sizeImg;
	private List<KTV> ktvListData = new ArrayList<KTV>(); // init
	private KTVAndCouponAdapter adapter;
	private ListView ktvList;
	private TextView title;
	private String sortTypeValue;
	private View listFooter;
	private View load;
	private View netError;
	private Button retry;
	private View noMoreItem;
	private View errorView;
	private KTV ktv;
	private ProgressDialog progressDialog;
	private MyApp myApp;
	private SharedPreferences locationPreference;
	private Coupon coupon;
	private String storeType;
	private String areaId;;
	private KtvAndCouponListHandler ktvListHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result);
		MyApplicationExit.getInstance().addActivity(this);
		myApp = (MyApp) getApplicationContext();
		locationPreference = getSharedPreferences("city_param_info", MODE_PRIVATE);
		// The area id comes from the city_param_info preferences and falls back to "2" when no
		// city is stored.
		areaId = locationPreference.getString("city_id", "2");
		Intent intent = getIntent();

		sortTypeValue = intent.getStringExtra("type");
		storeType = intent.getStringExtra("storetype");

		customTitleBar(intent.getStringExtra("titleContent"));

		adapter = new KTVAndCouponAdapter(this, ktvListData);
		// Until the server reports a total, totalCount and the adapter length equal the chosen
		// page size.
		totalCount = Integer.parseInt(size[sizeIndex]);
		adapter.setLength(totalCount);
		ktvListHandler = new KtvAndCouponListHandler();
		ktvList = (ListView) findViewById(R.id.ktvList);
		listFooter = getLayoutInflater().inflate(R.layout.list_footer, null);
		load = listFooter.findViewById(R.id.load_item);
		netError = listFooter.findViewById(R.id.net_error);
		noMoreItem = listFooter.findViewById(R.id.no_more_item);
		load.setVisibility(View.VISIBLE);
		load.setFocusable(false);
		load.setSelected(false);

		// The footer is added before setAdapter because older ListView versions reject
		// addFooterView once an adapter is set.
		ktvList.addFooterView(listFooter);
		ktvList.setAdapter(adapter);
		ktvList.setFocusable(false);
		ktvList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//当ktvl列表数据为0，或者点击的时最后一项，不响应 
				if (ktvListData.size() != 0&&ktvListData.size() != position) {
					progressDialog = new ProgressDialog(
							CouponResultActivity.this);
					progressDialog.setMessage("请求中，请稍后...");
					progressDialog.show();
					ktv = ktvListData.get(position);
					ktv.ishasV=1;
					Log.e("syso", ktv.imageUrl + "");
					// The row image travels through the application object rather than through the
					// intent.
					Drawable drawable = adapter.getImage(ktv.imageUrl);
					myApp.setDrawable(drawable);
					new Thread(new GetCouponData(ktv.id)).start();
				}

			}
		});
		ktvList.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Since the footer follows the adapter's rows, lastItemIndex equal to getCount
				// means the footer is on screen; a page loads only if the list is also idle, the
				// count differs from the adapter length and no request is running.
				if (lastItemIndex == adapter.getCount()
						&& adapter.getCount() != adapter.getLength()
						&& scrollState == SCROLL_STATE_IDLE && !isConnect) {

					if(totalCount!=0){
						// Set here on the UI thread as well as in run, so another idle event
						// cannot start a second thread before the first one begins.
						isConnect = true;
						new GetDataThread(false).start();

					}
				}

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible position, footer included; e.g. first row 5 with 6
				// visible rows gives 10.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		retry = (Button) netError.findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(CouponResultActivity.this, "couponResult_retry_click");
				hidenFooter(0);
				adapter.notifyDataSetChanged();
				// GetDataThread(false) increments currentPage before asking, so stepping back
				// first makes the retry ask for the same page that failed.
				currentPage--;
				new GetDataThread(false).start();
			}
		});
		new GetDataThread(true).start();
	}

	/**
	 * 参数含义，0正在加载，1网络错误，2没有更多数据，3全部隐藏
	 * 
	 * @param status
	 */
	public void hidenFooter(int status) {
		// 加载
		if (status == 0) {
			load.setVisibility(View.VISIBLE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
			// 无数据，显示网络
		} else if (status == 1) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.VISIBLE);
			noMoreItem.setVisibility(View.GONE);
			// 加载完毕
		} else if (status == 2) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.VISIBLE);
			// 有数据
		} else if (status == 3) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
		}

	}

	/**
	 * @param titleContent
	 */
	public void customTitleBar(String titleContent) {
		sizeImg = (TextView) findViewById(R.id.sort);
		sizeImg.setText("条数");

		// The size label starts hidden, so the picker dialog below can only open after the view is
		// made visible.
		sizeImg.setVisibility(View.INVISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(titleContent);

		sizeImg.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CouponResultActivity.this);
				builder.setSingleChoiceItems(size, sizeIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								sizeIndex = which;
								// A new size clears the list and requeries from page 1, so rows of
								// different page sizes never mix.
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
		// Highlights the ranking tab on each resume, because BaseActivity.onStart highlights no
		// tab for this class.
		ranking.setPressed(true);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Runs on the UI thread: what 0 carries a page in obj, 1 means a failed request and 2 an empty
	 * page.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				List<KTV> page = (List<KTV>) msg.obj;
				adapter.setLength(totalCount);
				// arg2 below zero marks a requery, so the page replaces the list; otherwise it is
				// appended to the rows already shown.
				if (msg.arg2 < 0) {
					ktvListData = page;
				} else {
					ktvListData.addAll(page);
				}

				if (ktvListData == null) {
					Toast.makeText(CouponResultActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();

				} else {
					// The loading row stays while fewer rows than totalCount are held and hides
					// once the total is reached; e.g. 30 of 45 keeps it.
					if (ktvListData.size() < totalCount) {
						hidenFooter(0);
					} else if (ktvListData.size() >= totalCount) {
						hidenFooter(3);
					}
					adapter.setList(ktvListData);
				}
			}
			// 请求错误
			else if (msg.what == 1) {
				hidenFooter(1);
			}// 无数据
			else if (msg.what == 2) {
				hidenFooter(2);
			}
			adapter.notifyDataSetChanged();
			// Cleared after every message, errors included, so a later scroll can start another
			// load.
			isConnect = false;
		}
	};

	class GetDataThread extends Thread {
		private boolean reQuery;

		public GetDataThread(boolean reQuery) {
			this.reQuery = reQuery;
		}

		public void run() {
			isConnect = true;
			Message msg = handler.obtainMessage();
			XmlWebData xwd = new XmlWebData();
			Map<String, String> map = new HashMap<String, String>();
			// A requery restarts at page 1 and tags arg2 with -1; a follow-up page increments
			// currentPage and tags arg2 with 0.
			if (reQuery) {
				currentPage = 1;
				msg.arg2 = -1;
			} else {
				currentPage++;
				msg.arg2 = 0;
			}
			map.put("areaid", areaId);
			map.put("type", "" + sortTypeValue);
			map.put("storeType", storeType);
			map.put("pageSize", size[sizeIndex] + "");
			map.put("pageCurrent", currentPage + "");
			String reply =null;
			try {
				reply = xwd.getString("GetLateLyVoucherList", map);
				if (!"".equals(reply) && reply != null) {
					List<KTV> page = new ArrayList<KTV>();
					ParseUtil.parse(reply, ktvListHandler);
					page=ktvListHandler.getKtvListData();
					// arg1 carries the server's total, and only a positive value replaces
					// totalCount, so a reply without a total keeps the previous count.
					msg.arg1 = ktvListHandler.getTotalCount();
					Log.e("syso", msg.arg1+"<====msg.arg1");
					if (msg.arg1 > 0) {
						totalCount = msg.arg1;
						Log.e("showMsg", totalCount+"<=====totalCount");

					}
					if (totalCount > 0) {
						msg.what = 0;
						msg.obj=page;
					}
					// A null or empty page turns the message into what 2 even after what 0 was
					// set, so the footer shows no more items.
					if (page == null || page.size() == 0) {// 无返回值
						msg.what = 2;
					}

				} else {// 网络请求错误
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
				Log.d("tb", "NewCouponResultActivity..exception ...   error...");
			}finally{

				// Sent in finally so handler always runs and resets isConnect, even when the
				// request or parsing throws.
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Fetches only the venue's first voucher, with page size 1 and page 1, and wraps it in a
	 * Bundle with a dataFrom marker for InformationActivity.
	 */
	class GetCouponData implements Runnable {
		String ktvId;

		public GetCouponData(String ktvId) {
			super();
			this.ktvId = ktvId;
		}

		public void run() {

			Message msg = new Message();
			XmlWebData xwd = new XmlWebData();
			try {
				String couponParam = "pagesize=1&pagecurrent=1&storeid=" + ktvId;
				String couponStr = xwd.getString("GetVoucherListForClient",
						couponParam);

				if (couponStr != null && !"".equals(couponStr)) {

					msg.what = 0;
					CouponHandler couponHandler = new CouponHandler();
					ParseUtil.parse(couponStr, couponHandler);
					coupon = couponHandler.getCoupon();
					Bundle bundle = new Bundle();

					bundle.putSerializable("coupon", coupon);

					bundle.putString("dataFrom", "CouponResultActivity");
					msg.obj = bundle;

				} else {
					// Empty replies and exceptions both become what 2, which getCouponHandler
					// shows as a retry toast.
					msg.what = 2;
				}
			} catch (Exception e) {
				msg.what = 2;

			} finally {
				getCouponHandler.sendMessage(msg);
			}

		}
	}

	Handler getCouponHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Dismisses first in both outcomes the dialog that the row click showed before
			// starting this request.
			progressDialog.dismiss();
			if (msg.what == 0) {
				Intent intent = new Intent(CouponResultActivity.this,
						InformationActivity.class);
				// ktv holds the venue from the row click, and the extras add the parsed coupon
				// with its dataFrom marker.
				intent.putExtra("ktv", ktv);
				intent.putExtras((Bundle) msg.obj);
				CouponResultActivity.this.startActivity(intent);
			} else {
				Toast.makeText(CouponResultActivity.this, "请求错误，请重试",
						Toast.LENGTH_LONG).show();
			}

		}

	};

}
