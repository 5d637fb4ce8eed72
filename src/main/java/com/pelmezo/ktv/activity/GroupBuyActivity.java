/*
 * An activity with two tabs, each a paged list loaded from a web service: group-buy deals, fetched
 * at start, and coupons, fetched the first time their tab is clicked. A worker thread builds the
 * page parameters, calls XmlWebData.getString, parses the reply and posts a Message to that list's
 * main-thread Handler. The Handler then replaces or extends the list and sets the list's footer.
 * Scroll listeners ask for the next page when the list stops at its footer, and the isConnect
 * flags stop a second request from starting. Tapping a row fetches that store, plus its coupon and
 * group buy when it has them, and opens InformationActivity.
 */
package com.pelmezo.ktv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.pelmezo.ktv.adapter.CouponAdapter1;
import com.pelmezo.ktv.adapter.GroupBuyAdapter;
import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.model.GroupBuy;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.CouponHandler;
import com.pelmezo.ktv.parsehandler.CouponListHandler;
import com.pelmezo.ktv.parsehandler.GroupBuyHandler;
import com.pelmezo.ktv.parsehandler.GroupBuyListHandler;
import com.pelmezo.ktv.parsehandler.KTVListHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupBuyActivity extends BaseActivity{   
	private GroupBuyAdapter groupBuyAdapter;
	private CouponAdapter1 couponAdapter;
	private ListView lvGroupBuy;
	private ListView lvCoupon;
	private ArrayList<GroupBuy> groupBuyList = new ArrayList<GroupBuy>();
	private ArrayList<Coupon> couponList = new ArrayList<Coupon>();
	private GroupBuyListHandler groupBuyListHandler;
	private CouponListHandler couponListHandler;
	/**
	 * Index of the last visible row, counting the footer. It is refreshed on every scroll and
	 * compared with the adapter count when scrolling stops.
	 */
	private int lastItemIndex;
	private int lastItemIndex1;
	private View listFooter;
	private View load;
	private View netError;
	private View noMoreItem;
	private View listFooter1;
	private View load1;
	private View netError1;
	private View noMoreItem1;
	private Button retry;
	private Button retry1;
	/**
	 * The page last requested. GetDataThread raises it before it sends the request, so after a
	 * failure it already points at the failed page.
	 */
	private int currentPage =1;
	private int pageSize = 10;
	private int currentPage1 =1;
	private int pageSize1 = 10;
	private String areaid;
	/**
	 * True while a group-buy page request is running. The scroll listener and the thread set it,
	 * and the handler clears it after every message, whatever the outcome.
	 */
	private boolean isConnect = false;
	private boolean isConnect1 = false;
	private SharedPreferences locationPreference;
	/**
	 * The server's total item count. It is only overwritten by a positive parsed total, so a reply
	 * without a total keeps the earlier value.
	 */
	private int totalCount;
	private int totalCount1;
	private TextView tvTabGroupBuy;
	private TextView tvTabCoupon;
	private KTV ktv;
	private CouponHandler couponHandler;
	private GroupBuy groupBuy;
	private GroupBuyHandler groupBuyHandler;
	/**
	 * Makes the coupon list load lazily on the first click of the coupon tab rather than in
	 * onCreate.
	 */
	private boolean isFirstLoadCouponList = true;
	private Coupon coupon;
	private String ktvId;
	private KTVListHandler ktvListHandler;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupbuy);
		MyApplicationExit.getInstance().addActivity(this);
		search.setPressed(true);
		locationPreference = getSharedPreferences("city_param_info", Context.MODE_PRIVATE);
    	// If no city has been stored yet, the area id falls back to "1".
    	areaid = locationPreference.getString("city_id", "1");  
    	
		initWidget();
		
		groupBuyAdapter = new GroupBuyAdapter(groupBuyList,this);
		lvGroupBuy.setAdapter(groupBuyAdapter);
		lvGroupBuy.setFocusable(false);
		// The first page is loaded with reQuery true. The handler then replaces the list and
		// attaches the item click listener.
		new GetDataThread(true).start();
		couponAdapter = new CouponAdapter1(couponList,this);
		lvCoupon.setAdapter(couponAdapter);
		lvCoupon.setFocusable(false);
	}

	private void initWidget() {
		tvTabGroupBuy = (TextView) findViewById(R.id.tv_tab_groupbuy);
		tvTabCoupon = (TextView) findViewById(R.id.tv_tab_coupon);
		tvTabGroupBuy.setOnClickListener(new TvTabOnclickListener());
		tvTabCoupon.setOnClickListener(new TvTabOnclickListener());
		lvGroupBuy = (ListView)findViewById(R.id.lv_groupbuy);
		lvCoupon = (ListView)findViewById(R.id.lv_coupon);
		listFooter = getLayoutInflater().inflate(R.layout.list_footer, null);
		load = listFooter.findViewById(R.id.load_item);
		netError = listFooter.findViewById(R.id.net_error);
		noMoreItem = listFooter.findViewById(R.id.no_more_item);
		retry = ((Button)netError.findViewById(R.id.retry));
		load.setVisibility(View.VISIBLE);
		retry.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The footer goes back to its loading view before the reload. The page is stepped
				// back so that the thread, which adds one, asks for the same page again. For
				// example, page 3 fails, currentPage stays 3, it is set to 2, and the thread
				// requests 3.
				hidenFooter(0);
				groupBuyAdapter.notifyDataSetChanged();
				currentPage = currentPage - 1;
				new GetDataThread(false).start();
			}
		});
		// The footer is added as a non-selectable row at index getCount(), which is what the
		// scroll check looks for.
		lvGroupBuy.addFooterView(listFooter, null, false);
		lvGroupBuy.setOnScrollListener(new ListOnScrollListener());
		listFooter1 = getLayoutInflater().inflate(R.layout.list_footer, null);
		load1 = listFooter1.findViewById(R.id.load_item);
		netError1 = listFooter1.findViewById(R.id.net_error);
		noMoreItem1 = listFooter1.findViewById(R.id.no_more_item);
		retry1 = ((Button)netError1.findViewById(R.id.retry));
		load1.setVisibility(View.VISIBLE);
		retry1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hidenFooter1(0); 
				couponAdapter.notifyDataSetChanged();
				currentPage1 = currentPage1 - 1;
				new GetDataThread1(false).start();
			}
		});
		lvCoupon.addFooterView(listFooter1, null, false);
		lvCoupon.setOnScrollListener(new ListOnScrollListener1());
	}
	
	/**
	 * Sets the group-buy footer: 0 shows loading, 1 shows the network error with its retry button,
	 * 2 shows no-more-items and disables the list, and 3 hides all three once every item is
	 * loaded.
	 */
	public void hidenFooter(int state) {
			if (state == 0) {
				Log.d("showMsg", "success");
				load.setVisibility(View.VISIBLE);
				netError.setVisibility(View.GONE);
				noMoreItem.setVisibility(View.GONE);
			} else if (state == 1) {
				load.setVisibility(View.GONE);
				netError.setVisibility(View.VISIBLE);
				noMoreItem.setVisibility(View.GONE);
			} else if (state == 2) {
				load.setVisibility(View.GONE);
				netError.setVisibility(View.GONE);
				noMoreItem.setVisibility(View.VISIBLE);
				lvGroupBuy.setEnabled(false);
			} else if (state == 3) {
				load.setVisibility(View.GONE);
				netError.setVisibility(View.GONE);
				noMoreItem.setVisibility(View.GONE);
				
			}

	}
	/**
	 * The same four footer states as hidenFooter, applied to the coupon list's footer and list.
	 */
	public void hidenFooter1(int state) {
		if (state == 0) {
			Log.d("showMsg", "success");
			load1.setVisibility(View.VISIBLE);
			netError1.setVisibility(View.GONE);
			noMoreItem1.setVisibility(View.GONE);
		} else if (state == 1) {
			load1.setVisibility(View.GONE);
			netError1.setVisibility(View.VISIBLE);
			noMoreItem1.setVisibility(View.GONE);
		} else if (state == 2) {
			load1.setVisibility(View.GONE);
			netError1.setVisibility(View.GONE);
			noMoreItem1.setVisibility(View.VISIBLE);
			lvCoupon.setEnabled(false);
		} else if (state == 3) {
			load1.setVisibility(View.GONE);
			netError1.setVisibility(View.GONE);
			noMoreItem1.setVisibility(View.GONE);
			
		}

}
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
	  class ListOnItemClickListener implements OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Each tap creates a new dialog in the shared field. getKTVHandler dismisses
				// whichever dialog the field holds when the store reply arrives.
				progressDialog = new ProgressDialog(GroupBuyActivity.this); 
				progressDialog.setMessage("请稍后...");
				progressDialog.show();
				// The store id comes from the tag on the store-name view in the tapped row. With
				// no tag, no request is started.
				TextView tv = (TextView)view.findViewById(R.id.groupbuy_item_storename);
				if(tv.getTag()!=null)
				{
					ktvId = tv.getTag().toString();
					new Thread(new GetKtvData()).start();
				}
			
			}
		}
	  class ListOnItemClickListener1 implements OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				progressDialog = new ProgressDialog(GroupBuyActivity.this); 
				progressDialog.setMessage("请稍后...");
				progressDialog.show();
				// Coupon rows are read through the same view id and tag as group-buy rows. After
				// that, both paths share GetKtvData and getKTVHandler.
				TextView tv = (TextView)view.findViewById(R.id.groupbuy_item_storename);
				if(tv.getTag()!=null)
				{
					ktvId = tv.getTag().toString();
					new Thread(new GetKtvData()).start();
				}
			
			}
		}
		// listview滚动事件监听类
		class ListOnScrollListener implements OnScrollListener {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// When the footer is on screen this equals the adapter count. For example, with 10
				// items the footer is row 10, and first=5 with visible=6 gives 10.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到最后一条记录
				if (lastItemIndex == groupBuyAdapter.getCount()
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE&&totalCount!=0){
	
					// Loads the next page only if no request is running and the adapter's count
					// differs from the length set from totalCount. This stops paging once every
					// item is shown.
					if (!isConnect&& groupBuyAdapter.getCount() != groupBuyAdapter.getLength()) {
						isConnect = true;
						new GetDataThread(false).start();
					
					}
					}
				}
			}
		class ListOnScrollListener1 implements OnScrollListener {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					// Works the same way as the group-buy listener, using the coupon adapter, flag
					// and total.
					lastItemIndex1 = firstVisibleItem + visibleItemCount - 1;
				
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到最后一条记录
				if (lastItemIndex1 == couponAdapter.getCount()
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE&&totalCount1!=0){
						
						if (!isConnect1&&couponAdapter.getCount() != couponAdapter.getLength()) {
							// The isConnect1 flag is set here, before the thread starts, so a
							// second idle event during the request does nothing.
							Log.i("total",String.valueOf(couponAdapter.getCount())+" "+couponAdapter.getLength()+" "+lastItemIndex1);
							isConnect1 = true;
							new GetDataThread1(false).start();
						}
					
						}
				}
			}
		/**
		 * Runs on the main thread, so the adapter and views are only touched here. The value of
		 * what selects the case: 0 is a page of data, 1 is a failed request and 2 means the server
		 * has no items.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					ArrayList<GroupBuy> newPageGroupBuyList = (ArrayList<GroupBuy>) msg.obj;
					Log.i("newPageGroupBuyList",String.valueOf(newPageGroupBuyList.size()));
					// The adapter learns the total before the list changes, so the scroll check
					// can compare it with the count.
					groupBuyAdapter.setLength(totalCount);
					// A negative arg2 marks a reQuery. The list is replaced, and the item click
					// listener is attached only once the first page exists.
					if(msg.arg2<0)
					{
						lvGroupBuy.setOnItemClickListener(new ListOnItemClickListener());
						groupBuyList = newPageGroupBuyList;
					}
					else
					{	groupBuyList.addAll(newPageGroupBuyList);
				}
					if (groupBuyList!= null) {
						// A loading footer stays while items remain, so scrolling to it fetches
						// more. With totalCount 25, 20 items keep footer state 0 and 25 items hide
						// it with state 3.
						if (groupBuyList.size() < totalCount  ) {
							hidenFooter(0);
						} else if (groupBuyList.size() >= totalCount) {
							hidenFooter(3);
							
						}
						groupBuyAdapter.setGroupBuyList(groupBuyList);
					} else {
						Toast.makeText(GroupBuyActivity.this, "网络异常", 500).show();
					}
					break;
				case 1:
					
					hidenFooter(1);
					break;
				case 2:
					hidenFooter(2);
				}
				// The adapter is refreshed and the flag cleared after every kind of message, so a
				// failure still allows another scroll or retry.
				groupBuyAdapter.notifyDataSetChanged();
				isConnect = false;
			}
		};
		private Handler handler1 = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
				
					ArrayList<Coupon> newPageCouponList = (ArrayList<Coupon>) msg.obj;
					Log.i("newPageGroupBuyList",String.valueOf(newPageCouponList.size()));
					// Sets the coupon total on the adapter before the list changes, as the
					// group-buy handler does.
					couponAdapter.setLength(totalCount1);;
					// A negative arg2 again marks the first load: the coupon list is replaced and
					// the coupon item click listener is attached.
					if(msg.arg2<0)
					{
						lvCoupon.setOnItemClickListener(new ListOnItemClickListener1());
						couponList = newPageCouponList;
					}
					else
					{	
						couponList.addAll(newPageCouponList);
					}
					if (couponList!= null) {
						Log.i("total",String.valueOf(couponList.size())+" "+totalCount1);
						if (couponList.size() < totalCount1  ) {
							hidenFooter1(0);
						} else if (couponList.size() >= totalCount1) {
							hidenFooter1(3);
							
						}
						couponAdapter.setCouponList(couponList);
					} else {
						Toast.makeText(GroupBuyActivity.this, "网络异常", 500).show();
					}
					break;
				case 1:
					
					hidenFooter1(1);
					break;
				case 2:
					hidenFooter1(2);
				}
				couponAdapter.notifyDataSetChanged();
				isConnect1 = false;
			}
		};
		/**
		 * Fetches one page of group buys off the main thread. The reQuery argument chooses between
		 * reloading from page 1 and fetching the page after currentPage.
		 */
		class GetDataThread extends Thread {
			private boolean reQuery;
			public GetDataThread(boolean reQuery)
			{
				this.reQuery = reQuery;
			}
			public void run() {
				// Also set here so that requests started from onCreate or retry, which skip the
				// scroll listener, are guarded as well.
				isConnect = true;
				
				Message msg = handler.obtainMessage();
				XmlWebData xwd = new XmlWebData();
				Map<String, String> map = new HashMap<String, String>();
				 ArrayList<GroupBuy> newPageGroupBuyList = new ArrayList<GroupBuy>() ;
				if(reQuery)
				{
					currentPage = 1;
					// arg2 tells the handler whether to replace the list (-1) or append to it (0).
					msg.arg2 = -1;
				}
				else
				{
					currentPage = currentPage + 1;
					msg.arg2 = 0;
				}
				// The request asks for the page size, the page number and the stored area id.
				map.put("pagesize",pageSize+"");
				map.put("pagecurrent", currentPage+"");
				map.put("areaid", areaid+"");
				try {
					String str = xwd.getString("gettuaninfo", map);
					Log.i("团购Url",str);
					// A null or empty reply is treated as a network failure (what 1), the same as
					// an exception.
					if (str != null && !str.equals("")) {
					
					groupBuyListHandler = new GroupBuyListHandler();
					ParseUtil.parse(str, groupBuyListHandler);
					 newPageGroupBuyList = groupBuyListHandler.getGroupBuyList();
					msg.arg1 = groupBuyListHandler.getTotalCount();
					Log.i("newPageGroupBuyList",String.valueOf(newPageGroupBuyList.size())+" "+str);
					// A page without a positive total leaves totalCount unchanged.
					if (msg.arg1 > 0) {
						totalCount = msg.arg1;
					}
					
					// A page with items is sent even while totalCount is still 0, so handleMessage
					// always gets a list with what 0; an empty page with no total is set to 2 below.
					if (totalCount > 0 || newPageGroupBuyList.size() > 0) {
						msg.what = 0;
						msg.obj = newPageGroupBuyList;
					} 
					if(newPageGroupBuyList.size()==0&&totalCount==0) {
						msg.what = 2;
						}

				} else {
					msg.what = 1;
					}
					
				} catch (Exception e) {
					msg.what = 1;
				} finally {
					// Sending in finally guarantees one message per request, so isConnect is
					// always reset in the handler.
					handler.sendMessage(msg);
				}
			}
		}
		/**
		 * Works like GetDataThread for coupons, but sends the area id under the key "arear" and
		 * calls GetVoucherListByArea.
		 */
		class GetDataThread1 extends Thread {
			private boolean reQuery;
			public GetDataThread1(boolean reQuery)
			{
				this.reQuery = reQuery;
			}
			public void run() {
				isConnect1 = true;
				
				Message msg = handler1.obtainMessage();
				XmlWebData xwd = new XmlWebData();
				Map<String, String> map = new HashMap<String, String>();
				 ArrayList<Coupon> newPageCouponList = new ArrayList<Coupon>() ;
				if(reQuery)
				{
					currentPage1 = 1;
					msg.arg2 = -1;
				}
				else
				{
					currentPage1 = currentPage1 + 1;
					msg.arg2 = 0;
				}
				map.put("pagesize",pageSize1+"");
				map.put("pagecurrent", currentPage1+"");
				map.put("arear", areaid+"");
				try {
					String str = xwd.getString("GetVoucherListByArea", map);
					Log.i("优惠券Url",str);
					if (str != null && !str.equals("")) {
					
					couponListHandler = new CouponListHandler();
					ParseUtil.parse(str, couponListHandler);
					 newPageCouponList = couponListHandler.getCouponList();
					msg.arg1 = couponListHandler.getTotalCount();
					Log.i("newPageCouponList",String.valueOf(newPageCouponList.size())+" "+str);
					if (msg.arg1 > 0) {
						totalCount1 = msg.arg1;
					}
					if (totalCount1 > 0 || newPageCouponList.size() > 0) {
						msg.what = 0;
						msg.obj = newPageCouponList;
					} 
					// Unlike the group-buy thread, an empty coupon page becomes what 2 whatever
					// totalCount1 holds. hidenFooter1(2) then shows no-more-items and disables the
					// coupon list.
					if(newPageCouponList==null||newPageCouponList.size()==0) {
						msg.what = 2;
						}
				} else {
					msg.what = 1;
					}
					
				} catch (Exception e) {
					msg.what = 1;
				} finally {
					// As in the group-buy thread, sending in finally ensures handler1 receives
					// exactly one message per request, so isConnect1 is always cleared.
					handler1.sendMessage(msg);
				}
			}
		}
		class TvTabOnclickListener  implements OnClickListener{

			@Override
			public void onClick(View v) {
				// The chosen tab gets black text and the tab background, and the other tab gets
				// white text on a transparent background. Only the matching list stays visible.
				if(v.equals(tvTabGroupBuy))
				{
					tvTabCoupon.setTextColor(getResources().getColor(R.color.white));
					tvTabCoupon.setBackgroundColor(getResources().getColor(R.color.transparent));
					tvTabGroupBuy.setTextColor(getResources().getColor(R.color.black));
					tvTabGroupBuy.setBackgroundResource(R.drawable.tab_background);
					lvCoupon.setVisibility(View.GONE);
					lvGroupBuy.setVisibility(View.VISIBLE);
				}
				else if(v.equals(tvTabCoupon))
				{
					// The coupon fetch starts before the tab is drawn. The flag is cleared
					// straight away, so later clicks only switch views.
					if(isFirstLoadCouponList)
					{
						new GetDataThread1(true).start();
						isFirstLoadCouponList = false;
					}
						
					tvTabGroupBuy.setTextColor(getResources().getColor(R.color.white));
					tvTabGroupBuy.setBackgroundColor(getResources().getColor(R.color.transparent));
					tvTabCoupon.setTextColor(getResources().getColor(R.color.black));
					tvTabCoupon.setBackgroundResource(R.drawable.tab_background);
					lvCoupon.setVisibility(View.VISIBLE);
					lvGroupBuy.setVisibility(View.GONE);
				}
			}
			
		}
		/**
		 * Fetches the tapped store by ktvId and keeps the first parsed store. It fetches one
		 * coupon when ishasV is 1 and the store's group buy when isHasT is 1, putting all three
		 * into a Bundle.
		 */
		class GetKtvData implements Runnable{

			@Override
			public void run() {
				// A new Message has what 0. It only stays 0 if the store reply and every extra
				// fetch that was needed came back non-empty.
				Message msg = new Message();
				try
				{
					XmlWebData xwd = new XmlWebData();
					String paramKtv = "storeID=" + ktvId;
					Bundle bundle = new Bundle();
					String ktvStr = xwd.getString("GetSingleStoreForClient",paramKtv);
					if (ktvStr != null&&!"".equals(ktvStr)) {
						msg.what = 0;
						ktvListHandler = new KTVListHandler();
						ParseUtil.parse(ktvStr, ktvListHandler);
						// If no store is parsed, get(0) throws, the catch sets what 2 and the
						// handler shows an error.
						ktv = ktvListHandler.getKtvListData().get(0);
						bundle.putSerializable("ktv", ktv);
						if(ktv.ishasV==1)
						{
							String paramCoupon = "pagesize=1&pagecurrent=1&storeid="
								+ ktvId;
							String couponStr = xwd.getString("GetVoucherListForClient",paramCoupon);
							if (couponStr != null&&!"".equals(couponStr)) {
								couponHandler= new CouponHandler();
								ParseUtil.parse(couponStr, couponHandler);
								coupon = couponHandler.getCoupon();
								bundle.putSerializable("coupon", coupon);
							}else {
								// An empty coupon reply marks the request failed but the method
								// carries on. The bundle is still attached, but the handler
								// ignores it because what is 2.
								msg.what = 2;
								
							}
						}
						if(ktv.isHasT==1)
						{
							String paramGroup = "storeid=" + ktvId;
							String groupStr = xwd.getString("GetTuanByStore",paramGroup);
							if (groupStr != null&&!"".equals(groupStr)) {
								groupBuyHandler = new GroupBuyHandler();
								ParseUtil.parse(groupStr, groupBuyHandler);
								groupBuy = groupBuyHandler.getGroupBuy();
								bundle.putSerializable("groupbuy", groupBuy);
							} else {
								msg.what = 2;
								
							}
						}
						msg.obj = bundle;
			
					} else {
						msg.what = 2;
				}
			} catch (Exception e) {
				msg.what = 2;
			}
				finally {
					// The message is always sent so the progress dialog is dismissed even after an
					// exception.
					getKTVHandler.sendMessage(msg);
			}
			}
			
		}
		/**
		 * On what 0 it opens InformationActivity with dataFrom set and the extras ktv, coupon and
		 * groupbuy. Any other value shows a retry toast, and both paths dismiss the dialog.
		 */
		private Handler getKTVHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Bundle bundle = (Bundle)msg.obj;
					Intent intent = new Intent(GroupBuyActivity.this, InformationActivity.class);
					intent.putExtra("dataFrom", "GroupBuyActivity");
					intent.putExtras(bundle);
					startActivity(intent);
					progressDialog.dismiss();
					
				} else {
					Toast.makeText(GroupBuyActivity.this, "请求错误，请重试", Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
			}
		};
}
