/*
 * Shows one KTV store's detail screen with four tabs: store info with the three newest reviews,
 * the paged review list, the group-buy and coupon offers with running countdowns, and the paged
 * sign-in list. The KTV object arrives in the launching Intent and is stored in MyApp, and setKTV
 * reads it back from there to fill the header. Each network request runs on a new background
 * thread that calls XmlWebData, parses the XML reply with a SAX handler, stores the result in
 * fields and posts a Message to a Handler, which updates adapters and views on the main thread.
 * onResume resets paging and reloads all three lists, and a single TabListener class handles every
 * click by comparing the view it was built with against the widget fields.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.CommentAdapter;
import com.pelmezo.ktv.adapter.NewCommentAdapter;
import com.pelmezo.ktv.adapter.SignAdapter;
import com.pelmezo.ktv.model.Comment;
import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.model.GroupBuy;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;
import com.pelmezo.ktv.parsehandler.CommentHandler;
import com.pelmezo.ktv.parsehandler.CouponHandler;
import com.pelmezo.ktv.parsehandler.GroupBuyHandler;
import com.pelmezo.ktv.parsehandler.IsCollectHandler;
import com.pelmezo.ktv.parsehandler.KTVListHandler;
import com.pelmezo.ktv.parsehandler.NewCommentHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.parsehandler.SignHandler;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * KTV详情界面
 *
 */
public class InformationActivity extends Activity {
	/**
	 * Shared by the collection request and the coupon request: it is created and shown just before
	 * the worker thread starts, and dismissed in deleteHandler, fHandler or getCouponHandler when
	 * the result arrives.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set from the Intent in initData and then replaced by myApp.getKtv() in every setKTV call, so
	 * the header shows whatever KTV the application object holds.
	 */
	private KTV ktv;
	private CommentAdapter adapter;
	private NewCommentAdapter newAdapter;
	private SignAdapter signAdapter;

	private ListView newCommentList;

	/**
	 * These parse handlers are created once and reused for every page request of their list,
	 * rather than built per request like the other handlers in this class.
	 */
	private CommentHandler commentHandler = new CommentHandler();
	private NewCommentHandler newcommentHandler = new NewCommentHandler();
	private SignHandler signsCommentHandler = new SignHandler();

	private AsyncImageLoader asyncImageLoader;

	XmlWebData xmlWebData = new XmlWebData();

	/** 标签点击时标题显示内容赋值值 */
	private String strKTVName = "";
	/**
	 * Set by phoneError so that the next coupon dialog shows the "enter a correct number" hint;
	 * cleared when a valid 11-character number is sent or the dialog is cancelled.
	 */
	private boolean bCouponPhone = false; // 获取优惠券时输入手机号码错误标志
	/**
	 * Once true, a later tab3 click reuses the coupon field through loadCouponData instead of
	 * starting CouponRunnable again.
	 */
	private boolean isHadCoupon = false; // 是否含优惠券
	private boolean isTimerThread = false;// 判断计时器线程是否开启
	/**
	 * Once true, a later tab3 click reuses the groupBuy field through loadGroupData instead of
	 * starting GroupBuyRunnable again.
	 */
	private boolean isHadGroup = false;// 是否含团购
	/**
	 * At most one of each countdown is kept: loadGroupData and loadCouponData stop the old timer
	 * before creating a new one, and onDestroy stops both.
	 */
	private ScheduleRun_T groupTimer;// 团购倒计时
	private ScheduleRun_V couponTimer;// 优惠券倒计时
	/**
	 * isConnect is true from the start of mRunnable until mHandler finishes, and isConnectSign
	 * likewise for the sign list; the scroll listeners do not start another page while the flag is
	 * set.
	 */
	private Boolean isConnect = false, isConnectSign = false;// 是否连接
	private String phoneId = null;// 用户手机号码
	private String userID = null;// 用户ID
	/**
	 * pageCurrent is the next page number to request; mRunnable advances it once a response
	 * arrives, and onResume sets it back to 1.
	 */
	private int pageCurrent = 1, limit = 10; // 初始化第一页和每页有几条数据
	private int pageCurrentSign = 1, limitSign = 10; // 初始化第一页和每页有几条数据

	private String dataFrom = null;// 点击的从哪个内容推过来
	private String ktvID = null;

	/**
	 * Updated on every scroll as firstVisibleItem + visibleItemCount - 1, then compared with the
	 * adapter's last row when scrolling stops.
	 */
	private int lastItemIndex, lastItemIndexSign;// 最后一个可见条目的索引
	private List<Comment> comments = new ArrayList<Comment>();
	private List<Comment> newComments = new ArrayList<Comment>();
	private List<Comment> signs = new ArrayList<Comment>();

	/**
	 * The scroll listeners set the flag to 1 before loading the next page; the handler then
	 * appends with addList and resets it to 0, so a plain reload replaces the list.
	 */
	private int commentFlag = 0, signFlag = 0;// 0 重新设置列表，1 追加数据
	/**
	 * The item totals reported by the server; they are only overwritten when the parsed total is
	 * above zero.
	 */
	private int totalCount, totalCountSign;// 总条数

	private Coupon coupon;
	private GroupBuy groupBuy;
	private CouponHandler couponHandler;
	private GroupBuyHandler groupBuyHandler;
	private KTVListHandler ktvListHandler;

	private SharedPreferences userPreferences;
	private SharedPreferences signPreferences;

	private View errorView, newErrorView, progress_layout, nodata_layout,
			listHeader, tab1List, tab2Layout, tab3Layout, tab4Layout;
	private RatingBar bar_rb, ktv_level_rb;
	private TextView ktvName_tv, scoreMusic_tv, scoreSetting_tv, scoreSound_tv,
			scoreServe_tv, comment_tv, tab1, tab2, tab3, tab4,
			sav_tv, address_tv, tvRebate, scoreSelf_tv, groupName
			, groupDetail, groupPrice, tel_tv, groupLook, couponName,
			couponDetail, timer_v, groupTime, start_end_time, getCoupon, num_v;
	private ImageView imgUrl_img, imgCoupon, info_img,
			groupPic, couponPic;

	private Button retry, retry2, send_layout, report_error, sign_btn,
			signCommont_btn;
	private LinearLayout layoutBottom, group, couponLayout;
	private RelativeLayout tel_layout;
	private EditText couponEdtPhone;
	private ListView comment_list, sign_list;
	private AlertDialog.Builder couponPhoneBuilder; // 获取优惠券电话提示框
	private View map_layout;// 地图所在的view

	private Drawable icon, groupvDrawable, couponDrawable;

	private MyApp myApp;
	private Location location, location2;
	private LocationManager lm, locationManager;
	private String lat, lng;// 纬度、经度
	/**
	 * Device position from the network provider; both stay 0.0 until lmListener2 receives its
	 * first fix, and they are passed to SignActivity as they are.
	 */
	private double latitude, longitude;

	/**
	 * Set to true in onResume; whichever of mHandler and signHandler handles a message first
	 * consumes it and replaces its adapter list.
	 */
	private Boolean isRequest;
	/**
	 * Written by the isNoCollect thread from the server's answer and read by fRunnable to choose
	 * between deleting and adding the collection.
	 */
	private boolean isCollectBool;// true标示已经收藏，false标示未收藏
	private boolean isLogin;// 是否登录

	/**
	 * TAB选项卡点击
	 *
	 */
	class TabListener implements View.OnClickListener {
		private View view;

		public TabListener(View view) {
			this.view = view;
		}

		/**
		 * 按钮监听
		 */
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			Intent intent = new Intent();
			// Shares the store name, address and phone as plain text through the system chooser;
			// any exception from building or starting it shows a toast instead.
			if (view.equals(send_layout)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information_tellFriends_click");
				try {
					Intent it = new Intent(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_EMAIL, "share@mail.example");
					it.putExtra(
							Intent.EXTRA_TEXT,
							"我在“" + ktv.name + "”\n地址：" + ktv.address + "\n电话："
									+ ktv.phoneNum);
					it.setType("text/plain");
					startActivity(Intent.createChooser(it,
							"Choose Email Client"));
				} catch (Exception e) {
					Toast.makeText(InformationActivity.this,
							"该设备无发短信功能！", Toast.LENGTH_LONG).show();
				}

			} else if (view.equals(getCoupon)) {
				couponPhone();
			} else if (view.equals(tel_layout)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information_phone_click");
				// When the store has no phone number the toast appears once and the row stops
				// taking clicks for the rest of this screen.
				if (ktv.phoneNum != null) {
					try {
						// Hyphens are removed before dialling, so a number such as "12-34-56"
						// becomes "tel:123456".
						Intent callInter = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + ktv.phoneNum.replace("-", "")));
						startActivity(callInter);

					} catch (Exception e) {
						Toast.makeText(InformationActivity.this,
								"该设备无打电话功能！", Toast.LENGTH_LONG).show();

					}
				} else {
					Toast.makeText(InformationActivity.this, "该店铺没有电话信息",
							Toast.LENGTH_SHORT).show();
					tel_layout.setClickable(false);
				}
			} else if (view.equals(map_layout)) {
				// 跳转到地图界面
				Uri uri = Uri.parse("http://maps.google.com/maps?q="
						+ ktv.latitude + "," + ktv.longtitude);
				// The map URL puts the store's latitude and longitude in the q parameter;
				// startActivity sits in the finally block, so it runs whether or not the try block
				// completes.
				Intent mapInter = new Intent(Intent.ACTION_VIEW, uri);
				try {
					mapInter.addFlags(0);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(InformationActivity.this, "无相关地图软件", 1000)
							.show();
				} finally {
					startActivity(mapInter);
				}
			} else if (view.equals(info_img)) {// 收藏
				MobclickAgent.onEvent(InformationActivity.this,
						"information_collection_click");
				// Uses the isLogin field last set by initUserInfo, while the comment, report and
				// sign branches read the preference again at click time.
				if (!isLogin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(InformationActivity.this,
											UserSetActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					// The progress dialog is shown before fRunnable starts; fHandler or
					// deleteHandler dismisses it when the result comes back.
					progressDialog = new ProgressDialog(InformationActivity.this);
					progressDialog.setMessage("正在发送请求...");
					progressDialog.show();
					new Thread(fRunnable).start();
				}
			} else if (view.equals(comment_tv)) {// 点评
				MobclickAgent.onEvent(InformationActivity.this,
						"information_discuss_click");
				Bundle bundle = new Bundle();
				// The login flag is read again here so a login made on another screen counts
				// without waiting for onResume.
				userPreferences = getSharedPreferences("user_param_info",
						MODE_PRIVATE);
				isLogin = userPreferences.getBoolean("islogin", false);
				if (!isLogin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(InformationActivity.this,
											UserSetActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					// Discuss receives the user ID and the store ID and name through these extras.
					bundle.putString("userID", userID);
					bundle.putString("remarkStoreID", ktv.id);
					bundle.putString("remarkStoreName", ktv.name);
					intent.putExtras(bundle);
					intent.setClass(getApplicationContext(), Discuss.class);
					startActivity(intent);
				}

			} else if (view.equals(report_error)) {// 报错
				MobclickAgent.onEvent(InformationActivity.this,
						"information_wrongInfo_click");
				Bundle bundle = new Bundle();
				userPreferences = getSharedPreferences("user_param_info",
						MODE_PRIVATE);
				isLogin = userPreferences.getBoolean("islogin", false);
				if (!isLogin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(InformationActivity.this,
											UserSetActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					bundle.putString("userID", userID);
					bundle.putString("remarkStoreID", ktv.id);
					bundle.putString("remarkStoreName", ktv.name);
					intent.putExtras(bundle);
					intent.setClass(getApplicationContext(),
							FeedbackWrongInfoActivity.class);
					startActivity(intent);
				}
			} else if (view.equals(tab1)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information1_click");
				// The first tab shows the bare store name as the title and puts the info list
				// (header plus newest reviews) back into layoutBottom.
				ktvName_tv.setText(ktv.name);
				isTimerThread = false;
				tab1.setSelected(true);
				tab2.setSelected(false);
				tab3.setSelected(false);
				tab4.setSelected(false);
				layoutBottom.removeAllViews();
				layoutBottom.addView(tab1List);
				address_tv.setFocusable(true);
			} else if (view.equals(tab2)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information2_click");
				ktvName_tv.setText("点评：" + ktv.name);
				isTimerThread = false;
				tab1.setSelected(false);
				tab2.setSelected(true);
				tab3.setSelected(false);
				tab4.setSelected(false);
				layoutBottom.removeAllViews();
				layoutBottom.addView(tab2Layout);
			} else if (view.equals(tab3)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information3_click");
				ktvName_tv.setText("优惠：" + ktv.name);
				// Before either request finishes, layoutBottom holds the progress view when the
				// store has a group buy or a coupon, or the no-data view otherwise; loadGroupData
				// and loadCouponData later replace it with tab3Layout.
				isTimerThread = true;
				tab4.setSelected(false);
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(true);

				layoutBottom.removeAllViews();
				if (ktv.isHasT == 1 || ktv.ishasV == 1) {
					layoutBottom.addView(progress_layout);
				} else {
					layoutBottom.addView(nodata_layout);
				}

				// The first visit fetches from the server; later visits, or a screen opened from
				// the coupon or group-buy list, reuse the cached objects.
				if (!isHadGroup) {
					new Thread(new GroupBuyRunnable()).start();
				} else {
					loadGroupData();
					showView();
				}

				if (!isHadCoupon) {
					new Thread(new CouponRunnable()).start();
				} else {
					loadCouponData();
					showView();
				}
			} else if (view.equals(tab4)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information4_click");
				ktvName_tv.setText("签到：" + ktv.name);
				tab4.setSelected(true);
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(false);
				layoutBottom.removeAllViews();
				// The sign tab layout is given fill-parent size in both directions before it is
				// added, so the sign list can use the whole area below the tabs.
				tab4Layout
						.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
				layoutBottom.addView(tab4Layout);
			} else if (view.equals(retry)) {
				// errorView is shared by the comment adapter and the sign adapter, so its retry
				// button resets both to state 0 and reloads both lists.
				adapter.setState(0);
				new Thread(mRunnable).start();
				signAdapter.setState(0);
				new Thread(signRunnable).start();
			} else if (view.equals(retry2)) {
				// newErrorView belongs only to the newest-reviews list, so this retry reloads just
				// those three items.
				newAdapter.setState(0);
				new Thread(newRunnable).start();

			} else if (view.equals(groupLook)) {
				// The "view" link opens the group-buy URL in a browser through ACTION_VIEW and
				// needs groupBuy to be loaded first.
				String url = groupBuy.getTuanUrl();
				Uri uri = Uri.parse(url);
				Intent web = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(web);
			} else if (view.equals(sign_btn)) {
				// Checks only whether the GPS provider is enabled, and offers the system location
				// settings screen when it is not.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InformationActivity.this);
					builder.setTitle("提示");
					builder.setMessage("无法获得您的位置信息，必须打开设置中的位置选项。现在就进行设置？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"android.settings.LOCATION_SOURCE_SETTINGS");
									startActivityForResult(intent, 0);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					Bundle bundle = new Bundle();
					userPreferences = getSharedPreferences("user_param_info",
							MODE_PRIVATE);
					isLogin = userPreferences.getBoolean("islogin", false);
					if (!isLogin) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								InformationActivity.this);
						builder.setTitle("提示");
						builder.setMessage("您还没有登录，是否要登录？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setClass(
												InformationActivity.this,
												UserSetActivity.class);
										startActivity(intent);
										dialog.dismiss();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										dialog.dismiss();
									}
								});
						builder.create().show();
					} else {
						bundle.putString("userID", userID);
						bundle.putString("remarkStoreID", ktv.id);
						bundle.putString("remarkStoreName", ktv.name);
						// SignActivity gets the store's coordinates and the device's coordinates;
						// the device values are 0.0 if no network fix has arrived yet.
						bundle.putDouble("lat", ktv.latitude);
						bundle.putDouble("lng", ktv.longtitude);
						bundle.putDouble("latitude", latitude);
						bundle.putDouble("longitude", longitude);
						intent.putExtras(bundle);
						intent.setClass(getApplicationContext(),
								SignActivity.class);
						startActivity(intent);
					}
				}

			} else if (view.equals(signCommont_btn)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information_sign_click");
				// This button only reports the click event and shows a toast.
				Toast.makeText(getApplicationContext(), "签到", Toast.LENGTH_SHORT).show();
			} else if (view.equals(imgUrl_img)) {
				MobclickAgent.onEvent(InformationActivity.this,
						"information_selectImg_click");
				// Opens ShowKTVImageActivity with the store's image URL and its ID and name.
				Bundle bundle = new Bundle();
				bundle.putString("userID", userID);
				bundle.putString("remarkStoreID", ktv.id);
				bundle.putString("remarkStoreName", ktv.name);
				bundle.putString("storeImg", ktv.imageUrl);
				intent.putExtras(bundle);
				intent.setClass(getApplicationContext(),
						ShowKTVImageActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * The order matters: initWidget must run before the adapters, which take errorView and
	 * newErrorView; initData needs the adapters and myApp; icon must be loaded before setKTV,
	 * which uses it as the fallback image; and tab1 must be selected so setKTV picks the plain
	 * title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);

		// 添加Activity到堆栈
		MyApplicationExit.getInstance().addActivity(this);

		// Both preference files are opened before initUserInfo, which reads userId and islogin
		// from the first one.
		userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
		signPreferences = getSharedPreferences("sign_params", MODE_PRIVATE);

		initUserInfo();

		// Network location updates are requested with a 3000 ms minimum interval and no distance
		// limit; lmListener2 keeps the first fix and removes itself. A failure is only logged,
		// leaving latitude and longitude at 0.0.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 通过网络
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 3000, 0, lmListener2);
		} catch (Exception e) {
			Log.d("tb", "locationManager NETWORK_PROVIDER error...");
		}
		initWidget();

		// newAdapter shows newErrorView, while signAdapter and adapter both show the same
		// errorView.
		newAdapter = new NewCommentAdapter(InformationActivity.this, newErrorView);
		signAdapter = new SignAdapter(this, errorView);
		adapter = new CommentAdapter(this, errorView);

		initListener();
		initData();
		this.icon = getResources().getDrawable(R.drawable.icon2);
		tab1.setSelected(true);
		setKTV();
		// Because && binds tighter than ||, the condition is true when dataFrom is either
		// "CouponResultActivity" or "GroupBuyActivity", and the screen then opens on the offers
		// tab using the coupon and group buy passed in the Intent.
		if (dataFrom != null && "CouponResultActivity".equals(dataFrom)
				|| "GroupBuyActivity".equals(dataFrom)) {
			setCoupon();
		}
		// Asks the server whether this user has collected the store; the answer sets isCollectBool
		// and the star image.
		new Thread(isNoCollect).start();// 初始化是否收藏
		userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
		signPreferences = getSharedPreferences("sign_params", MODE_PRIVATE);
		// The login state is read again from preferences, and again in onResume, so a login made
		// in UserSetActivity applies without restarting.
		initUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 结束倒计时
		if (groupTimer != null) {
			// Cancelling the Timer ends its thread; without this, the countdown tasks would keep
			// posting messages to the handlers after the screen is gone.
			groupTimer.stop();
		}
		if (couponTimer != null) {
			couponTimer.stop();
		}
	}

	/**
	 * Runs after onCreate and after returning from another screen, so user state and the header
	 * are refreshed and all three lists reload from page 1.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d("showMsg", "--resume--");
		initUserInfo();
		setKTV();
		// 网络加载数据,初始化数据
		pageCurrent = 1;
		pageCurrentSign = 1;
		// All three lists start as new empty lists and isRequest is set, so the first handler to
		// run replaces its adapter contents rather than appending.
		isRequest = true;
		comments = new ArrayList<Comment>();
		newComments = new ArrayList<Comment>();
		signs = new ArrayList<Comment>();
		// Each list's adapter is attached again right after its load thread starts; the results
		// reach the same adapters later through the handlers.
		new Thread(newRunnable).start();
		newCommentList.setAdapter(newAdapter);
		new Thread(mRunnable).start();
		comment_list.setAdapter(adapter);
		new Thread(signRunnable).start();
		sign_list.setAdapter(signAdapter);
	}

	/**
	 * Missing preferences give an empty user ID and false, so a user who never logged in is
	 * treated as logged out.
	 */
	private void initUserInfo() {
		// 初始化登录用户的编号
		userID = userPreferences.getString("userId", "");

		// 初始化用户是否登录
		isLogin = userPreferences.getBoolean("islogin", false);
	}

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		// These layouts are inflated without a parent and are added to or removed from
		// layoutBottom by the tab clicks; widgets inside them must be found on the inflated view,
		// not with the activity's findViewById.
		progress_layout = getLayoutInflater().inflate(
				R.layout.coustom_progressbar, null);
		nodata_layout = getLayoutInflater().inflate(R.layout.no_data, null);

		tab1 = (TextView) findViewById(R.id.tab1);
		tab2 = (TextView) findViewById(R.id.tab2);
		tab3 = (TextView) findViewById(R.id.tab3);
		tab4 = (TextView) findViewById(R.id.tab4);

		// tab3Layout holds both the group-buy block and the coupon block; showView decides which
		// of them is visible.
		tab2Layout = getLayoutInflater().inflate(R.layout.tab2, null);
		tab3Layout = getLayoutInflater().inflate(R.layout.tab3, null);
		tab4Layout = getLayoutInflater().inflate(R.layout.tab4, null);

		sign_btn = (Button) tab4Layout.findViewById(R.id.sign_btn);
		signCommont_btn = (Button) tab4Layout.findViewById(R.id.sign_comment);

		// The store header is inflated separately and later added as the header row of the
		// newest-reviews list in initData.
		listHeader = getLayoutInflater().inflate(R.layout.information_header,
				null);
		layoutBottom = (LinearLayout) findViewById(R.id.coment);
		tab1List = getLayoutInflater().inflate(R.layout.tab1_list, null);
		// Assumes the application class is MyApp; the KTV and its cached image are shared through
		// it.
		myApp = (MyApp) getApplicationContext();

		comment_list = (ListView) tab2Layout.findViewById(R.id.comment_list);
		comment_list.setFocusable(false);

		newCommentList = (ListView) tab1List
				.findViewById(R.id.newcomment_list);
		newCommentList.setFocusable(false);

		sign_list = (ListView) tab4Layout.findViewById(R.id.sign_list);
		sign_list.setFocusable(false);
		// tab3布局的控件
		group = (LinearLayout) tab3Layout.findViewById(R.id.group);
		groupName = (TextView) tab3Layout.findViewById(R.id.groupname);
		groupDetail = (TextView) tab3Layout.findViewById(R.id.groupdetail);
		groupPrice = (TextView) tab3Layout.findViewById(R.id.groupPrice);
		groupPic = (ImageView) tab3Layout.findViewById(R.id.groupPic);
		groupTime = (TextView) tab3Layout.findViewById(R.id.groupTime);
		groupLook = (TextView) tab3Layout.findViewById(R.id.groupLook);

		couponLayout = (LinearLayout) tab3Layout.findViewById(R.id.coupon);
		couponName = (TextView) tab3Layout.findViewById(R.id.couponname);
		couponDetail = (TextView) tab3Layout.findViewById(R.id.coupondetail);
		couponPic = (ImageView) tab3Layout.findViewById(R.id.couponPic);
		timer_v = (TextView) tab3Layout.findViewById(R.id.timer_v);
		start_end_time = (TextView) tab3Layout
				.findViewById(R.id.start_end_time);
		getCoupon = (TextView) tab3Layout.findViewById(R.id.getcoupon);
		num_v = (TextView) tab3Layout.findViewById(R.id.num_v);

		// tab1布局的控件
		info_img = (ImageView) findViewById(R.id.r);
		comment_tv = (TextView) tab2Layout.findViewById(R.id.Comment_tv);
		imgUrl_img = (ImageView) listHeader.findViewById(R.id.imgUrl_img);
		// 初始化KTV名称显示栏
		ktvName_tv = (TextView) findViewById(R.id.title);

		ktv_level_rb = (RatingBar) listHeader.findViewById(R.id.ktv_level_rb);
		tvRebate = (TextView) listHeader.findViewById(R.id.info_rebate);
		imgCoupon = (ImageView) listHeader.findViewById(R.id.img_coupon);
		imgCoupon.setVisibility(View.INVISIBLE);
		bar_rb = (RatingBar) listHeader.findViewById(R.id.bar_rb);
		scoreMusic_tv = (TextView) listHeader.findViewById(R.id.scoreMusic_tv);

		scoreSetting_tv = (TextView) listHeader
				.findViewById(R.id.scoreSetting_tv);
		scoreSound_tv = (TextView) listHeader.findViewById(R.id.scoreSound_tv);
		scoreServe_tv = (TextView) listHeader.findViewById(R.id.scoreServe_tv);
		scoreSelf_tv = (TextView) listHeader.findViewById(R.id.scoreSelf_tv);

		sav_tv = (TextView) listHeader.findViewById(R.id.sav_tv);

		address_tv = (TextView) listHeader.findViewById(R.id.address_tv);

		tel_tv = (TextView) listHeader.findViewById(R.id.call_tv);
		tel_layout = (RelativeLayout) listHeader.findViewById(R.id.phone_lay);

		send_layout = (Button) listHeader.findViewById(R.id.send_btn);
		report_error = (Button) listHeader.findViewById(R.id.report_error_btn);
		map_layout = listHeader.findViewById(R.id.address_lay);

		// 请求数据异常时的布局
		errorView = getLayoutInflater().inflate(R.layout.net_error, null);
		newErrorView = getLayoutInflater().inflate(R.layout.new_net_error,
				null);
		// Each retry button belongs to its error layout, which the adapters display when a load
		// fails.
		retry = (Button) errorView.findViewById(R.id.retry);
		retry2 = (Button) newErrorView.findViewById(R.id.new_retry);
	}

	private void isShouCang() {

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 初始化Bundle对象
		Intent intent = getIntent();
		// 从Bundle对象中查询KTV数据
		ktv = (KTV) intent.getExtras().get("ktv");
		// The Intent extras must carry a KTV under "ktv"; without it this toString call throws a
		// NullPointerException.
		Log.e("showMsg", ktv.toString());
		// The group buy and coupon extras may be absent; they are read only when setCoupon runs
		// for a screen opened from the coupon or group-buy list.
		groupBuy = (GroupBuy) intent.getExtras().get("groupbuy");
		coupon = (Coupon) intent.getExtras().get("coupon");

		// 获取页面的请求数据源
		dataFrom = intent.getStringExtra("dataFrom");

		// 给程序全局变量赋值
		myApp.setKtv(ktv);

		// tab1List is placed in layoutBottom here, so the info tab is showing on first display.
		try {
			layoutBottom.addView(tab1List);
			// The header is added here, before onResume gives newCommentList its adapter, because
			// ListView header views are added before setAdapter.
			newCommentList.addHeaderView(listHeader);
			comment_list.setAdapter(adapter);
			sign_list.setAdapter(signAdapter);
		} catch (Exception e) {
			Log.e("showMsg", "error!!!!!!!!!!!!!!!!!!!!!!!!!");
			e.printStackTrace();
		}
	}

	/**
	 * 初始化显示KTV基本信息
	 */
	private void setKTV() {

		// Fills the header from myApp's KTV: ratings, discount, coupon icon, address, image, title
		// and scores. myApp.getDrawable() is a cached store image; when it is null the image is
		// loaded from the network instead.
		Drawable img = myApp.getDrawable();

		// 判断店铺的总评是否为空，为空默认为0星，不为空取回总评数显示星级
		ktv = myApp.getKtv();
		// An empty or missing total gives zero stars; otherwise the text must be an integer
		// string, because Integer.parseInt throws on anything else.
		if (ktv.total == null || "".equals(ktv.total)) {
			ktv_level_rb.setRating(0);
		} else {
			ktv_level_rb.setRating(Integer.parseInt(ktv.total));
		}

		// A rebate of 100 hides the discount label; other values are divided by 10, so 85 is shown
		// as "8.5折".
		if (ktv.rebate == 100) {
			tvRebate.setVisibility(View.INVISIBLE);
		} else {
			tvRebate.setVisibility(View.VISIBLE);
			tvRebate.setText(String.valueOf(ktv.rebate / (float) 10) + "折");
		}
		if (ktv.ishasV == 0) {
			imgCoupon.setVisibility(View.INVISIBLE);
		} else {
			imgCoupon.setVisibility(View.VISIBLE);
		}
		// A screen opened from the coupon results always shows the coupon icon, even when ishasV
		// is 0.
		if (dataFrom != null && "CouponResultActivity".equals(dataFrom)) {
			imgCoupon.setVisibility(View.VISIBLE);
		}
		address_tv.setText("地址：" + ktv.address.trim());

		if (ktv.isLady == 0) {
			bar_rb.setVisibility(View.GONE);
		} else {
			// ladyLevel is parsed only when isLady is not 0, so it must then be an integer string.
			int ktvLadyLevel = Integer.parseInt(ktv.ladyLevel);
			bar_rb.setRating(ktvLadyLevel);
		}

		// Without a cached image, a non-empty imageUrl is loaded asynchronously with
		// Constant.IMG_PREFIX in front, and the callback falls back to icon when loading returns
		// null; an empty URL shows icon at once.
		if (img == null) {
			asyncImageLoader = AsyncImageLoader.getAsyncImageLoader();
			if (ktv.imageUrl != null && !"".equals(ktv.imageUrl)) {
				asyncImageLoader.loadDrawable(
						Constant.IMG_PREFIX + ktv.imageUrl, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (imageDrawable == null) {
									imgUrl_img.setImageDrawable(icon);
								} else {
									imgUrl_img.setImageDrawable(imageDrawable);
								}
							}
						});
			} else {
				imgUrl_img.setImageDrawable(icon);
			}

		} else {
			imgUrl_img.setImageDrawable(img);

		}
		// The title prefix follows the selected tab; with none selected, strKTVName keeps its
		// previous value.
		if (tab1.isSelected()) {
			strKTVName = ktv.name;
		}
		if (tab2.isSelected()) {
			strKTVName = "点评：" + ktv.name;
		}
		if (tab3.isSelected()) {
			strKTVName = "优惠：" + ktv.name;
		}
		if (tab4.isSelected()) {
			strKTVName = "签到：" + ktv.name;
		}

		ktvName_tv.setText(strKTVName);
		// Titles of 9 to 15 characters get size 15 and longer ones size 12; titles of 8 or fewer
		// keep the current size, so a size set earlier stays in place.
		if (strKTVName.length() > 8 && strKTVName.length() <= 15) {
			ktvName_tv.setTextSize(15);
		}
		if (strKTVName.length() > 15) {
			ktvName_tv.setTextSize(12);
		}
		// selfService must not be null here; only the string "1" shows "有".
		if (ktv.selfService.equals("1")) {
			scoreSelf_tv.setText("有");
		} else {
			scoreSelf_tv.setText("无");
		}
		// A null score shows "0"; the music and service scores get a trailing space and the other
		// two do not.
		scoreMusic_tv.setText(ktv.song == null ? "0" + " " : ktv.song + " ");// 默认“0”
		scoreServe_tv.setText(ktv.service == null ? "0" + " " : ktv.service
				+ " ");// 默认“0”
		scoreSetting_tv.setText(ktv.environment == null ? "0"
				: ktv.environment);// 默认“0”
		scoreSound_tv.setText(ktv.sound == null ? "0" : ktv.sound);// 默认“0”
		// The cast drops the fractional part of the price, so 99.9 is shown as "￥99".
		sav_tv.setText("￥" + (int) ktv.price);
		// Both null and empty phone numbers show "电话：无".
		if (ktv.phoneNum == null || "".equals(ktv.phoneNum)) {
			tel_tv.setText("电话：无");
		} else {
			tel_tv.setText("电话：" + ktv.phoneNum);
		}
	}

	/**
	 * 从优惠券列表点击跳转时界面显示
	 */
	private void setCoupon() {
		// Selects the offers tab directly and fills it from the group buy and coupon passed in the
		// Intent, setting the cache flags so a later tab3 click does not fetch them again.
		ktvName_tv.setText("优惠：" + ktv.name);
		isTimerThread = true;
		tab4.setSelected(false);
		tab1.setSelected(false);
		tab2.setSelected(false);
		tab3.setSelected(true);
		layoutBottom.removeAllViews();
		// loadGroupData reads groupBuy, which must have come from the Intent for this path;
		// likewise loadCouponData needs coupon.
		if (ktv.isHasT == 1) {
			loadGroupData();
			isHadGroup = true;
		}
		if (ktv.ishasV == 1) {
			loadCouponData();
			isHadCoupon = true;
		}
		showView();
	}

	/**
	 * 各个TAB选项卡点击监听事件
	 *
	 * 初始化所有需要点击事件的页面布局
	 */
	private void initListener() {
		// Every click target gets its own TabListener holding that view; the two scroll listeners
		// below drive paging of the review and sign lists.
		tab1.setOnClickListener(new TabListener(tab1));
		tab2.setOnClickListener(new TabListener(tab2));
		tab3.setOnClickListener(new TabListener(tab3));
		tab4.setOnClickListener(new TabListener(tab4));
		info_img.setOnClickListener(new TabListener(info_img));
		imgUrl_img.setOnClickListener(new TabListener(imgUrl_img));
		comment_tv.setOnClickListener(new TabListener(comment_tv));

		groupLook.setOnClickListener(new TabListener(groupLook));
		sign_btn.setOnClickListener(new TabListener(sign_btn));
		tel_layout.setOnClickListener(new TabListener(tel_layout));
		send_layout.setOnClickListener(new TabListener(send_layout));
		report_error.setOnClickListener(new TabListener(report_error));
		map_layout.setOnClickListener(new TabListener(map_layout));
		getCoupon.setOnClickListener(new TabListener(getCoupon));
		retry.setOnClickListener(new TabListener(retry));
		retry2.setOnClickListener(new TabListener(retry2));

		comment_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The next page loads only when scrolling stops, the last visible row is the
				// adapter's last row, and count minus one differs from the length set from the
				// server total.
				if (lastItemIndex == adapter.getCount() - 1
						&& adapter.getCount() - 1 != adapter.getLength()
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The empty branch drops the scroll event while a page request is already
					// running.
					if (isConnect) {

					} else {
						commentFlag = 1;
						new Thread(mRunnable).start();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// For example, with firstVisibleItem 5 and 6 visible rows, lastItemIndex becomes
				// 10.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		sign_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Same paging test as the review list, using the sign adapter, lastItemIndexSign
				// and isConnectSign.
				if (lastItemIndexSign == signAdapter.getCount() - 1
						&& signAdapter.getCount() - 1 != signAdapter.getLength()
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (isConnectSign) {

					} else {
						Log.d("showMsg", "---->>>signList loading");
						signFlag = 1;
						new Thread(signRunnable).start();
					}

				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				lastItemIndexSign = firstVisibleItem + visibleItemCount - 1;
			}
		});
	}

	/**
	 * @param msg
	 *            收藏对话框显示信息
	 */
	private void builderCollect(String msg) {
		// A plain one-button message dialog used by deleteHandler and fHandler to report the
		// collection result.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 加载评论的线程
	 */
	private Runnable mRunnable = new Runnable() {

		// Loads one page of reviews; the handler reads the comments and totalCount fields rather
		// than msg.obj.
		public void run() {
			isConnect = true;
			Message msg = new Message();
			try {
				// With limit 10 and pageCurrent 2, this sends
				// "PageSize=10&PageCurrent=2&storeID=<id>&start=0".
				String params = "PageSize=" + limit + "&PageCurrent="
						+ pageCurrent + "&storeID=" + ktv.id + "&start=0";

				String comment = xmlWebData.getString(
						"GetStroeRemarksForClient", params);
				if (("".equals(comment) && comment == null)) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					// The page number advances as soon as a reply arrives, before parsing, so a
					// reply that fails to parse still moves paging on to the next page.
					pageCurrent++;

					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(comment.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(commentHandler);
					reader.parse(inputSource);

					// comments now holds the handler's list for this reply; mHandler either
					// replaces the adapter list with it or appends it.
					comments = commentHandler.getCommentList();
					// A reply whose total is 0 leaves totalCount at its previous value, and
					// msg.arg1 stays 0.
					if (commentHandler.getTotalCount() > 0) {
						msg.arg1 = commentHandler.getTotalCount();
						totalCount = msg.arg1;
					}
					// what 0 means items arrived and 1 means an empty page; what 2, set in the
					// catch block, means the request or parse failed.
					if (comments.size() == 0) {
						msg.what = 1;
					} else if (comments.size() > 0) {
						msg.what = 0;
						msg.obj = comments;
					}
				}
			} catch (Exception e) {
				// On failure comments is set to an empty list, so the handler's setList or addList
				// adds nothing.
				msg.what = 2;
				comments = new ArrayList<Comment>();
				System.out.println("CommentsError####" + e.getMessage());
			} finally {
				// The message is sent from finally, so mHandler runs on every outcome and clears
				// isConnect.
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 获取评论线程数据的时候加载进度条，加载出评论数据，读取数据异常时显示重新请求的按钮，没有取到数据的时候提示无数据的字样
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// With 25 total items and 10 per page, pages 1 and 2 give list sizes 10 and 20, below
			// 25, so state 0; page 3 makes 25, so the list size becomes 24 and the state 3.
			if (msg.what == 0) {
				adapter.setLength(totalCount);
			}

			else if (msg.what == 1) {
				adapter.setState(1);
			} else if (msg.what == 2) {
				adapter.setState(2);
			}
			// isRequest takes priority over commentFlag, so the first result after onResume
			// replaces the list even if a scroll set commentFlag to 1 in the meantime.
			if (isRequest) {
				adapter.setList(comments);
				isRequest = false;
			} else if (commentFlag == 0) {
				adapter.setList(comments);
			} else if (commentFlag == 1) {
				adapter.addList(comments);
				commentFlag = 0;
			}
			Log.e("ck", adapter.getList().size() + "");

			// The adapter state is 0 when more pages remain, 3 when everything is loaded (the list
			// size is then reduced by one), and 1 when the server reports no items at all. A failed
			// load keeps state 2, its error row with the retry button.
			if (adapter.getList().size() < totalCount) {
				adapter.setState(0);
			} else if (adapter.getList().size() >= totalCount
					&& totalCount != 0) {
				adapter.setListSize(adapter.getList().size() - 1);
				adapter.setState(3);
			} else if (totalCount == 0 && msg.what != 2) {
				adapter.setState(1);
			}
			adapter.notifyDataSetChanged();
			isConnect = false;
		}
	};

	/**
	 * 加载最新评论的线程
	 */
	private Runnable newRunnable = new Runnable() {

		public void run() {

			Message msg = new Message();
			try {
				// Always asks for page 1 with a page size of 3, independent of the paging fields
				// used by mRunnable.
				String params = "PageSize=" + 3 + "&PageCurrent=" + 1 + "&storeID="
						+ ktv.id + "&start=0";
				String comment = xmlWebData.getString(
						"GetStroeRemarksForClient", params);
				if (("".equals(comment) && comment == null)) {
					msg.what = 2;
				} else {
					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(comment.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(newcommentHandler);
					reader.parse(inputSource);

					newComments = newcommentHandler.getCommentList();
					if (newComments.size() > 0) {
						msg.what = 0;
					} else if (newComments.size() == 0) {
						msg.what = 1;
					}
				}
			} catch (Exception e) {
				msg.what = 2;
				System.out.println("NewComments-Error####" + e.getMessage());
			} finally {
				newHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * 最新评论加载方式
	 *
	 */
	Handler newHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				newAdapter.setState(0);
			} else if (msg.what == 1) {
				newAdapter.setState(1);
			} else if (msg.what == 2) {
				newAdapter.setState(2);
			}
			newAdapter.setList(newComments);
			// When fewer than three reviews are shown and the state is not "no data", the list
			// size is set to the count minus one, so two reviews give a list size of 1.
			if (newComments.size() < 3 && msg.what != 1) {
				newAdapter.setListSize(newComments.size() - 1);
			}
			newAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * 加载签到列表的线程
	 */
	private Runnable signRunnable = new Runnable() {

		public void run() {
			isConnectSign = true;
			// obtainMessage binds the message to signHandler, so sendMessage delivers it on the
			// main thread.
			Message msg = signHandler.obtainMessage();
			try {
				// The sign list uses its own lower-case parameter names and page counter:
				// pageSize, pageIndex and storeId.
				String params = "pageSize=" + limitSign + "&pageIndex="
						+ pageCurrentSign + "&storeId=" + ktv.id;
				String comment = xmlWebData.getString(
						"GetSignListByStore", params);
				if (("".equals(comment) && comment == null)) {
					msg.what = 2;
				} else {
					// As with reviews, the sign page counter advances before the reply is parsed.
					pageCurrentSign++;

					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(comment.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(signsCommentHandler);
					reader.parse(inputSource);

					signs = signsCommentHandler.getCommentList();
					Log.d("showMsg", "signList--->" + signs.size());
					if (signsCommentHandler.getTotalCount() > 0) {
						msg.arg1 = signsCommentHandler.getTotalCount();
						totalCountSign = msg.arg1;
					}
					if (signs.size() == 0) {
						msg.what = 1;
					} else if (signs.size() > 0) {
						msg.what = 0;
						msg.obj = signs;
					}
				}
			} catch (Exception e) {
				msg.what = 2;
				signs = new ArrayList<Comment>();
				Log.e("showMsg", "SignListError####" + e.getMessage());
			} finally {
				signHandler.sendMessage(msg);
			}
		}
	};

	private Handler signHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// what 0 records the server total as the adapter length; the size checks below then
			// choose state 0, 3 or 1.
			if (msg.what == 0) {
				signAdapter.setLength(totalCountSign);
			} else if (msg.what == 1) {
				signAdapter.setState(1);
			} else if (msg.what == 2) {
				signAdapter.setState(2);
			}
			if (isRequest) {
				signAdapter.setList(signs);
				isRequest = false;
			} else if (signFlag == 0) {
				signAdapter.setList(signs);
			} else if (signFlag == 1) {
				signAdapter.addList(signs);
				signFlag = 0;
			}
			Log.d("showMsg", "signAdapter----->" + signAdapter.getList().size());
			// Same rules as the comment list: 0 means more pages, 3 means all loaded, 1 means the
			// server total is zero; a failed load keeps state 2.
			if (signAdapter.getList().size() < totalCountSign) {
				signAdapter.setState(0);
			} else if (signAdapter.getList().size() >= totalCountSign
					&& totalCountSign != 0) {
				signAdapter.setListSize(signAdapter.getList().size() - 1);
				signAdapter.setState(3);
			} else if (totalCountSign == 0 && msg.what != 2) {
				signAdapter.setState(1);
			}
			signAdapter.notifyDataSetChanged();
			isConnectSign = false;
		}
	};

	/**
	 * 位置变化监听，只输出日志
	 */
	private final LocationListener locationListener = new LocationListener() {
		// Logs the coordinates of each non-null fix and stores nothing.
		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.i("showMsg", "Location changed : Lat: "
						+ location.getLatitude() + " Lng: "
						+ location.getLongitude());
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * 加载是否收藏线程
	 */
	private Runnable isNoCollect = new Runnable() {

		public void run() {
			IsCollectHandler isCollectHandler = new IsCollectHandler();
			// A message from obtainMessage starts with what 0, so any exception below leaves 0 and
			// the star is shown as not collected while isCollectBool keeps its previous value.
			Message msg = isNoCollectHandler.obtainMessage();

			try {
				XmlWebData xmlWebData = new XmlWebData();
				String params = "userID=" + userID + "&storeID=" + ktv.id;
				String param = xmlWebData.getString("isCollection",
						params);
				InputSource inputSource = new InputSource(
						new ByteArrayInputStream(param.getBytes()));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(isCollectHandler);
				reader.parse(inputSource);
				// Only the exact string "true" counts as collected; any other value, including a
				// different case, gives what 0.
				String rs = isCollectHandler.getRs();// 判断是否已收藏
				if (rs.equals("true")) {
					msg.what = 1;
					isCollectBool = true;
				} else {
					msg.what = 0;
					isCollectBool = false;
				}
				Log.d("showMsg", "isNo---" + rs);
			} catch (Exception e) {

			}

			// The message is sent after the try block, so the star image is refreshed on success
			// and on failure.
			isNoCollectHandler.sendMessage(msg);

		}
	};

	Handler isNoCollectHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				info_img.setImageResource(R.drawable.discuss_star_on);
			}
			if (msg.what == 0) {
				info_img.setImageResource(R.drawable.discuss_star_off);
			}
		}
	};

	private Runnable fRunnable = new Runnable() {
		public void run() {

			// Two messages are obtained up front, but only one is sent: deleteMsg when the store
			// is already collected, collectMsg otherwise.
			Message collectMsg = fHandler.obtainMessage();
			Message deleteMsg = deleteHandler.obtainMessage();
			BooleanHandler booleanHandler = new BooleanHandler();

			// 获取用户名
			String userName = userPreferences.getString("username", "");

			// isCollectBool decides the action: collected stores are removed by user name,
			// uncollected ones are added by user ID.
			if (isCollectBool) {
				// 取消收藏

				try {

					String params = "username=" + userName + "&storeid=" + ktv.id;
					String param = xmlWebData.getString(
							"DeleteUserCollection", params);
					Log.d("showMsg", "values:" + params);
					Log.d("showMsg", "parameters:" + param);
					if (("".equals(param) || param == null)) {
						Log.d("showMsg", "param is null");
						deleteMsg.what = 1;
					} else {
						InputSource inputSource = new InputSource(
								new ByteArrayInputStream(param.getBytes()));
						SAXParserFactory factory = SAXParserFactory
								.newInstance();
						XMLReader reader = factory.newSAXParser()
								.getXMLReader();
						reader.setContentHandler(booleanHandler);
						reader.parse(inputSource);

					}
					// The delete result is read from booleanHandler even after an empty reply; a
					// null Boolean would throw on unboxing and land in the catch block as what 1.
					Boolean deleted = booleanHandler.getBoolean();
					if (deleted) {
						deleteMsg.what = 0;
					} else {
						// 取消收藏失败
						Log.d("showMsg", "delete faild");
						deleteMsg.what = 1;
					}

				} catch (Exception e) {
					deleteMsg.what = 1;
					e.printStackTrace();
				}

				deleteHandler.sendMessage(deleteMsg);
			} else {
				// 添加收藏
				try {
					XmlWebData xmlWebData = new XmlWebData();
					// XmlWebData is created fresh here instead of using the shared xmlWebData
					// field.
					String params = "userID=" + userID + "&storeID=" + ktv.id;
					String param = xmlWebData.getString("PackAwayForClient", params);
					// 判断param是否有效
					if ((param == null & "".equals(param))) {
						collectMsg.what = 2;
					} else {
						InputSource inputSource = new InputSource(
								new ByteArrayInputStream(param.getBytes()));
						SAXParserFactory factory = SAXParserFactory
								.newInstance();
						XMLReader reader = factory.newSAXParser()
								.getXMLReader();
						reader.setContentHandler(booleanHandler);
						reader.parse(inputSource);
						int requestInt = booleanHandler.getRequest();
						// Server codes map to messages as 2 to what 0 (success), 1 to what 1
						// (already collected) and 0 to what 3 (try again); an exception gives what
						// 2 (network).
						switch (requestInt) {
							case 0:
								collectMsg.what = 3;
								break;
							case 1:
								collectMsg.what = 1;
								break;
							case 2:
								collectMsg.what = 0;
								break;
						}// end of switch
					}//end of else

				} catch (Exception e) {
					collectMsg.what = 2;
					System.out.println("favourite-Error#####" + e.getMessage());
				}
				fHandler.sendMessage(collectMsg);
			}
		}
	};

	Handler deleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 取消收藏
			progressDialog.dismiss();
			// what 0 confirms removal and sets the empty star; what 1 shows a network toast.
			// isNoCollect then runs again so isCollectBool matches the server before the next
			// click.
			if (msg.what == 0) {

				builderCollect("已成功取消收藏");
				info_img.setImageResource(R.drawable.discuss_star_off);
			} else if (msg.what == 1) {
				Toast.makeText(InformationActivity.this, "删除失败，请检查网络后重试",
						Toast.LENGTH_LONG).show();
			}
			// 无论是否请求成功，重新运行查询线程，以便更新收藏图片
			new Thread(isNoCollect).start();
		}
	};

	Handler fHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 添加收藏
			progressDialog.dismiss();
			// Each code gets its own dialog message, and only success switches the star on
			// straight away; the isNoCollect run below sets the final image and isCollectBool.
			if (msg.what == 0) {
				builderCollect("收藏成功");
				info_img.setImageResource(R.drawable.discuss_star_on);
			} else if (msg.what == 1) {
				builderCollect("您已经收藏过了");
			} else if (msg.what == 2) {
				builderCollect("请检查网络连接");
			} else if (msg.what == 3) {
				builderCollect("请重新收藏");
			}
			// 无论是否请求成功，重新运行查询线程，以便更新收藏图片
			new Thread(isNoCollect).start();
		}
	};

	// 通过网络定位
	private LocationListener lmListener2 = new LocationListener() {
		// The first non-null network fix goes to location(), which stores it and unregisters this
		// listener.
		public void onLocationChanged(Location location) {
			if (location != null) {
				Log.d("showMsg", "using internat");
				location(location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	/**
	 * 获取当前位置信息
	 */
	public void location(Location location) {

		// Runs on the thread that delivers location updates and overwrites the values SignActivity
		// receives.
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		Log.d("showMsg", latitude + "");
		Log.d("showMsg", longitude + "");

		// 获取到当前位置后结束定位
		locationManager.removeUpdates(lmListener2);
	}

	/**
	 * 团购
	 */
	private void loadGroupData() {
		// Fills the group-buy block from groupBuy, which must be non-null, then shows tab3Layout
		// and starts a new countdown to the group buy's end time.
		groupName.setText(ktv.name);
		String detailStr = groupBuy.getTuanFrom() + "："
				+ groupBuy.getTuanDesc().trim();
		SpannableString ss = new SpannableString(detailStr);
		// The colour covers the source name plus the colon after it; a 4-character source colours
		// characters 0 to 4.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.green2)), 0, groupBuy.getTuanFrom().length() + 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		groupDetail.setText(ss);

		// The last two characters of the current price are dropped before display; a price string
		// shorter than two characters makes substring throw.
		groupPrice.setText("￥"
				+ groupBuy.getNowPrice().substring(0,
				groupBuy.getNowPrice().length() - 2));
		// 获取图片

		try {
			// The catch block only handles exceptions thrown while starting the load; a failed
			// download reaches the callback with a null drawable and shows R.drawable.photo
			// instead.
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			imageLoader.loadDrawable(groupBuy.getStoreImgUrl(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
												String imageUrl) {
							if (imageDrawable == null) {
								groupvDrawable = getResources().getDrawable(
										R.drawable.photo);
							} else {
								groupvDrawable = imageDrawable;
							}
							groupPic.setImageDrawable(groupvDrawable);
						}
					});
		} catch (Exception e) {
			if (groupvDrawable != null) {
				groupPic.setImageDrawable(groupvDrawable);
			} else {
				groupPic.setImageDrawable(getResources().getDrawable(
						R.drawable.zwtp));
			}
		}

		// Whatever layoutBottom held, such as the progress or no-data view, is replaced by the
		// offers layout.
		layoutBottom.removeAllViews();
		layoutBottom.addView(tab3Layout);

		// The old countdown is stopped before the new one starts, so only one timer at a time
		// updates groupTime.
		if (groupTimer != null) {
			groupTimer.stop();
		}
		groupTimer = new ScheduleRun_T(1, groupBuy.getEndTime());

	}

	/**
	 * 优惠券
	 */
	private void loadCouponData() {
		couponLayout.setVisibility(View.VISIBLE);
		couponName.setText(coupon.getName());
		couponDetail.setText(coupon.getDetail());
		// The remaining count is total minus used, so totals "100" and "30" show 70; both must be
		// integer strings.
		Log.e("coupon.getCouponTotalCount()", coupon.getCouponTotalCount());
		Log.e("coupon.getCouponUsedCount()", coupon.getCouponUsedCount());
		// 剩余数量
		int couponNum = Integer.parseInt(coupon.getCouponTotalCount())
				- Integer.parseInt(coupon.getCouponUsedCount());
		num_v.setText(String.valueOf(couponNum));
		// 开始日期
		String start = coupon.getCouponStartTime().substring(0, 10);
		// 结束时间
		String end = coupon.getCouponEndTime().substring(0, 10);
		// Only the first ten characters of each time are shown, the yyyy-MM-dd part, so both
		// strings must have at least ten characters.
		start_end_time
				.setText("此优惠券有效期:" + start + "至" + end);

		// 获取图片
		String imgUrl = Constant.IMG_PREFIX + coupon.getPicURL()
				+ "?w=120&h=80&t=zoom";

		// The image URL asks for a 120 by 80 zoomed image; a null drawable in the callback shows
		// R.drawable.photo.
		try {
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			imageLoader.loadDrawable(imgUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
					if (imageDrawable == null) {
						couponDrawable = getResources().getDrawable(
								R.drawable.photo);
					} else {
						couponDrawable = imageDrawable;
					}
					couponPic.setImageDrawable(couponDrawable);
				}
			});
		} catch (Exception e) {
			if (couponDrawable != null) {
				couponPic.setImageDrawable(couponDrawable);
			} else {
				couponPic.setImageDrawable(getResources().getDrawable(
						R.drawable.zwtp));
			}
		}

		// Like loadGroupData, this puts tab3Layout into layoutBottom, so whichever handler
		// finishes last leaves the same layout in place.
		layoutBottom.removeAllViews();
		layoutBottom.addView(tab3Layout);
		try {
			if (couponTimer != null) {
				couponTimer.stop();
			}
			// The countdown runs to midnight at the start of the end date in the device's default
			// time zone, as parsed by getTimeMs; a date that fails to parse leaves no coupon
			// countdown running.
			couponTimer = new ScheduleRun_V(1, getTimeMs(coupon.getCouponEndTime()
					.substring(0, 10)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据有没有团购、优惠券控制界面显示
	 */
	private void showView() {
		// Each block's visibility follows its own flag; pairs other than 0 and 1 leave both
		// visibilities unchanged.
		if (ktv.isHasT == 1 && ktv.ishasV == 1) {
			group.setVisibility(View.VISIBLE);
			couponLayout.setVisibility(View.VISIBLE);
		} else if (ktv.isHasT == 1 && ktv.ishasV == 0) {
			group.setVisibility(View.VISIBLE);
			couponLayout.setVisibility(View.GONE);
		} else if (ktv.isHasT == 0 && ktv.ishasV == 1) {
			group.setVisibility(View.GONE);
			couponLayout.setVisibility(View.VISIBLE);
		} else if (ktv.isHasT == 0 && ktv.ishasV == 0) {
			group.setVisibility(View.GONE);
			couponLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the group buy for the store when isHasT is 1; arg1 1 with the parsed GroupBuy in obj
	 * means success, and arg1 0 means no data, an empty reply or an error.
	 */
	class GroupBuyRunnable implements Runnable {

		public void run() {
			Message message = groupHandler.obtainMessage();

			// Stores without a group buy still send a message with arg1 0, so the handler hides
			// the group block and shows the no-data view.
			if (ktv.isHasT == 1) {
				try {
					XmlWebData xmlWebData = new XmlWebData();
					String params = "storeid=" + ktv.id;
					String param = xmlWebData.getString("GetTuanByStore", params);

					Log.i("param",param);
					if ("".equals(param) || param == null) {
						message.arg1 = 0;
					} else {
						message.arg1 = 1;
						groupBuyHandler = new GroupBuyHandler();
						// ParseUtil.parse fills groupBuyHandler from the reply string, and
						// getGroupBuy returns the result that the handler stores in groupBuy.
						ParseUtil.parse(param, groupBuyHandler);
						message.obj = groupBuyHandler.getGroupBuy();

					}

				} catch (Exception e) {
					message.arg1 = 0;

				} finally {

					groupHandler.sendMessage(message);
				}
			} else {
				message.arg1 = 0;
				groupHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 团购
	 */
	Handler groupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// On success, groupBuy is replaced and cached before showView and loadGroupData run;
			// on failure only visibilities change.
			if (msg.arg1 == 1) {// 标志 0或1
				groupBuy = (GroupBuy) msg.obj;
				isHadGroup = true;
				showView();
				loadGroupData();
			} else {
				nodata_layout.setVisibility(View.VISIBLE);
				progress_layout.setVisibility(View.GONE);
				group.setVisibility(View.GONE);
			}
		}
	};

	class CouponRunnable implements Runnable {

		public void run() {
			Message msg = coupon_Handler.obtainMessage();
			// Requests the first voucher (page size 1, page 1); when ishasV is not 1 no message is
			// sent at all, so the coupon section is left as it was.
			if (ktv.ishasV == 1) {
				try {
					XmlWebData xmlWebData = new XmlWebData();
					String params = "pagesize=1&pagecurrent=1&storeid=" + ktv.id;
					String param = xmlWebData.getString(
							"GetVoucherListForClient", params);
					if ("".equals(param) || param == null) {
						msg.arg1 = 0;
					} else {
						msg.arg1 = 1;
						couponHandler = new CouponHandler();
						ParseUtil.parse(param, couponHandler);
						msg.obj = couponHandler.getCoupon();
					}

				} catch (Exception e) {
					msg.arg1 = 0;
				} finally {
					coupon_Handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * 优惠券
	 */
	Handler coupon_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// isHadCoupon is set only after loadCouponData returns, so the cache flag marks a
			// coupon that was fully displayed.
			if (msg.arg1 == 1) {// 标志 0或1
				coupon = (Coupon) msg.obj;
				showView();
				loadCouponData();
				isHadCoupon = true;
			} else {
				nodata_layout.setVisibility(View.VISIBLE);
				progress_layout.setVisibility(View.GONE);
				couponLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Counts down to a group buy's end time: a Timer thread computes the remaining time once per
	 * period and posts it to timerHandler_t for display.
	 */
	public class ScheduleRun_T {

		Timer timer = new Timer();

		long end;

		Message message;

		public ScheduleRun_T(int delaytime, long endTime) {
			end = endTime;
			// The first run is immediate and then repeats every delaytime seconds; callers pass 1,
			// so the text updates each second.
			timer.schedule(new ScheduleRunTask(), 0, delaytime * 1000);
		}

		/**
		 * After cancel, this Timer cannot schedule again; a new countdown needs a new
		 * ScheduleRun_T.
		 */
		public void stop() {
			timer.cancel();
		}

		class ScheduleRunTask extends TimerTask {

			@Override
			public void run() {

				message = new Message();

				// A new Message is built on each run and its int array is read on the main thread
				// by timerHandler_t.
				int[] timer = getTimer(end);

				message.obj = timer;

				timerHandler_t.sendMessage(message);

			}

		}

	}

	Handler timerHandler_v = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// The array holds days, hours, minutes and seconds in that order, as filled by
			// getTimer; negative values are printed as they are.
			int[] timer = (int[]) msg.obj;
			String day = new StringBuilder().append(timer[0]).toString();
			String hour = new StringBuilder().append(timer[1]).toString();
			String min = new StringBuilder().append(timer[2]).toString();
			String second = new StringBuilder().append(timer[3]).toString();

			timer_v.setText(new StringBuilder().append(day).append("天")
					.append(hour).append("小时").append(min).append("分钟")
					.append(second).append("秒"));

		};

	};

	Handler timerHandler_t = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Same formatting as timerHandler_v, written to the group buy's groupTime field.
			int[] timer = (int[]) msg.obj;
			String day = new StringBuilder().append(timer[0]).toString();
			String hour = new StringBuilder().append(timer[1]).toString();
			String min = new StringBuilder().append(timer[2]).toString();
			String second = new StringBuilder().append(timer[3]).toString();

			groupTime.setText(new StringBuilder().append(day).append("天")
					.append(hour).append("小时").append(min).append("分钟")
					.append(second).append("秒"));

		};

	};

	/**
	 * Same countdown as ScheduleRun_T, but it posts to timerHandler_v, which writes the coupon's
	 * timer_v field.
	 */
	public class ScheduleRun_V {

		Timer timer = new Timer();

		long end;

		Message message;

		public ScheduleRun_V(int delaytime, long endTime) {
			end = endTime;
			timer.schedule(new ScheduleRunTask(), 0, delaytime * 1000);
		}

		public void stop() {
			timer.cancel();
		}

		class ScheduleRunTask extends TimerTask {

			@Override
			public void run() {

				message = new Message();

				int[] timer = getTimer(end);

				message.obj = timer;

				timerHandler_v.sendMessage(message);

			}

		}

	}

	/**
	 * 计算倒计时时间
	 */
	private int[] getTimer(long futuretime) {
		// Splits the time left until futuretime, in milliseconds, into days, hours, minutes and
		// seconds.
		int[] timer = new int[4];// 0天，1时，2分，3秒
		long today = new Date().getTime();
		long span = futuretime - today;// 计算时间
		int day, hour, min, second;
		// For 90,061,000 ms left, remaintime is 90061 s, which gives 1 second, 1 minute (1501 %
		// 60), 1 hour (25 % 24) and 1 day. After the end time the span is negative and the fields
		// come out zero or negative.
		int remaintime = (int) Math.floor(span / 1000.0);

		second = (int) Math.floor(remaintime % 60);
		min = (int) (Math.floor(remaintime / 60) % 60);
		hour = (int) (Math.floor(remaintime / 3600) % 24);
		day = (int) Math.floor(remaintime / 86400);

		timer[0] = day;
		timer[1] = hour;
		timer[2] = min;
		timer[3] = second;

		return timer;
	}

	long getTimeMs(String t) throws ParseException {
		// The pattern has no time part, so the result is midnight of that date in the device's
		// default time zone; text that does not match throws ParseException.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");

		return sd.parse(t).getTime();
	}

	/**
	 * 请求优惠券
	 */
	private void couponPhone() {
		// A new dialog is built on each call, so phoneError can reopen it with the hint after a
		// wrong entry.
		couponPhoneBuilder = new AlertDialog.Builder(this);
		couponPhoneBuilder.setTitle("获取优惠码");
		View layout = getLayoutInflater().inflate(R.layout.tab3_get_coupon,
				null);
		couponPhoneBuilder.setView(layout);
		couponEdtPhone = (EditText) layout.findViewById(R.id.coupon_phone);
		// The hint only shows while the field is empty; a prefilled line number below hides it.
		if (bCouponPhone)// 判断手机号码输入错误判断
			couponEdtPhone.setHint("请输入正确的手机号码");

		// get My Phone
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();

		// The device's line number is shown without its first three characters, so a 14-character
		// number leaves 11; numbers shorter than 3 characters are not used.
		if (phoneNumber != null && phoneNumber.length() >= 3)
			couponEdtPhone.setText(phoneNumber.substring(3, tm.getLine1Number()
					.length()));

		couponPhoneBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phoneId = couponEdtPhone.getText().toString();
						// Only the length is checked: exactly 11 characters sends the request, and
						// any other length reopens the dialog with the error hint.
						if (phoneId.length() != 11) {
							phoneError();
						} else {
							bCouponPhone = false;
							progressDialog = new ProgressDialog(InformationActivity.this);
							progressDialog.setMessage("正在发送请求...");
							progressDialog.show();
							new Thread(couponRunnable).start();
						}
					}
				});

		couponPhoneBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bCouponPhone = false;
						dialog.dismiss();
					}
				});
		// Back or an outside touch clears the error flag just as the cancel button does.
		couponPhoneBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				bCouponPhone = false;
				dialog.dismiss();
			}
		});
		couponPhoneBuilder.show();
	}

	/**
	 * 获取优惠券
	 */
	private Runnable couponRunnable = new Runnable() {
		public void run() {
			BooleanHandler booleanhandler = new BooleanHandler();
			Message msg = new Message();
			try {
				// Sends the voucher ID and the entered number; the server reply is parsed as a
				// boolean.
				String params = "vouchersId=" + coupon.voucherid + "&mobile="
						+ phoneId;
				Log.d("tb", "da=  " + params);

				String paramPhone = xmlWebData.getString(
						"SendVoucherForClient", params);
				// For a null reply what is first set to 2, but the final code still comes from
				// booleanhandler.getBoolean() below, unless that call throws.
				if (paramPhone == null) {
					msg.what = 2;
				} else {

					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(paramPhone.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(booleanhandler);
					reader.parse(inputSource);
				}
				Boolean phoneBoolean = booleanhandler.getBoolean();
				if (phoneBoolean)
					msg.what = 0;
				else
					msg.what = 1;

			} catch (Exception e) {
				msg.what = 2;
				System.out.println("Coupon-Dowen-Error#####" + e.getMessage());
			} finally {
				getCouponHandler.sendMessage(msg);
			}
		}
	};

	Handler getCouponHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			Toast.makeText(InformationActivity.this, String.valueOf(msg.what), Toast.LENGTH_SHORT);
			// Success changes the button background and disables it, so the coupon cannot be
			// requested twice from this screen; failures leave the button active for another try.
			if (msg.what == 0) {
				getCoupon.setBackgroundResource(R.drawable.btn_couponed);
				getCoupon.setEnabled(false);
				getCoupon.setClickable(false);
				Toast.makeText(InformationActivity.this, "请求成功，请注意查收", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				getCoupon.setEnabled(true);
				getCoupon.setClickable(true);
				Toast.makeText(InformationActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
				getCoupon.setEnabled(true);
				getCoupon.setClickable(true);
				Toast.makeText(InformationActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 手机号码 错误
	private void phoneError() {
		// Sets the flag before reopening the dialog so couponPhone shows the error hint.
		bCouponPhone = true;
		couponPhone();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
