/*
 * Shows one KTV store's details on a screen with four tabs: a header with scores, photo, address
 * and phone above a three-row comment list, a paged comment list, a coupon panel, and a paged
 * sign-in list. It also lets a logged-in user collect or un-collect the store, claim a coupon by
 * phone number, and open the review, error-report, sign-in, image, dial, share and map screens.
 * Each network call runs on a plain background thread: it fetches XML through XmlWebData, parses
 * it with SAX into a handler, and posts a Message whose what code a matching Handler turns into
 * adapter states, icons or dialogs on the main thread. onCreate reads the store record from the
 * launching intent and stores it in the application object, and setKTV reads it back from there.
 * onResume resets the paging counters and list flags before it restarts the three list loads.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmezo.ktv.adapter.CommentAdapter;
import com.pelmezo.ktv.adapter.NewCommentAdapter;
import com.pelmezo.ktv.adapter.SignAdapter;
import com.pelmezo.ktv.model.Comment;
import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.model.KtvAndCoupon;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;
import com.pelmezo.ktv.parsehandler.CommentHandler;
import com.pelmezo.ktv.parsehandler.CouponHandler;
import com.pelmezo.ktv.parsehandler.IsCollectHandler;
import com.pelmezo.ktv.parsehandler.NewCommentHandler;
import com.pelmezo.ktv.parsehandler.SignHandler;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CouponInfoActivity extends Activity{
	
	private NewCommentAdapter newAdapter;
	private CommentAdapter adapter;
	private SignAdapter signAdapter;
	/**
	 * Each list keeps one parser handler for the activity's whole life and hands it to every parse
	 * of that list, so later pages reuse the same handler object.
	 */
	private CommentHandler commentHandler = new CommentHandler();
	private NewCommentHandler newcommentHandler = new NewCommentHandler();
	private SignHandler signsCommentHandler = new SignHandler();
	/**
	 * Shared fetcher used by most runnables here; isNoCollect and the add branch of fRunnable
	 * create their own XmlWebData.
	 */
	XmlWebData xmlWebData = new XmlWebData();
	private Drawable icon;
	/**
	 * Set from the intent extra in initData and then replaced in every setKTV call by the copy
	 * held in myApp.
	 */
	private KtvAndCoupon ktv;
	private String strKTVName = "";
	private MyApp myApp;
	private Coupon coupon;
	private Calendar cal;
	/**
	 * bCouponPhone is true only while the phone dialog is reopened after an entry that was not 11
	 * characters long, so the dialog shows a warning hint. bOK becomes true in cHandler once the
	 * coupon end time is before now, and nothing in this class sets it back to false.
	 */
	private boolean bCouponPhone = false, bOK = false;
	/**
	 * The scroll listeners start another page load only while the matching flag is false; the list
	 * handlers set it to false after each reply.
	 */
	private Boolean isConnect = false,isConnectSign = false;
	/**
	 * phoneId holds the 11-character entry from the coupon dialog. userID is read from preferences
	 * and is the empty string when no user is stored.
	 */
	private String phoneId = null, userID = null;
	/**
	 * pageCurrent and pageCurrentSign are the next page index to request, starting at 1. limit and
	 * limitSign are the page size, 10. lastItemIndex and lastItemIndexSign are the last visible
	 * row recorded by onScroll. totalCount and totalCountSign are the row totals reported by the
	 * server.
	 */
	private int pageCurrent = 1, limit = 10,lastItemIndex, totalCount, 
	pageCurrentSign = 1,limitSign = 10,totalCountSign,lastItemIndexSign;
	
	private TextView sav_tv, scoreSelf_tv,tab1,tab2,tab3,tab4,tab3_text;
	private ListView comment_list,newCommentList,sign_list;
	private ImageView info_img,imgUrl_img;
	private TextView comment_tv, scoreServe_tv,couponTitle,
	 scoreMusic_tv , scoreSetting_tv,scoreSound_tv,couponDes,
	 couponDate,ktvName_tv,address_tv,tel_tv,description_tv; 
	private Button sign_btn,coupon_btn,signCommont_btn;
	private AlertDialog.Builder couponPhoneBuilder;
	private EditText couponEdtPhone;
	private RatingBar ktv_level_rb,bar_rb;
	private LinearLayout info_discuss_layout,tel_layout,send_layout,
	report_error,layoutBottom;
	private View errorView,newErrorView,map_layout;
	private Button retry,retry2;
	private List<Comment> comments = new ArrayList<Comment>();
	private List<Comment> newComments = new ArrayList<Comment>(); 
	private List<Comment> signs = new ArrayList<Comment>();
	private SharedPreferences userPreferences;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * These are boxed Booleans unboxed by the handlers; onResume sets both to true before it
	 * starts any list load, so they are never null when a reply arrives.
	 */
	private Boolean isRequest, isRequestSign;
	/**
	 * isLogin mirrors the islogin preference as of the last read. isCollectBool is the server's
	 * last answer to the collection query and decides whether fRunnable adds or deletes.
	 */
	private boolean isLogin,isCollectBool;
	/**
	 * Shared by the collect and coupon flows; their handlers dismiss it, so each click must create
	 * and show a new dialog before starting its thread.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * These views are inflated detached in initWidget and swapped into layoutBottom by the tab
	 * clicks; listHeader becomes the header row of the tab1 list.
	 */
	private View listHeader;
	private View tab1List ;
	private View tab2Layout, tab3Layout,tab3Date,tab4Layout;
	
	/**
	 * Used only by the map row: lm is obtained on the first map tap, and lat and lng keep the last
	 * position found, even across later taps.
	 */
	private LocationManager lm; 
	private Location gpsLocation, networkLocation;
	private String lat, lng; 
	
	/**
	 * Network-provider manager set in onCreate; latitude and longitude stay 0.0 until lmListener2
	 * receives its first fix.
	 */
	private LocationManager locationManager;
	private double latitude;
	private double longitude; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.information);
		
		MyApplicationExit.getInstance().addActivity(this); 
		
			locationManager = (LocationManager) CouponInfoActivity.this.getSystemService(Context.LOCATION_SERVICE);  
			// Asks for network fixes at most every 3000 ms with no distance threshold; lmListener2
			// keeps the first fix and then unsubscribes itself.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, lmListener2); 
		
		userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
		initUserInfo();
		// initWidget must run first because the adapters below take the error views it inflates,
		// and initListener needs its retry buttons.
		initWidget();
		newAdapter = new NewCommentAdapter(CouponInfoActivity.this, newErrorView);
		signAdapter = new SignAdapter(CouponInfoActivity.this,errorView);
		adapter = new CommentAdapter(CouponInfoActivity.this, errorView);
		initListener();
		// initData stores the intent's record in myApp, which setKTV then reads, so this call must
		// come before setKTV and setCoupon.
		initData();
		// Loaded before setKTV, which falls back to this icon when the store has no image URL or
		// the download yields null.
		icon = getResources().getDrawable(R.drawable.icon);
		setKTV();
		setCoupon();
		
		// Queries the collection state once at start so the star icon matches the server.
		new Thread(isNoCollect).start();
		
	}
	
	@Override
	protected void onResume() {
		// Runs after onCreate and again on every return to this screen, so new comments, sign-ins
		// and login state made elsewhere are shown.
		super.onResume();
		Log.d("showMsg", "--resume--");
		initUserInfo();
		setKTV();
		// Paging restarts at page 1, and the request flags make the first reply of each list
		// replace the adapter contents instead of appending to them.
		pageCurrent = 1;
		pageCurrentSign = 1;
		isRequest = true;
		isRequestSign = true;
		bCouponPhone = false;
		// Fresh lists stop rows from the previous visit from carrying into the new replies.
		comments = new ArrayList<Comment>();
		newComments = new ArrayList<Comment>(); 
		signs = new ArrayList<Comment>();
		
		// The thread starts before setAdapter, but its reply is handled on the main thread only
		// after onResume returns, so the adapter is already attached by then.
		new Thread(newRunnable).start();
		newCommentList.setAdapter(newAdapter);
		
		new Thread(mRunnable).start();
		comment_list.setAdapter(adapter);
		
		new Thread(signRunnable).start();
		sign_list.setAdapter(signAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The map row's location updates last while the screen lives.
		if (lm != null) {
			lm.removeUpdates(locationListener);
		}
	}
	
	/**
	 * 初始化用户数据
	 */
	private void initUserInfo(){
		userID = userPreferences.getString("userId", "");
		isLogin = userPreferences.getBoolean("islogin", false);
		
	}
	
	/**
	 * 初始化组件
	 */
	private void initWidget(){
		tab1 = (TextView)findViewById(R.id.tab1);
		tab2 = (TextView)findViewById(R.id.tab2);
		tab3 = (TextView)findViewById(R.id.tab3);
		tab4 = (TextView)findViewById(R.id.tab4);
		
		// Inflated with no parent; the tab clicks attach one of these at a time to layoutBottom.
		tab2Layout = getLayoutInflater().inflate(R.layout.tab2, null);
		tab3Layout = getLayoutInflater().inflate(R.layout.tab3, null);
		tab4Layout = getLayoutInflater().inflate(R.layout.tab4, null);
		sign_btn = (Button)tab4Layout.findViewById(R.id.sign_btn);
		signCommont_btn = (Button)tab4Layout.findViewById(R.id.sign_comment);
		// This header holds the score, image, address, phone, share, map and report rows; initData
		// adds it to newCommentList, so these widgets scroll with the tab1 list.
		listHeader = getLayoutInflater().inflate(R.layout.information_header, null);
		layoutBottom = (LinearLayout)findViewById(R.id.coment);
		tab1List = getLayoutInflater().inflate(R.layout.tab1_list, null);
		
		myApp = (MyApp)getApplicationContext();
		
		comment_list = (ListView)tab2Layout.findViewById(R.id.comment_list);
		comment_list.setFocusable(false);
		
		newCommentList = (ListView)tab1List.findViewById(R.id.newcomment_list);
		newCommentList.setFocusable(false);
		sign_list = (ListView)tab4Layout.findViewById(R.id.sign_list);
		sign_list.setFocusable(false);
		
		// The view with id r is the star icon that the collection handlers switch between its on
		// and off images.
		info_img = (ImageView)findViewById(R.id.r);
		comment_tv = (TextView)tab2Layout.findViewById(R.id.Comment_tv);
		coupon_btn = (Button)tab3Layout.findViewById(R.id.coupon_btn);
		imgUrl_img = (ImageView)listHeader.findViewById(R.id.imgUrl_img);
		
		ktvName_tv = (TextView)findViewById(R.id.title);
		ktv_level_rb = (RatingBar)listHeader.findViewById(R.id.ktv_level_rb);
		bar_rb = (RatingBar)listHeader.findViewById(R.id.bar_rb);
		scoreMusic_tv = (TextView)listHeader.findViewById(R.id.scoreMusic_tv);
		scoreSetting_tv = (TextView)listHeader.findViewById(R.id.scoreSetting_tv);
		scoreSound_tv = (TextView)listHeader.findViewById(R.id.scoreSound_tv);
		scoreServe_tv = (TextView)listHeader.findViewById(R.id.scoreServe_tv);
		scoreSelf_tv = (TextView)listHeader.findViewById(R.id.scoreSelf_tv);
		sav_tv = (TextView)listHeader.findViewById(R.id.sav_tv);
		address_tv = (TextView)listHeader.findViewById(R.id.address_tv);
		tel_tv = (TextView)listHeader.findViewById(R.id.tel_tv);
		tel_layout = (LinearLayout)listHeader.findViewById(R.id.tel_layout1);
		send_layout = (LinearLayout)listHeader.findViewById(R.id.send_layout1);
		report_error = (LinearLayout)listHeader.findViewById(R.id.report_error);
		info_discuss_layout = (LinearLayout)listHeader.findViewById(R.id.info_discuss_layout);
		map_layout = listHeader.findViewById(R.id.map_layout1);
		
		couponTitle = (TextView)tab3Layout.findViewById(R.id.couponTitle_tv);
		couponDes = (TextView)tab3Layout.findViewById(R.id.couponDes_tv);
		couponDate = (TextView)tab3Layout.findViewById(R.id.couponDate_tv);
		
		// errorView is shared by the comment and sign adapters, and newErrorView belongs to the
		// tab1 adapter; each holds a retry button.
		errorView = getLayoutInflater().inflate(R.layout.net_error, null);
		newErrorView = getLayoutInflater().inflate(R.layout.new_net_error, null);
		retry = (Button)errorView.findViewById(R.id.retry);
		retry2 = (Button)newErrorView.findViewById(R.id.new_retry);
		tab3Date = (LinearLayout)tab3Layout.findViewById(R.id.tab3_data);
		tab3_text = (TextView)tab3Layout.findViewById(R.id.tab3_text);
		
		// The coupon panel starts with the text "searching" and its details hidden until setCoupon
		// decides what to show.
		couponTitle.setText("正在查找...");
		couponDes.setText("");
		couponDate.setText("");
		coupon_btn.setVisibility(View.GONE);
		tab3Date.setVisibility(View.GONE);
		tab3_text.setVisibility(View.GONE);
	}
	
	/**
	 * 初始化评论
	 */
	private void initData(){
		// Reads the Serializable extra named ktv and stores it in the application object, from
		// which setKTV reads it back.
		ktv = (KtvAndCoupon) getIntent().getSerializableExtra("ktv");
		myApp.setKtvAndCoupon(ktv);
		
		try{
		// The tab1 list is attached as the initial content, but setCoupon replaces it right after,
		// so the screen opens on the coupon tab.
		layoutBottom.addView(tab1List);
		// The header is added before newCommentList gets its adapter in onResume, because older
		// platform versions reject addHeaderView after setAdapter.
		newCommentList.addHeaderView(listHeader);
		comment_list.setAdapter(adapter);
		sign_list.setAdapter(signAdapter);
		}catch (Exception e) {
			Log.e("showMsg", "error!!!!!!!!!!!!!!!!!!!!!!!!!");
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置优惠
	 */
	private void setCoupon(){
		
		// Runs from onCreate after setKTV, so this title and tab3's selected state are what the
		// screen first shows.
		ktvName_tv.setText("优惠：" + ktv.name);
		
		tab4.setSelected(false);
		tab1.setSelected(false);
		tab2.setSelected(false);
		tab3.setSelected(true);
		
		// Every tab gets the same white text; only the selected state tells the tabs apart.
		tab1.setTextColor(getResources().getColor(R.color.white));
		tab2.setTextColor(getResources().getColor(R.color.white));
		tab3.setTextColor(getResources().getColor(R.color.white));
		tab4.setTextColor(getResources().getColor(R.color.white));
		
		layoutBottom.removeAllViews();
		// FILL_PARENT layout params make the coupon panel fill the container.
		tab3Layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layoutBottom.addView(tab3Layout);
		
				// A null couponTitle means the store record carries no coupon, and the panel then
				// shows the text "this store has no offer".
				if(ktv.couponTitle != null){
					
					coupon_btn.setVisibility(View.VISIBLE);
					tab3Date.setVisibility(View.VISIBLE);
					tab3_text.setVisibility(View.VISIBLE);
					
					couponTitle.setText(ktv.couponTitle);
					// Line breaks given as CRLF become <br/> tags so that Html.fromHtml keeps them
					// instead of folding them into spaces.
					couponDes.setText(Html.fromHtml(ktv.couponDes.replaceAll("\r\n", "<br/>")));
					// substring(0, 10) keeps the yyyy-MM-dd part of each timestamp; a string
					// shorter than ten characters would throw StringIndexOutOfBoundsException.
					couponDate.setText(Html.fromHtml(ktv.couponStartTime.substring(0, 10) + 
							" 至 " + ktv.couponEndTime.substring(0, 10)));
				} else {
					
					couponTitle.setText("该店没有优惠活动");
					couponDes.setText("");
					couponDate.setText("");
					coupon_btn.setVisibility(View.GONE);
					tab3Date.setVisibility(View.GONE);
					tab3_text.setVisibility(View.GONE);
				}
		
		
		
	}
	
	/**
	 * 得到评论数据
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			String comment;
			try {
				// With limit 10 and pageCurrent 2, this requests rows 11 to 20 of the store's
				// comments.
				String params = "PageSize=" + limit + "&PageCurrent=" +
				pageCurrent + "&storeID=" + ktv.id + "&start=0";
				comment = xmlWebData.getString("GetStroeRemarksForClient", params);
				if("".equals(comment) && comment == null){
					msg.what = 2;

					mHandler.sendMessage(msg);
				} else {
					// The counter advances before parsing, so a reply that then fails to parse
					// still moves the next request on by one page.
					pageCurrent = pageCurrent + 1;
					// getBytes uses the platform default charset to turn the reply back into bytes
					// for the SAX parser.
					InputSource inputSource = new InputSource(new ByteArrayInputStream(comment.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(commentHandler);
					reader.parse(inputSource);
					comments = commentHandler.getCommentList();
					// The total is updated only when the reply reports a positive count, so a
					// reply without one keeps the earlier totalCount.
					if(commentHandler.getTotalCount() > 0){
						msg.arg1 = commentHandler.getTotalCount();
						totalCount = msg.arg1;
					}
					// Result codes for mHandler: 0 means rows arrived, 1 means the page was empty,
					// and 2 (set in the catch block) means the fetch or parse failed.
					if(comments.size() == 0){ 
						msg.what = 1;
					}   
					else if(comments.size() > 0){
						msg.what = 0;
						msg.obj = comments;
					} 
				}
			} catch (Exception e) {
				msg.what = 2;
				comments = new ArrayList<Comment>();
				System.out.println("CommentsError####" + e.getMessage());
			} finally{
				
				// Sent in the finally block, so mHandler hears about every run, including runs
				// that end in an exception.
				mHandler.sendMessage(msg);
			}
			
		}
		
	};
	
	/**
	 * 得到评论数据
	 */
	Handler mHandler = new Handler(){
		// Runs on the main thread and merges the page stored in comments into the tab2 adapter.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 0){
				// On success the adapter learns the server total, which the scroll listener
				// compares against getCount to decide whether another page exists.
				adapter.setLength(totalCount);
			} else if(msg.what == 1){
				adapter.setState(1);
			} else if(msg.what == 2){
				adapter.setState(2);
			} 
			
			// isRequest is set in onResume so the first reply after it replaces the adapter list;
			// later pages append. The sign list has its own isRequestSign.
			if(isRequest){
				adapter.setList(comments);
				isRequest = false;
			} else {
				adapter.addList(comments);
			}
			Log.e("ck", adapter.getList().size() + "");
			
			// Paging state after each reply: 0 means more rows remain (fewer loaded than
			// totalCount), 3 means everything is loaded, and 1 means the server reported no total;
			// a failed load keeps state 2, its error row with the retry button.
			// With totalCount 25 and 20 rows loaded, the state is 0; at 25 rows it is 3.
			if(adapter.getList().size() < totalCount){
				adapter.setState(0);
			} else if(adapter.getList().size() >= totalCount && totalCount != 0){
				// Passes the index of the last loaded row, which is the size minus one; with 25
				// rows this is 24.
				adapter.setListSize(adapter.getList().size() - 1);
				adapter.setState(3);
			}  else if(totalCount == 0 && msg.what != 2){
				adapter.setState(1);
			}
			
			adapter.notifyDataSetChanged();
			// Clearing the flag lets the scroll listener request the next page.
			isConnect = false;
		}
		
	};
	
	/**
	 * Loads a single page of three comments for the tab1 list under the header; there is no paging
	 * here, and retry2 reruns it.
	 */
	private Runnable newRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			String commentN;
			try {
				String params = "PageSize=3&PageCurrent=1&storeID=" + ktv.id + 
				"&start=0";
				commentN = xmlWebData.getString("GetStroeRemarksForClient", params);
				// An empty or null reply is reported as failure code 2 without parsing.
				if("".equals(commentN) || commentN == null){
					System.out.println("NewComments-commentN = null-==");
					msg.what = 2;
				} else {
					InputSource inputSource = new InputSource(new ByteArrayInputStream(commentN.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(newcommentHandler);
					reader.parse(inputSource);
					newComments = newcommentHandler.getCommentList();
					
					if(newComments.size() > 0){ 
						msg.what = 0;
					} else if(newComments.size() == 0){
						msg.what = 1;
					}
				 }
			} catch (Exception e) {
				msg.what = 2;
				System.out.println("NewComments-Error####" + e.getMessage());
			} finally{
				newHandler.sendMessage(msg);
			}
			
		}
		
	 };
	 
	 Handler newHandler = new Handler(){
		 // Replaces the tab1 list on every reply and maps the result code straight to an adapter
		 // state.
		 public void handleMessage(Message msg){
			 super.handleMessage(msg);
			 if(msg.what == 0){
				 newAdapter.setState(0);
			 }else if(msg.what == 1){
				 newAdapter.setState(1);
			 } else if(msg.what == 2){
				 newAdapter.setState(2);
			 }
			 
			 newAdapter.setList(newComments);
			 // When fewer than three rows came back and the result was not empty, the adapter gets
			 // the last row's index; with 2 comments this is 1.
			 if(newComments.size() < 3 && msg.what != 1){
					newAdapter.setListSize(newComments.size() - 1);
					
				}
			 newAdapter.notifyDataSetChanged();
		 }
		 
	 };
	 
	 /**
	  * Loads the next page of sign-in entries for the tab4 list, mirroring mRunnable with the
	  * pageSize, pageIndex and storeId parameters.
	  */
	 private Runnable signRunnable = new Runnable() {

		@Override
		public void run() {
			// obtainMessage targets signHandler, but the finally block still posts the message
			// explicitly with sendMessage.
			Message msg = signHandler.obtainMessage();
			String commentS;
			try {
				String params =  "pageSize="+limitSign+
				             "&pageIndex="+pageCurrentSign+
			                 "&storeId="+ktv.id ;
				
				commentS = xmlWebData.getString("GetSignListByStore", params);
				if("".equals(commentS) && commentS == null){
					msg.what = 2;
				} else {
					// As in mRunnable, the page index advances before the parse.
					pageCurrentSign = pageCurrentSign + 1;
					InputSource inputSource = new InputSource(new ByteArrayInputStream(commentS.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(signsCommentHandler);
					reader.parse(inputSource);
					signs = signsCommentHandler.getCommentList();
					Log.d("showMsg", "signList--->" + signs.size());
					if(signsCommentHandler.getTotalCount() > 0){
						msg.arg1 = signsCommentHandler.getTotalCount();
						totalCountSign = msg.arg1;
					}
					
					if(signs.size() == 0){ 
						msg.what = 1;
					}   
					else if(signs.size() > 0){
						msg.what = 0;
						msg.obj = signs;
					} 
				}
			} catch (Exception e) {
				msg.what = 2;
				signs = new ArrayList<Comment>();
				Log.e("showMsg", "SignListError####" + e.getMessage());
			} finally{
				
				signHandler.sendMessage(msg);
			}
			
		}
		 
	 };
	 
	 private Handler signHandler = new Handler(){
		 // Mirrors mHandler for the sign list, using totalCountSign and isConnectSign.
		 public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 0){
				signAdapter.setLength(totalCountSign);
			} else if(msg.what == 1){
				signAdapter.setState(1);
			} else if(msg.what == 2){
				signAdapter.setState(2);
			} 
			
			// isRequestSign does for the sign list what isRequest does for the comment list.
			if(isRequestSign){
				signAdapter.setList(signs);
				isRequestSign = false;
			} else {
				signAdapter.addList(signs);
			}
			Log.d("showMsg", "signAdapter----->" + signAdapter.getList().size());
			if(signAdapter.getList().size() < totalCountSign){
				signAdapter.setState(0);
			} else if(signAdapter.getList().size() >= totalCountSign && totalCountSign != 0){
				signAdapter.setListSize(signAdapter.getList().size() - 1);
				signAdapter.setState(3);
			}  else if(totalCountSign == 0 && msg.what != 2){
				signAdapter.setState(1);
			}
			
			signAdapter.notifyDataSetChanged();
			isConnectSign = false;
		 }
	 };
	
	/**
	 * 设置KTV信息
	 */
	private void setKTV(){
		Drawable img = myApp.getDrawable();
		ktv = myApp.getKtvAndCoupon();
		// A missing score counts as 0. For example, the scores 16, 16, 16 and 16 give 64 / 80 +
		// 0.5 = 1.3, the floor is 1.0, and so the rating is 1.
		double totalScore = (Integer.parseInt(ktv.song == null ? "0" : ktv.song )+
				Integer.parseInt(ktv.environment == null ? "0" : ktv.environment )+
				Integer.parseInt(ktv.sound == null ? "0" : ktv.sound )+
				Integer.parseInt(ktv.service == null ? "0" : ktv.service )) / 80.0+.5;
		String sTemp = Math.floor(totalScore) + "";
		// Math.floor returns a double, so the string looks like "1.0"; only its first character is
		// kept and parsed, and the rating takes that single digit.
		sTemp = sTemp.substring(0,1);
		ktv_level_rb.setRating(Integer.parseInt(sTemp));
		address_tv.setText("地址：" + ktv.address);
		
		// When isLady is 0 the second rating bar is hidden; otherwise it shows ladyLevel divided
		// by 2.
		if(ktv.isLady == 0){
			bar_rb.setVisibility(View.GONE);
		} else {
			bar_rb.setRating(ktv.ladyLevel / 2);
		}
		
		// A drawable cached in myApp is shown directly; otherwise the image is loaded
		// asynchronously from Constant.IMG_PREFIX plus imageUrl, and the icon is the fallback.
		if(img == null){
			asyncImageLoader = AsyncImageLoader.getAsyncImageLoader();
	        if(ktv.imageUrl != null && !"".equals(ktv.imageUrl)){
	        	asyncImageLoader.loadDrawable(Constant.IMG_PREFIX+ktv.imageUrl, 
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl){
								if(imageDrawable == null){
									imgUrl_img.setImageDrawable(icon);
								} else {
									imgUrl_img.setImageDrawable(imageDrawable);
								}
							}
			    		});
	        } else {
	        	imgUrl_img.setImageDrawable(icon);
	        }
			
		} else{
			imgUrl_img.setImageDrawable(img);
		}
		
		// In onCreate no tab is selected yet, so strKTVName keeps its earlier value and setCoupon
		// sets the real title right after.
		if(tab1.isSelected()){
			strKTVName = ktv.name;
		}
		
		if(tab2.isSelected()){
			strKTVName = "点评："+ktv.name;
		}
		
		if(tab3.isSelected()){
			strKTVName = "优惠：" + ktv.name;
		}
		
		if(tab4.isSelected()){
			strKTVName =  "签到：" + ktv.name;
		}
		
		ktvName_tv.setText(strKTVName);
		// Long titles shrink: 12 to 15 characters use size 15 and more than 15 use size 12; for
		// example, the three-character offer prefix plus a 10-character name gives 13 characters,
		// so size 15.
		if(strKTVName.length() > 11 && strKTVName.length()<=15){
			ktvName_tv.setTextSize(15);
		}
		if(strKTVName.length() > 15){
			ktvName_tv.setTextSize(12);
		}
		scoreMusic_tv.setText((ktv.song == null ? "0" : ktv.song) + " ");
		
		// Only the exact string "1" shows "yes"; any other value shows "no".
		if(ktv.selfService.equals("1")){
			scoreSelf_tv.setText("有");
		}else {
			scoreSelf_tv.setText("无");
		}
		scoreServe_tv.setText((ktv.service == null ? "0" : ktv.service) + " ");
		scoreSetting_tv.setText(ktv.environment == null ? "0" : ktv.environment);
		scoreSound_tv.setText(ktv.sound == null ? "0" : ktv.sound);
		sav_tv.setText(ktv.price + "");
		// An empty or null phone number shows "phone: none".
		if(!"".equals(ktv.phoneNum) && ktv.phoneNum != null){
			tel_tv.setText("电话：" + ktv.phoneNum);
		} else {
			tel_tv.setText("电话：无");
		}
		
		
	}
	
	/**
	 * 去掉收藏
	 */
	Handler deleteHandler = new Handler(){
		// Handles the reply of the delete branch of fRunnable: code 0 confirms removal and turns
		// the star off, and code 1 shows a network toast.
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			progressDialog.dismiss();
			if(msg.what == 0){
				builderCollect("已成功取消收藏");
				info_img.setImageResource(R.drawable.discuss_star_off);
			} else if(msg.what == 1){
				Toast.makeText(CouponInfoActivity.this, "删除失败，请检查网络后重试", Toast.LENGTH_LONG).show();
			} 
			
			// The collection state is queried again so the star and isCollectBool follow the
			// server.
			new Thread(isNoCollect).start();
		}
	};
	
	/**
	 * Asks the server whether this user has collected the store, and sets isCollectBool and the
	 * star icon from the answer.
	 */
	private Runnable isNoCollect = new Runnable() {
		
		@Override
		public void run() {
			IsCollectHandler isCollectHandler = new IsCollectHandler();
			Message msg = isNoCollectHandler.obtainMessage();
			String param, rs;
				try{
					XmlWebData xmlWebData = new XmlWebData();
					String params;
					params = "userID=" + userID + "&storeID=" + ktv.id ;
					param = xmlWebData.getString("isCollection", params);
					InputSource inputSource = new InputSource(new ByteArrayInputStream(param.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(isCollectHandler);
					reader.parse(inputSource);
					rs = isCollectHandler.getRs();
					// Only the reply text "true" counts as collected; any other text is treated as
					// not collected.
					if(rs.equals("true")){
						msg.what = 1;
						isCollectBool = true;
					} else {
						msg.what = 0;
						isCollectBool = false;
					}
					Log.d("showMsg", "isNo---" + rs);
				}catch (Exception e) {
				}
			
			
			isNoCollectHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Code 1 turns the star on and code 0 turns it off.
	 */
	Handler isNoCollectHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 1){
				info_img.setImageResource(R.drawable.discuss_star_on);
			} 
			if(msg.what == 0){
				info_img.setImageResource(R.drawable.discuss_star_off);
			} 
		}
	}; 
	
	/**
	 * 添加或取消收藏逻辑
	 */
	private Runnable fRunnable = new Runnable() {
		
		@Override
		public void run() {
			Message collectMsg = fHandler.obtainMessage();
			Message deleteMsg = deleteHandler.obtainMessage();
			BooleanHandler booleanHandler = new BooleanHandler();
			String param;
			// The delete request identifies the user by the stored username, while the add request
			// uses userID.
			String userName = userPreferences.getString("username", "");
			if(isCollectBool){
				
				try{
					// Delete branch; its outcome goes to deleteHandler, where code 0 means removed
					// and code 1 means failed.
					String values = "username=" + userName + "&storeid=" + ktv.id;
					param = xmlWebData.getString("DeleteUserCollection", values);
					Log.d("showMsg", "values:" + values);
					Log.d("showMsg", "parameters:" + param);
					if(!"".equals(param) && param != null){
						InputSource inputSource = new InputSource(new ByteArrayInputStream(param.getBytes()));
						XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						
						reader.setContentHandler(booleanHandler);
						reader.parse(inputSource);
					} 

					else {
						Log.d("showMsg", "param is null");
						deleteMsg.what = 1;
					}
					
					// Runs even after the empty-reply branch, so the handler's default result
					// decides deleteMsg in that case.
					Boolean deleted = booleanHandler.getBoolean();
					if(deleted){
						deleteMsg.what = 0;
					} else {
						Log.d("showMsg", "delete faild");
						deleteMsg.what = 1; 
					}
						
					
				}catch(Exception e){
					deleteMsg.what = 1;
					e.printStackTrace();
				} 
				deleteHandler.sendMessage(deleteMsg);
			} else {
			
				// Add branch; its outcome goes to fHandler.
				try {
					XmlWebData xmlWebData = new XmlWebData();
					String params = "userID=" + userID + "&storeID=" + ktv.id ;
					param = xmlWebData.getString("PackAwayForClient", params);
					if("".equals(param) & param == null){
						collectMsg.what = 2;
					}else {
						
						InputSource inputSource = new InputSource(new ByteArrayInputStream(param.getBytes()));
						XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
						
						reader.setContentHandler(booleanHandler);
						reader.parse(inputSource);
						
						// Server codes are remapped: 0 becomes 3 (retry), 1 becomes 1 (already
						// collected) and 2 becomes 0 (success). Any other value leaves what at its
						// default 0, which fHandler handles like case 2.
						int requestInt = booleanHandler.getRequest();
						switch(requestInt){
						case 0:
							collectMsg.what = 3;
							break;
						case 1:
							collectMsg.what = 1;
							break;
						case 2:
							collectMsg.what = 0;
							break;
						default:break;
						}
					}
				} catch (Exception e) {
					collectMsg.what = 2;
					System.out.println("favourite-Error#####" + e.getMessage());
				}
				
				fHandler.sendMessage(collectMsg);
			}
		}
	};
	
	Handler fHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			
			// Every outcome ends the progress dialog shown by the star click before this thread
			// started.
			progressDialog.dismiss();
		
		
			// The codes mean: 0 collected (star on), 1 already collected, 2 network problem, 3
			// please try collecting again.
			if(msg.what == 0){
				builderCollect("收藏成功");
				info_img.setImageResource(R.drawable.discuss_star_on);
			} else if(msg.what == 1){
				builderCollect("您已经收藏过了");
			} else if(msg.what == 2){
				builderCollect("请检查网络连接");
			} else if(msg.what == 3){
				builderCollect("请重新收藏");
			} 
			
			new Thread(isNoCollect).start();
		}
	};
	
	/**
	 * 弹窗逻辑
	 */
	private void builderCollect(String str){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(str);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
			 }
		});
		
		builder.create().show();
	}
	
	/**
	 * 领取优惠逻辑
	 */
	private Runnable couponRunnable = new Runnable() {
				
		@Override
		public void run() {
			BooleanHandler booleanhandler = new BooleanHandler();
			String paramPhone;
			Message msg = new Message();
			try{
				
				String params = "vouchersId=" + ktv.couponID + "&mobile=" + phoneId;
				System.out.println("Coupon-Dowen-dadadadada = " + params);
				paramPhone = xmlWebData.getString("SendVoucherForClient", params);
				// After this null branch the result check below still runs, so the handler's
				// default value then decides msg.what.
				if(paramPhone == null){
					msg.what = 2;
				}else {
					InputSource inputSource = new InputSource(new ByteArrayInputStream(paramPhone.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(booleanhandler);
					reader.parse(inputSource);
				}
				
				Boolean phoneBoolean = booleanhandler.getBoolean();
				if(phoneBoolean){ 
					msg.what = 0;
				} else {
					msg.what = 1;
				} 
				
			} catch (Exception e) {
				msg.what = 2;
				System.out.println("Coupon-Dowen-Error#####" + e.getMessage());
			} finally {
				// Posted in the finally block, so the progress dialog is dismissed whatever
				// happens.
				couponHandler.sendMessage(msg);
			}
		}
	};
	
	Handler couponHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			// Dismisses the dialog created by the OK button of the phone dialog.
			progressDialog.dismiss();
			
			Toast.makeText(CouponInfoActivity.this, String.valueOf(msg.what), Toast.LENGTH_SHORT);
			if(msg.what == 0){
				// On success the button switches to its claimed background and is disabled, so it
				// cannot be claimed again on this screen.
				coupon_btn.setBackgroundResource(R.drawable.btn_couponed);
				coupon_btn.setEnabled(false);
				coupon_btn.setClickable(false);
				Toast.makeText(CouponInfoActivity.this, "请求成功，请注意查收", Toast.LENGTH_SHORT).show();
				
			} else if(msg.what == 1){
				// On failure the button stays usable so the user can retry.
				coupon_btn.setEnabled(true);
				coupon_btn.setClickable(true);
				Toast.makeText(CouponInfoActivity.this, "请求失败，请重试", Toast.LENGTH_SHORT).show();
			} else if(msg.what == 2){
				coupon_btn.setEnabled(true);
				coupon_btn.setClickable(true);
				Toast.makeText(CouponInfoActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			} 
		}
		
	};
	
	/**
	 * 根据优惠结束时间显示优惠信息
	 */
	private Handler cHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what != 2){
				if(ktv.couponTitle != null){
					String sDateEnd = ktv.couponEndTime;
					cal = Calendar.getInstance();
					Date dateEnd = null;
					Date dateNow = null;
					int year = cal.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, hence the +1 before zero-padding.
					int month = cal.get(Calendar.MONTH) + 1;
					int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int minute = cal.get(Calendar.MINUTE);
					int second = cal.get(Calendar.SECOND);
					// Builds "yyyy-MM-dd HH:mm:ss" with every field padded to two digits; for
					// example, 9 hours, 5 minutes and 3 seconds become "09:05:03".
					String sDateNow = year + "-" + (month < 10 ? "0" + month : month)
							+ "-" + (day_of_month < 10 ? "0" + day_of_month : day_of_month)
							+ " " + (hour < 10 ? "0" + hour : hour)
							+ ":" + (minute < 10 ? "0" + minute : minute)
							+ ":" + (second < 10 ? "0" + second : second);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// Appending ":00" expects couponEndTime in the form "yyyy-MM-dd HH:mm", so
						// that it matches the seconds pattern.
						dateEnd = sdf.parse(sDateEnd.trim() + ":00");
						dateNow = sdf.parse(sDateNow);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Once the end time has passed, bOK stays true and the panel shows the text
					// "this store's offer has ended".
					if(dateEnd.before(dateNow)){
						bOK = true;
					}
					if(!bOK){
						coupon_btn.setVisibility(View.VISIBLE);
						tab3Date.setVisibility(View.VISIBLE);
						tab3_text.setVisibility(View.VISIBLE);
						couponTitle.setText(ktv.couponTitle);
						couponDes.setText(Html.fromHtml(ktv.couponDes.replaceAll("\r\n", "<br/>")));
						// Unlike setCoupon, this shows the full start and end strings, not just
						// their first ten characters.
						couponDate.setText(Html.fromHtml(ktv.couponStartTime + " 至 " + ktv.couponEndTime));
					} else {
						couponTitle.setText("该店的优惠活动已结束");
						couponDes.setText("");
						couponDate.setText("");
						coupon_btn.setVisibility(View.GONE);
						tab3Date.setVisibility(View.GONE);
						tab3_text.setVisibility(View.GONE);
					}
				} else {
					couponTitle.setText("该店没有优惠活动");
					couponDes.setText("");
					couponDate.setText("");
					coupon_btn.setVisibility(View.GONE);
					tab3Date.setVisibility(View.GONE);
					tab3_text.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * 获取优惠数据
	 */
	private Runnable couponRunnalbe = new Runnable() {
		
		@Override
		public void run() {
			Log.d("showMsg", "thread-----couponRunnalbe");
			String params = "pageSize=1&pageCurrent=1&storeID=" + ktv.id;
			Message msg = new Message();
			try {
				String reply = xmlWebData.getString("GetVoucherListForClient", params);
				if(!"".equals(reply) && reply != null){
					CouponHandler couponHandler = new CouponHandler();
					InputSource inputSource = new InputSource(new ByteArrayInputStream(reply.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(couponHandler);
					reader.parse(inputSource);
					coupon = couponHandler.getCoupon();
					msg.obj = coupon;
					cHandler.sendMessage(msg);
				} else {
					msg.what = 2;
				}
			} catch (Exception e) {
				Log.e("showMsg", "Description-Error######" + e.getMessage());
			}
		}
	};
	
	/**
	 * 选项卡的初始化逻辑
	 */
	private void initListener(){
		tab1.setOnClickListener(new TabListener(tab1));
		tab2.setOnClickListener(new TabListener(tab2));
		tab3.setOnClickListener(new TabListener(tab3));
		tab4.setOnClickListener(new TabListener(tab4));
		info_img.setOnClickListener(new TabListener(info_img));
		imgUrl_img.setOnClickListener(new TabListener(imgUrl_img));
		comment_tv.setOnClickListener(new TabListener(comment_tv));
		coupon_btn.setOnClickListener(new TabListener(coupon_btn));
		sign_btn.setOnClickListener(new TabListener(sign_btn));
		tel_layout.setOnClickListener(new TabListener(tel_layout));
		send_layout.setOnClickListener(new TabListener(send_layout));
		report_error.setOnClickListener(new TabListener(report_error));
		info_discuss_layout.setOnClickListener(new TabListener(info_discuss_layout));
		map_layout.setOnClickListener(new TabListener(map_layout));
		
		retry.setOnClickListener(new TabListener(retry));
		retry2.setOnClickListener(new TabListener(retry2));
		
		// Loads the next comment page when scrolling stops on the adapter's last row, the
		// adapter's length is not that row's index, and no load is running.
		comment_list.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d("showMsg", "comments0");
				if(lastItemIndex == adapter.getCount() - 1 && adapter.getCount() - 1!=adapter.getLength() &&
						scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isConnect){
					/* 如果条目已经加载完成，且获得焦点的条目位置等于数据list的长度，表示需要加载更多 */
					new Thread(mRunnable).start();
				} 
				
				
			}
			
			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
				// The index of the last visible row; for example, with rows 3 to 10 visible, 3 + 8
				// - 1 = 10.
				lastItemIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		// The same load-more rule for the sign-in list, using its own index, adapter and flag.
		sign_list.setOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					Log.d("showMsg", "sign0");
					if(lastItemIndexSign == signAdapter.getCount() - 1 && signAdapter.getCount() - 1!=signAdapter.getLength() &&
							scrollState == OnScrollListener.SCROLL_STATE_IDLE && !isConnectSign){
						/* 如果条目已经加载完成，且获得焦点的条目位置等于数据list的长度，表示需要加载更多 */
						
						Log.d("showMsg", "---->>>signList loading");
						
						new Thread(signRunnable).start();
					} 
					
					
				}
				
				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {
					lastItemIndexSign = firstVisibleItem + visibleItemCount - 1;
				}
		});
	}
	
	/**
	 * 领取优惠的输入框
	 */
	private void couponPhone(){
		couponPhoneBuilder = new AlertDialog.Builder(this);
		couponPhoneBuilder.setTitle("获取优惠码");
		View layout = getLayoutInflater().inflate(R.layout.tab3_get_coupon, null);
		couponPhoneBuilder.setView(layout);
		couponEdtPhone = (EditText)layout.findViewById(R.id.coupon_phone);
		if(bCouponPhone){
			couponEdtPhone.setHint("请输入正确的手机号码");
		}
		
		// getLine1Number may return null, and then the field starts empty; on some devices it may
		// also return an empty string.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		if(phoneNumber != null){
			couponEdtPhone.setText(phoneNumber);
		}
		
		couponPhoneBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phoneId = couponEdtPhone.getText().toString();
				// Any entry that is not exactly 11 characters long reopens the dialog with a
				// warning hint; for example, a 10-character entry reopens it. Content is not
				// checked, only length.
				if(phoneId.length() != 11){
					phoneError();
				} else {
					bCouponPhone = false;
					// The progress dialog is created before the thread starts, because
					// couponHandler dismisses it.
					progressDialog = new ProgressDialog(CouponInfoActivity.this); 
					   progressDialog.setMessage("正在发送请求..."); 
					   progressDialog.show();
					   
					   new Thread(couponRunnable).start();
				}
			}
		});
		
		couponPhoneBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bCouponPhone = false;
				dialog.dismiss();
			}
		});
		
		couponPhoneBuilder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				bCouponPhone = false;
				dialog.dismiss();
			}
		});
		
		couponPhoneBuilder.show();
	}
	
	/**
	 * Sets the flag so that couponPhone shows the hint "enter a correct mobile number". The flag
	 * is cleared on a valid OK, on cancel and on the negative button.
	 */
	private void phoneError(){
		bCouponPhone = true;
		couponPhone();
	}
	
	/**
	 * One click handler for many views. It ignores the clicked view v and compares its stored view
	 * with each field, which matches by identity since View does not override equals.
	 */
	class TabListener implements OnClickListener{
		 
		private View view;
		 
		public TabListener(View view){
			this.view = view;
		}
		@Override
		public void onClick(View v) {
			// A blank intent shared by the branches that open screens inside the app; each branch
			// sets its target class and extras.
			Intent intent = new Intent();
			if(view.equals(send_layout)){
				// Shares the store's name, address and phone as plain text through the system
				// chooser.
				Intent sendIntent=new Intent(Intent.ACTION_SEND); 
				sendIntent.putExtra(Intent.EXTRA_EMAIL, "contact@mail.example"); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, "我在“" + ktv.name +"”"
						+ "\n地址：" + ktv.address +
						"\n电话：" + ktv.phoneNum); 
				sendIntent.setType("text/plain"); 
				startActivity(Intent.createChooser(sendIntent, "Choose Email Client")); 
			}else if(view.equals(tel_layout)){
				// ACTION_DIAL only opens the dialer with the number filled in. When there is no
				// number, the row is made unclickable after the toast.
				if(ktv.phoneNum != null){
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ktv.phoneNum));
					startActivity(intent);
				} else {
					Toast.makeText(CouponInfoActivity.this, "该店铺没有电话信息", Toast.LENGTH_SHORT).show();
					tel_layout.setClickable(false);
				}
			}else if(view.equals(info_discuss_layout)){
				Bundle bundle = new Bundle();
				// The login state is read again here because the user may have logged in on
				// another screen since onResume.
				userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
				isLogin = userPreferences.getBoolean("islogin", false);
				if(!isLogin){
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent intent = new Intent();
							 intent.setClass(CouponInfoActivity.this, UserSetActivity.class);
							 startActivity(intent);
							 dialog.dismiss();
						 }
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					builder.create().show();
				} else {
					// The review screen gets the user id and the store's id and name.
					bundle.putString("userID", userID);
					bundle.putString("remarkStoreID", ktv.id);
					bundle.putString("remarkStoreName", ktv.name);
					intent.putExtras(bundle);
					intent.setClass(getApplicationContext(), Discuss.class);
					startActivity(intent);
				}
			}else if(view.equals(map_layout)){
				// Starts GPS and network updates on locationListener, which only logs them;
				// onDestroy removes them.
				lm = (LocationManager) CouponInfoActivity.this.getSystemService(Context.LOCATION_SERVICE);   
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);   
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);   

				gpsLocation = lm  
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);   

				networkLocation = lm  
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);   

				if (gpsLocation != null){  
				   
				lat = String.valueOf(gpsLocation.getLatitude()); 
				lng = String.valueOf(gpsLocation.getLongitude());   
				}
				// The network fix is read second, so it wins when both providers have a last known
				// location.
				if (networkLocation != null){  
					   
				lat = String.valueOf(networkLocation.getLatitude()); 
				lng = String.valueOf(networkLocation.getLongitude());   
				}
				Uri uri;
				//生成Uri 
				
				if(lat != null && lng != null)
					
					uri  = Uri.parse("http://maps.google.com/maps?f=d&saddr="+lat+","+lng+"&daddr="+ktv.latitude+","+ktv.longtitude+"&hl=tw");
				else 
					uri  = Uri.parse("http://maps.google.com/maps?q="+ktv.latitude+","+ktv.longtitude); 
			    //生成Intent 
			    Intent mapInter = new Intent(Intent.ACTION_VIEW,uri); 
			    mapInter.addFlags(0); 
			    // If Class.forName throws, the explicit component is not set and the intent stays
			    // implicit; the finally block starts it either way.
			    try { 
			      Class.forName("com.google.android.apps.maps"); 
			      mapInter.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");  
			    } catch (Exception e) { 
			      e.printStackTrace(); 
			    } finally { 
			      startActivity(mapInter); 
			    }
				
			} else if(view.equals(info_img)){
				
				// Unlike the other login checks, this one uses isLogin as last read, without
				// reading the preferences again.
				if(!isLogin){
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent intent = new Intent();
							 intent.setClass(CouponInfoActivity.this, UserSetActivity.class);
							 startActivity(intent);
							 dialog.dismiss();
						 }
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					builder.create().show();
				} else {
					// Shows progress, then fRunnable adds or removes the store according to
					// isCollectBool; the handlers dismiss the dialog.
					progressDialog = new ProgressDialog(CouponInfoActivity.this); 
					   progressDialog.setMessage("正在发送请求..."); 
					   progressDialog.show();
					   
					   new Thread(fRunnable).start();
				}
			} else if(view.equals(comment_tv)){
				Bundle bundle = new Bundle();
				userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
				isLogin = userPreferences.getBoolean("islogin", false);
				if(!isLogin){
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent intent = new Intent();
							 intent.setClass(CouponInfoActivity.this, UserSetActivity.class);
							 startActivity(intent);
							 dialog.dismiss();
						 }
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					builder.create().show();
				} else {
					bundle.putString("userID", userID);
					bundle.putString("remarkStoreID", ktv.id);
					bundle.putString("remarkStoreName", ktv.name);
					intent.putExtras(bundle);
					intent.setClass(getApplicationContext(), Discuss.class);
					startActivity(intent);
				}
			}else if(view.equals(report_error)){
				Bundle bundle = new Bundle();
				userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
				isLogin = userPreferences.getBoolean("islogin", false);
				if(!isLogin){
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent intent = new Intent();
							 intent.setClass(CouponInfoActivity.this, UserSetActivity.class);
							 startActivity(intent);
							 dialog.dismiss();
						 }
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					builder.create().show();
				} else {
					// The error-report screen gets the same three extras as the review screen.
					bundle.putString("userID", userID);
					bundle.putString("remarkStoreID", ktv.id);
					bundle.putString("remarkStoreName", ktv.name);
					intent.putExtras(bundle);
					intent.setClass(getApplicationContext(), FeedbackWrongInfoActivity.class);
					startActivity(intent);
				}
			}else if(view.equals(coupon_btn)){
				couponPhone();
			}else if(view.equals(tab1)){
				ktvName_tv.setText(ktv.name);
				tab1.setSelected(true);
				tab2.setSelected(false);
				tab3.setSelected(false);
				tab4.setSelected(false);
				
				tab1.setTextColor(getResources().getColor(R.color.white));
				tab2.setTextColor(getResources().getColor(R.color.white));
				tab3.setTextColor(getResources().getColor(R.color.white));
				tab4.setTextColor(getResources().getColor(R.color.white));
				
				layoutBottom.removeAllViews();
				layoutBottom.addView(tab1List);
			}else if(view.equals(tab2)){
				ktvName_tv.setText("点评：" + ktv.name);
				tab1.setSelected(false);
				tab2.setSelected(true);
				tab3.setSelected(false);
				tab4.setSelected(false);
				
				tab1.setTextColor(getResources().getColor(R.color.white));
				tab2.setTextColor(getResources().getColor(R.color.white));
				tab3.setTextColor(getResources().getColor(R.color.white));
				tab4.setTextColor(getResources().getColor(R.color.white));
				
				layoutBottom.removeAllViews();
				layoutBottom.addView(tab2Layout);
			}else if(view.equals(tab3)){
				ktvName_tv.setText("优惠：" + ktv.name);
				tab4.setSelected(false);
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(true);

				tab1.setTextColor(getResources().getColor(R.color.white));
				tab2.setTextColor(getResources().getColor(R.color.white));
				tab3.setTextColor(getResources().getColor(R.color.white));
				tab4.setTextColor(getResources().getColor(R.color.white));
				
				layoutBottom.removeAllViews();
				// The coupon and sign-in panels are given FILL_PARENT params before they are
				// added; the tab1 and tab2 views keep their own.
				tab3Layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				layoutBottom.addView(tab3Layout);
					
			}else if (view.equals(tab4)){
				ktvName_tv.setText("签到：" + ktv.name);
				tab4.setSelected(true);
				tab1.setSelected(false);
				tab2.setSelected(false);
				tab3.setSelected(false);
				
				tab1.setTextColor(getResources().getColor(R.color.white));
				tab2.setTextColor(getResources().getColor(R.color.white));
				tab3.setTextColor(getResources().getColor(R.color.white));
				tab4.setTextColor(getResources().getColor(R.color.white));
				
				layoutBottom.removeAllViews();
				tab4Layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				layoutBottom.addView(tab4Layout);
				
				
				
			}else if(view.equals(retry)){
				// errorView is shared by the comment and sign adapters, so one retry reloads both
				// lists.
				adapter.setState(0);
				new Thread(mRunnable).start();
				signAdapter.setState(0);
				new Thread(signRunnable).start();
			}else if(view.equals(retry2)){
				// retry2 lives in newErrorView and reloads only the tab1 list.
				newAdapter.setState(0);
				new Thread(newRunnable).start();
			}else if(view.equals(sign_btn)){
				// Signing in requires the GPS provider to be enabled. If it is off, the dialog
				// offers the system location settings screen, started with request code 0.
				if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
					builder.setTitle("提示");
					builder.setMessage("无法获得您的位置信息，必须打开设置中的位置选项。现在就进行设置？");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							 startActivityForResult(intent, 0);
							 dialog.dismiss();
						 }
					});
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					builder.create().show();
				} else {
					Bundle bundle = new Bundle();
					userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
					isLogin = userPreferences.getBoolean("islogin", false);
					if(!isLogin){
						AlertDialog.Builder builder = new AlertDialog.Builder(CouponInfoActivity.this);
						builder.setTitle("提示");
						builder.setMessage("您还没有登录，是否要登录？");
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 Intent intent = new Intent();
								 intent.setClass(CouponInfoActivity.this, UserSetActivity.class);
								 startActivity(intent);
								 dialog.dismiss();
							 }
						});
						builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								 dialog.dismiss();
							 }
						});
						builder.create().show();
					} else {
						bundle.putString("userID", userID);
						bundle.putString("remarkStoreID", ktv.id);
						bundle.putString("remarkStoreName", ktv.name);
						// SignActivity gets the store's coordinates and the device's network fix;
						// latitude and longitude are still 0.0 if no fix has arrived yet.
						bundle.putDouble("lat", ktv.latitude);
						bundle.putDouble("lng", ktv.longtitude);
						bundle.putDouble("latitude", latitude);
						bundle.putDouble("longitude", longitude);
						intent.putExtras(bundle);
						intent.setClass(getApplicationContext(), SignActivity.class);
						startActivity(intent);
					}
				}
			}else if(view.equals(signCommont_btn)){
				Toast.makeText(getApplicationContext(), "签到", Toast.LENGTH_SHORT).show();
			}else if(view.equals(imgUrl_img)){
				// The image screen gets the store's image path along with the user and store ids.
				Bundle bundle =  new Bundle();
				bundle.putString("userID", userID);
				bundle.putString("remarkStoreID", ktv.id);
				bundle.putString("remarkStoreName", ktv.name);	
				bundle.putString("storeImg",ktv.imageUrl);
				intent.putExtras(bundle);
				intent.setClass(getApplicationContext(), ShowKTVImageActivity.class);
				startActivity(intent);				
			}
    	 
		}
         
     }
	
	
	/**
	 * Listener for the map row; it only logs non-null fixes and is removed in onDestroy.
	 */
	private final LocationListener locationListener = new LocationListener(){  
     
	    public void onLocationChanged(Location location) {  
	    	if (location != null){  
        		Log.i("showMsg", "Location changed : Lat: "
                      + location.getLatitude() + " Lng: "
                      + location.getLongitude()); 
	    	}
	   }  
    
	   public void onProviderDisabled(String provider) {  
	   }  
    
	   public void onProviderEnabled(String provider) {  
	   }  
    
	   public void onStatusChanged(String provider, int status,   
	               Bundle extras) {  
	   }   
	};
	
	/**
	 * Passes each non-null network fix to location, which keeps it and unsubscribes this listener.
	 */
	private LocationListener lmListener2 = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
                if (location != null) {
                        Log.d("showMsg", "using internat");
                        location(location);
                        
                }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

};
	

	/**
	 * Stores the fix that sign_btn passes to SignActivity, then stops updates, so only the first
	 * fix after onCreate is kept.
	 */
	public void location(Location location) {
	    latitude = location.getLatitude();
	    longitude = location.getLongitude();
	    Log.d("showMsg", "" + latitude);
	    Log.d("showMsg", "" + longitude);
	    locationManager.removeUpdates(lmListener2);
	}


}
