/*
 * Main search screen of a KTV finder: a list of business districts for the stored city, with
 * header entries for nearby, newest, whole-city, coupon/group-buy and keyword searches, each of
 * which starts another screen with extras. Nearby search asks the network and GPS providers for a
 * fix, reverse-geocodes it, and, if the locality differs from the stored city, asks whether to
 * switch, possibly downloading that city's districts first. Background threads talk to the UI only
 * through Handlers created on the main thread. The "city_param_info" preferences hold the current
 * city, last coordinates and the day of the last new-store prompt. On start a background check
 * counts yesterday's new stores and coupons and shows at most one prompt per day.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.BusDistrict;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.AreaHandler;
import com.pelmezo.ktv.parsehandler.IsHasNewCoupon;
import com.pelmezo.ktv.parsehandler.IsHasNewKTV;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.util.BusDistrictDao;
import com.pelmezo.ktv.util.CityDao;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity {
	/**
	 * Header views inflated from search_header; they become list rows, which is why list positions
	 * are offset by one.
	 */
	private View nearSearch,newSearch,allSearch,coupon_groupbuy,commonSearch;
	private ImageView searchBtn,ktvType;
	private LocationManager lm;
	private EditText keyword;
	private  ListView list;
	/**
	 * Set when a location request starts; nothing in this class reads it.
	 */
	private boolean isLocationing=false;
	/**
	 * Time in milliseconds of the last location request; a nearby tap within 20000 ms of it reuses
	 * the cached coordinates.
	 */
	private long lastLocationTime=0;
	private ProgressDialog progressDialog;
	private SharedPreferences locationPreference;
 	/**
 	 * cityCode holds the locality name from the geocoder, not a numeric id, and keeps its previous
 	 * value when geocoding fails.
 	 */
 	private String gpsProvider,networkProvider,cityCode;
  	/**
  	 * Two separate listeners so each provider's registration can be removed on its own; both call
  	 * location() on a fix.
  	 */
  	private LmListener gpsListener,networkListener;
	private Location location;
	private Double latitude,longitude;
	private MyApp myApp;
	/**
	 * Rows of the district list, each map keyed by "districtid" and "districtname"; replaced whole
	 * whenever the city changes.
	 */
	private ArrayList<Map<String, String>> busDistrictData;
	SimpleAdapter adapter;
	private CityDao cityDao;
	private BusDistrictDao busDistrictDao;
	/**
	 * Selected venue type: -1 means all, 0 and 1 are the two specific types; the chooser dialog's
	 * item index is this value plus one.
	 */
	private int ktvTypeValue=-1;
	private CharSequence[] typeSequences;
	/**
	 * Static, so the back-to-exit state outlives this instance.
	 */
	private static Boolean isExit = false;  
	private static Boolean hasTask = false;
  	private Calendar cal; 
	private TextView newKtvCount;
  	private String strToday;
  	/**
  	 * Filled by the background check thread and read later on the main thread by isHasNewHandler.
  	 */
  	private String countNewKtv = null;  //最新店铺数量
  	private String countNewCoupon = null;  //最新优惠券数量
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		MobclickAgent.onError(this);
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		
		// Registered so MyApplicationExit can later close all tracked activities.
		MyApplicationExit.getInstance().addActivity(SearchActivity.this);

		myApp=(MyApp) getApplicationContext();
		// Preferences are opened before initData because CityDao receives them in its constructor.
		locationPreference=getSharedPreferences("city_param_info",Context.MODE_PRIVATE);
		gpsListener=new LmListener();
		networkListener = new LmListener();
		initData();
		initWidget();
		
		// The new-item check runs off the main thread because it makes two network calls; its
		// result comes back through isHasNewHandler.
		new Thread(isHasNewKtv).start();
		startService(new Intent(this, SoktvService.class));
	}
	/**
	 * Receives the end of a nearby search: it always dismisses the progress dialog, and only what
	 * == 0 opens the result list; the cancel paths send -1 just to close the dialog.
	 */
	private Handler locationHandler=new Handler(){
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if(msg.what==0){
				Intent intent=new Intent();
				intent.setClass(SearchActivity.this, ResultActivity.class);
				// Coordinates come from MyApp, where location() stored them, and searchType 0
				// marks a nearby search for ResultActivity.
				intent.putExtra("latitude", myApp.getLatitude());
				intent.putExtra("longitude", myApp.getLongitude());
				intent.putExtra("searchType", 0);
				intent.putExtra("citycode", locationPreference.getString("city_id",""));
				intent.putExtra("ktvType", ktvTypeValue);
				intent.putExtra("titleContent", getResources().getString(R.string.near_search));
				startActivity(intent);
			}
		}
	};
  	//判断是否有最新店铺或优惠券
	private Runnable isHasNewKtv=new Runnable(){
		public void run() {
		
			 IsHasNewKTV newKtv = new IsHasNewKTV();
			 IsHasNewCoupon newCoupon = new IsHasNewCoupon();
			 Message msg=isHasNewHandler.obtainMessage();
			 try{
			 	XmlWebData xmlWebData=new XmlWebData();
			 	String areaParam="areaId="+locationPreference.getString("city_id","2");
			 	String reply=xmlWebData.getString("GetLatelyStoreCount",areaParam);
	 			// Each reply is parsed from memory with a fresh SAX parser; the content handler
	 			// keeps the count it read.
	 			InputSource is = new InputSource(new ByteArrayInputStream(reply.getBytes()));
	 			SAXParserFactory factory = SAXParserFactory.newInstance();  
	 			SAXParser parser = factory.newSAXParser();   
	 			XMLReader xr = parser.getXMLReader(); 
	 		   	xr.setContentHandler(newKtv);
	 			xr.parse(is);
	  			countNewKtv = newKtv.getCount();
			 	
			 	reply=xmlWebData.getString("GetLatelyVoucherCount",areaParam);
			 			InputSource is1 = new InputSource(new ByteArrayInputStream(reply.getBytes()));
			 			SAXParserFactory factory1 = SAXParserFactory.newInstance();  
			 			SAXParser parser1 = factory1.newSAXParser();   
			 			XMLReader xr1 = parser1.getXMLReader(); 
			 			xr1.setContentHandler(newCoupon);
			 			xr1.parse(is1);
			 			countNewCoupon = newCoupon.getCount();
			 	
			 	if (!countNewKtv.equals("0") && countNewCoupon.equals("0")) {
					msg.what = 1;
				} else if (countNewKtv.equals("0") && !countNewCoupon.equals("0")) {
					msg.what = 2;
				} else if (!countNewKtv.equals("0") && !countNewCoupon.equals("0")) {
					msg.what = 3;
				}else {
					msg.what=0;
				}

			 	Log.d("tb","isNo -S-ktv-- "+countNewKtv+" isNo -S-coupon-- "+countNewCoupon);
			 }catch(Exception e){
				 Log.d("tb","search  - isno -   error...");
				msg.what=0;
			 }
			 // Always sent, so the handler runs once per check whatever happened.
			 isHasNewHandler.sendMessage(msg);
		}
	};
	/**
	 * Runs on the main thread. If the prompt was already shown today it forces what to 0 and only
	 * updates the count label; otherwise it saves today's key when there is something to show,
	 * then shows a dialog matching what.
	 */
	Handler isHasNewHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR); // 获取年份
			int month = cal.get(Calendar.MONTH);// 获取月份
			int day_of_month = cal.get(Calendar.DAY_OF_MONTH); // 获取天数
			// Calendar.MONTH is zero-based, hence month + 1; the three parts are joined with no
			// separators.
			strToday = "" + year + (month + 1) + day_of_month;
			String lastPromptDay = locationPreference.getString("is_today_first_use", "");
			if (strToday.equals(lastPromptDay) ) {
				msg.what=0;
				if (countNewKtv != null && !"0".equals(countNewKtv)) {// 如果有新增数据
					newKtvCount.setText(" (昨日新增 " + countNewKtv + ")");
				}
			}
			
			if(msg.what!=0){
				// Saving the day before showing the dialog limits the prompt to once per day even
				// if the user dismisses it.
				locationPreference.edit().putString("is_today_first_use", strToday).commit();
			}
			if(msg.what==1){
				if (countNewKtv != null && !"0".equals(countNewKtv)) {// 如果有新增数据
					newKtvCount.setText(" (昨日新增 " + countNewKtv + ")");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SearchActivity.this);
				builder.setTitle("推送通知");
				builder.setMessage("昨日新增店铺  " + countNewKtv);
				builder.setPositiveButton("查看",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this,
										RankResultActivity.class);
								// sorttype "9" with storetype "-1" is the same request the
								// newest-stores header entry sends.
								intent.putExtra("sorttype", "9");
								intent.putExtra("storetype", "-1");
								intent.putExtra("titleContent", getResources()
										.getString(R.string.new_ktv));
								intent.putExtra("citycode", locationPreference
										.getString("city_id", ""));
								startActivity(intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Re-presses the search view after the dialog closes, as every
								// dialog exit in this screen does.
								search.setPressed(true);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								search.setPressed(true);
							}
						});
				builder.create().show();
			}
			if(msg.what==2){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SearchActivity.this);
				builder.setTitle("推送通知");
				builder.setMessage("昨日新增优惠券  " + countNewCoupon);
				builder.setPositiveButton("查看",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this,
										CouponResultActivity.class);
								intent.putExtra("citycode", locationPreference
										.getString("city_id", ""));
								// type "1" with the newest-coupon title asks CouponResultActivity
								// for recently added coupons.
								intent.putExtra("type", "1");
								intent.putExtra("titleContent", "最新优惠券");
								startActivity(intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								search.setPressed(true);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								search.setPressed(true);
							}
						});
				builder.create().show(); 
			}
			if (msg.what==3) {
				if (countNewKtv != null && !"0".equals(countNewKtv)) {// 如果有新增数据
					newKtvCount.setText(" (昨日新增 " + countNewKtv + ")");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
				builder.setTitle("推送通知");
				// Both counts in one dialog, with a button for each list plus cancel.
				builder.setMessage("昨日新增店铺  " + countNewKtv + "\n"	+ "昨日新增优惠券  " + countNewCoupon);
				builder.setPositiveButton("新店铺",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this,
										RankResultActivity.class);
								intent.putExtra("sorttype", "9");
								intent.putExtra("storetype", "-1");
								intent.putExtra("titleContent", getResources()
										.getString(R.string.new_ktv));
								intent.putExtra("citycode", locationPreference
										.getString("city_id", ""));
								startActivity(intent);
							}
						});
				builder.setNeutralButton("新优惠",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(SearchActivity.this,
										CouponResultActivity.class);
								intent.putExtra("citycode", locationPreference
										.getString("city_id", ""));
								intent.putExtra("type", "1");
								intent.putExtra("titleContent", "最新优惠券");
								startActivity(intent);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								search.setPressed(true);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								search.setPressed(true);
							}
						});
				builder.create().show();
			}
		}
	};
	/**
	 * Gets the result of GetDataThread. On success it clears the switch-city flag and reloads the
	 * district list for the stored city_id; on failure it only shows a toast. It dismisses the
	 * progress dialog in both cases.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what==0) {
				myApp.setNeedSwitchCity(false);
				busDistrictData.clear();
				busDistrictData=(ArrayList<Map<String, String>>) busDistrictDao.getBusDistrictsMap(locationPreference.getString("city_id","2"));
				adapter = new SimpleAdapter(SearchActivity.this, busDistrictData, R.layout.search_item, new String[] { "districtname" }, new int[] {R.id.itemConrent});
				list.setAdapter(adapter);
			}else {
				Toast.makeText(SearchActivity.this, "下载数据失败", 1000).show();
			}
		};
	};
	/**
	 * Downloads the district list for one city by name, saves it, and marks that city downloaded
	 * and current; the finally block always reports to handler so the progress dialog is
	 * dismissed.
	 */
	class GetDataThread extends Thread{
		private String cityCode;
		
		public GetDataThread(String cityCode) {
			System.out.println("GetDataThread()");
			this.cityCode = cityCode;
		}
		
		@Override
		public void run() {
			Message msg =handler.obtainMessage();
			XmlWebData xmlWebData=new XmlWebData();
			Map<String, String> map=new HashMap<String, String>();
			map.put("cityCode", cityCode);
			try {
				// The "GetAreaList" call takes the city under the key "cityCode".
				String result=xmlWebData.getString("GetAreaList", map);
				AreaHandler areaHandler=new AreaHandler();
				ParseUtil.parse(result, areaHandler);
				ArrayList<BusDistrict> busDistricts=areaHandler.getBusDistricts();
				busDistrictDao.insertBusDistricts(busDistricts);
				cityDao.setDownloaded(cityCode);
				cityDao.setCurrentCity(cityCode);
				msg.what=0;
			} catch (Exception e) {
				msg.what=1;
				e.printStackTrace();
			}finally{
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Loads the venue-type labels and creates the data-access objects; must run before initWidget,
	 * whose listeners use them.
	 */
	public void initData(){
		typeSequences=getResources().getStringArray(R.array.ktv_type);
		
 		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		gpsProvider=LocationManager.GPS_PROVIDER;
 		networkProvider=LocationManager.NETWORK_PROVIDER;
 		
		cityDao=new CityDao(this, locationPreference);
		busDistrictDao=new BusDistrictDao(this);
	}
	public void initWidget(){
		search.setPressed(true);
		progressDialog=new ProgressDialog(this);
		ktvType=(ImageView) findViewById(R.id.ktvType);
		searchBtn=(ImageView) findViewById(R.id.searchicon);
		keyword=(EditText) findViewById(R.id.keyword);
		list = (ListView)findViewById(R.id.searchList);
		System.out.println("ListView");
		// The search entries are a list header, so they scroll with the districts and occupy
		// position 0.
		View header=getLayoutInflater().inflate(R.layout.search_header, null);
		list.addHeaderView(header);
		nearSearch=header.findViewById(R.id.nearSearch);
		newSearch=header.findViewById(R.id.newSearch);
		allSearch=header.findViewById(R.id.allSearch);
		coupon_groupbuy=header.findViewById(R.id.coupon_groupbuy);
		newKtvCount=(TextView) header.findViewById(R.id.new_ktv_count);
		
		// The search icon and the keyboard's enter action both go through keywordSearch.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchActivity.this, "search_search_click");

				keywordSearch();
			}
		});
		nearSearch.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				MobclickAgent.onEvent(SearchActivity.this, "search_near_click");

				//开打GPS之前先验证GPS网络定位和GPS设备
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		        // If neither provider is enabled, the dialog offers the system location settings
		        // instead of searching.
		        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		        	if(!networkEnabled && !gpsEnabled){ 
		        	AlertDialog.Builder builder =  new AlertDialog.Builder(SearchActivity.this);  
		            builder.setTitle("提示");  
		            builder.setMessage("无法获得您的位置信息，必须打开设置中的位置选项。现在就进行设置？");  
		            builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {  		                
		                @Override  
		                public void onClick(DialogInterface dialog, int which) { 
		                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		                    startActivityForResult(intent,0);   
		                    
		                    dialog.dismiss();
		                }  
		            });  
		            builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {   
		                @Override  
		                public void onClick(DialogInterface dialog, int which) {  
		                	dialog.dismiss();
		                }  
		            });
		            builder.create().show();  		        
		   	}else{
				// Reuse the last fix if it is under 20 s old, or act on a pending city switch.
				// Example: a tap 15000 ms after the previous request with coordinates set goes
				// straight to results; at 25000 ms a new fix is requested.
				if((myApp.getLatitude()!=null&&myApp.getLongitude()!=null&&System.currentTimeMillis()-lastLocationTime<=20000)//已经定位过，并且时间没有超过20秒。
					||myApp.isNeedSwitchCity()//需要切换城市(虽然没有真正切换城市，但是加了标识需要根据地址重新获取城市)
				){
					// With the flag set the switch dialog is shown again; with both coordinates
					// null and no flag nothing happens.
					if((myApp.getLatitude()==null&&myApp.getLongitude()==null)||myApp.isNeedSwitchCity()){//已经被赋成空值
						if(myApp.isNeedSwitchCity()){
							createChangeCurrentDialog();
						}
					}else{
						locationHandler.sendEmptyMessage(0);
					}
				}else{
					// Time is recorded when the request starts, not when the fix arrives.
					lastLocationTime=System.currentTimeMillis();
					isLocationing=true;
					progressDialog=new ProgressDialog(SearchActivity.this);
					progressDialog.setMessage("正在定位...");
					// Any key in the progress dialog drops both location listeners; returning
					// false lets the key's default action, such as back cancelling, proceed.
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			            @Override
			            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                    removeLmListener();
			                return false;
			            }
			        });
					progressDialog.show();
					// Network is bound first, then GPS; whichever fix arrives first goes to
					// location(), which unregisters both.
					if(lm.getProvider(networkProvider)!=null){
						bindLocationListener(networkProvider,networkListener);			        				        					       
					 
					 }
					
					
					
					if(lm.getProvider(gpsProvider)!=null){
						bindLocationListener(gpsProvider,gpsListener);
					}

				}
				
		   	}
		}
		});
		
		newSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchActivity.this, "search_newStore_click");

				Intent intent = new Intent();
				intent.setClass(SearchActivity.this, RankResultActivity.class);
				intent.putExtra("sorttype", "9");
				intent.putExtra("storetype", "-1");
				intent.putExtra("titleContent",
						getResources().getString(R.string.new_ktv));
				// City id defaults to an empty string here, unlike the background check, which
				// defaults to "2".
				intent.putExtra("citycode",locationPreference.getString("city_id", ""));
				startActivity(intent);
			}
		});
		
		coupon_groupbuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchActivity.this, "coupon_groupbuy_click");

				startActivity(new Intent(SearchActivity.this,GroupBuyActivity.class));
			}
		});
		
		 		
		allSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SearchActivity.this, "search_allArea_click");
				Log.d("showMsg", "go on getAll()");
				Intent intent=new Intent();
				intent.setClass(SearchActivity.this, ResultActivity.class);
				intent.putExtra("searchType", 2);
				intent.putExtra("citycode", locationPreference.getString("city_id",""));
				intent.putExtra("ktvType", ktvTypeValue);
				// The title is read from the "city_code" preference, with "当前城市" when absent.
				intent.putExtra("titleContent", locationPreference.getString("city_code", "当前城市"));
				Log.d("showMsg", "ktvtype is-->"+ ktvTypeValue);
				startActivity(intent);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				MobclickAgent.onEvent(SearchActivity.this, "search_district_click");
				Intent intent = new Intent();
				Log.d("showMsg", "SearchActivity listItems click @@@@@@@@@@@@@@@");
				intent.setClass(SearchActivity.this,
						StreetActivity.class);
				intent.putExtra("busdistrictid",
						busDistrictData.get(position - 1).get("districtid"));
				intent.putExtra("busdistrictname",
						busDistrictData.get(position - 1).get("districtname"));
				intent.putExtra("ktvType", ktvTypeValue);
				startActivity(intent);

			}
		});
		ktvType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(SearchActivity.this);
				// Checked item is ktvTypeValue + 1, mapping -1..1 onto indices 0..2.
				builder.setSingleChoiceItems(typeSequences, ktvTypeValue+1,new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reverse mapping: choosing index 2 gives type 1 and the third icon; any
						// value outside -1..1 leaves the icon unchanged.
						ktvTypeValue=which-1;
						switch (ktvTypeValue) {
						case -1:
							ktvType.setBackgroundResource(R.drawable.all);
							break;
						case 0:
							ktvType.setBackgroundResource(R.drawable.liangfanshi);
							break;
						case 1:
							ktvType.setBackgroundResource(R.drawable.yezonghui);
							break;
						}
						search.setPressed(true);
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() { 
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
						// Returning false keeps the default back handling, which closes the
						// dialog.
						if(keyCode==KeyEvent.KEYCODE_BACK){
							search.setPressed(true);
						}
						return false;
					}
				
				});
				builder.create().show();
			}
		});
		
		
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id reported for the enter key, so this searches on enter.
				if (actionId==EditorInfo.IME_NULL) {
					keywordSearch();
				}
				return false;
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 must match case 0 in onOptionsItemSelected.
		menu.add(0, 0, 0, "反馈");
		return true;
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true; 
		switch (item.getItemId()) {
		case 0: 
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		default:
			// Unknown ids return false so the framework can handle them.
			result=false;
		}
		return result;
	};
  	@Override
	public void onPause() {
		search.setPressed(true);
		super.onPause();
		MobclickAgent.onPause(this);  
 	}
	@Override
	protected void onStop() {
		search.setPressed(true);
		super.onStop();
 	}
	@Override
	protected void onResume() {
		// The district list is rebuilt from the database on every resume, for the stored city_id
		// or "2" when none is saved.
		MobclickAgent.onResume(this);  

		search.setPressed(true);
		//获取商圈数据
 		busDistrictData = new ArrayList<Map<String, String>>();
		busDistrictData=(ArrayList<Map<String, String>>) busDistrictDao.getBusDistrictsMap(locationPreference.getString("city_id","2"));
		//创建适配器
		adapter = new SimpleAdapter(this, busDistrictData, R.layout.search_item, new String[] { "districtname" }, new int[] {R.id.itemConrent});
		//绑定Adapter
		list.setAdapter(adapter);
 		
		// Called last, after the list is bound.
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// A nearby search still locating stops with the screen.
		removeLmListener();
		super.onDestroy();
	}
	/**
	 * Stops both providers; called on a fix, on a key in the locating dialog and on destroy.
	 */
	public void removeLmListener(){
 		
		lm.removeUpdates(gpsListener);
		lm.removeUpdates(networkListener);
		
	}
	
	/**
	 * 关键字搜索
	 */
	public void keywordSearch(){
		
		String keywordText = keyword.getText().toString().trim();
 			// Removes runs of ASCII letters, digits, hyphens, underscores and whitespace; anything
 			// left counts as a special character. Example: "abc-1 x" leaves nothing and is
 			// searched, while "a@b" leaves "@" and is rejected.
 			if(keywordText.replaceAll("[a-z]*[A-Z]*\\d*-*_*\\s*\\w*","").length()!=0)   //只要有一个特殊字符就不执行搜索
			{
				// The button stays disabled until updateThreadToast runs 2500 ms later, so
				// repeated taps cannot pile up toasts.
				searchBtn.setEnabled(false);
				Toast.makeText(SearchActivity.this, "特殊字符不在搜索范围内", Toast.LENGTH_SHORT).show();//提示
				handlerToast.postDelayed(updateThreadToast, 2500);//延时恢复搜索按钮
				keyword.setText("");
				keyword.requestFocus();
			}
		else 
		{
				Intent intent=new Intent();
				intent.setClass(SearchActivity.this, ResultActivity.class);
				// This sends the untrimmed text, while the title below uses the trimmed keywordText.
				intent.putExtra("keyword", keyword.getText().toString());
				intent.putExtra("citycode", locationPreference.getString("city_id",""));
				intent.putExtra("ktvType", ktvTypeValue);
				// searchType 3 tells ResultActivity this is a keyword search.
				intent.putExtra("searchType", 3);
				intent.putExtra("titleContent", getString(R.string.search)+">>"+keywordText);
				startActivity(intent);
		}
	}
	Handler handlerToast = new Handler();//用于延时恢复搜索按钮
	/**
	 * Re-enables the search button and drops any other queued copy of itself.
	 */
	Runnable updateThreadToast = new Runnable(){//恢复搜索按钮可用
		public void run(){
			searchBtn.setEnabled(true);
			handlerToast.removeCallbacks(updateThreadToast);
		}
	};
	
	/**
	 * 绑定位置提供器
	 * @param locationProvider
	 * @param listener
	 */
	public void bindLocationListener(String locationProvider,LmListener listener){//邦定位置提供器
		
		// Minimum time and distance of 0 ask for updates as often as the provider delivers them; a
		// null or empty provider name only shows a toast.
		if(locationProvider!=null&&!"".equals(locationProvider))
			lm.requestLocationUpdates(locationProvider, 0, 0, listener);
		else
			Toast.makeText(this, "获取定位设备失败", 1000).show();
			 	
	}

	/**
	 * Only onLocationChanged acts; the other callbacks are empty, so a provider being disabled is
	 * not reported to the user.
	 */
	class LmListener implements LocationListener {
		/**
		 * 位置发生改变时触发
		 */
		@Override
		public void onLocationChanged(Location location) {
			Log.e("syso", "change");

			if (location != null) {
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
	}
	/**
	 * Handles the first fix: stops both listeners, stores the coordinates in MyApp and
	 * preferences, and reverse-geocodes them to a locality. A changed city opens the switch
	 * dialog; an unchanged, unknown or failed lookup goes straight to nearby results.
	 */
	public void location(Location location){
		
		lm.removeUpdates(gpsListener);
		lm.removeUpdates(networkListener); 
		
		// Locale.US symbols make the formatted value use '.' so Double.parseDouble accepts it in
		// any locale; "0.00000" rounds to five decimals, e.g. 31.2304167 becomes 31.23042.
		DecimalFormat coordinateFormat = new DecimalFormat("0.00000", new DecimalFormatSymbols(Locale.US));
		
		myApp.setLatitude(location.getLatitude());
		myApp.setLongitude(location.getLongitude());
		latitude=location.getLatitude();
		longitude=location.getLongitude();
 		// Preferences store floats, so the saved coordinates lose precision compared with the
 		// doubles in MyApp.
 		locationPreference.edit().putFloat("latitude", latitude.floatValue()).putFloat("longitude", longitude.floatValue()).commit();
		 
		Log.d("showMsg", longitude+"    "+latitude);
		Geocoder geocoder=new Geocoder(this); 
		
		try {
			// At most one address is requested; an empty result makes get(0) throw, which the
			// catch below absorbs.
			List<Address> addressList=geocoder.getFromLocation(Double.parseDouble(coordinateFormat.format(latitude)), Double.parseDouble(coordinateFormat.format(longitude)), 1);
			Address address=addressList.get(0);
			cityCode=address.getLocality();
			Log.d("showMsg", cityCode+"   "+latitude+"   "+longitude);
		} catch (Exception e) {
			Log.e("showMsg", "orientation get address error!");
			e.printStackTrace();
		}
		// A null cityCode, meaning no locality has ever been resolved, is treated as no change.
		if(cityCode!=null&&cityDao.cityIsChanged(cityCode)){
			myApp.setNeedSwitchCity(true);
			createChangeCurrentDialog();
		}else{
			locationHandler.sendEmptyMessage(0);
		}
	}
 	/**
 	 * Asks whether to make the detected city current. Accepting uses cached districts if the city
 	 * and its data exist, otherwise offers a download; declining only closes the progress dialog
 	 * and leaves the switch flag set, so the next nearby tap asks again.
 	 */
 	public void createChangeCurrentDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.city_change_confirm);
		builder.setMessage(R.string.city_change_confirm);
		//确认修改当前位置
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cityDao.setCurrentCity(cityCode);
				BusDistrict busDistrict=cityDao.getCity(cityCode);
 				// Both checks are needed: getCity finds the city record, and isExistCityData
 				// confirms its districts were downloaded.
 				if(busDistrict!=null&&cityDao.isExistCityData(cityCode)){//如果数据库中有该城市，并且有数据
					//Adapter显示所选城市商圈数据
					busDistrictData=(ArrayList<Map<String, String>>) busDistrictDao.getBusDistrictsMap(busDistrict.districtId);
					adapter = new SimpleAdapter(SearchActivity.this, busDistrictData, R.layout.search_item, new String[] { "districtname" }, new int[] {R.id.itemConrent});
					list.setAdapter(adapter);
					myApp.setNeedSwitchCity(false);
					locationHandler.sendEmptyMessage(0);
 				}else{//如果数据库中没有该城市或者没有数据，并且需要更新数据
					createUpdateDialog();
 				}
 			}
		});
		//取消确认当前位置
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				locationHandler.sendEmptyMessage(-1);
  				}
		});
		builder.create().show();
	}
	/**
	 * Offers to download the districts for cityCode; accepting reuses progressDialog and starts
	 * GetDataThread, whose result reaches handler, which refreshes the list but does not open
	 * nearby results.
	 */
	public void createUpdateDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.city_change_confirm);
		builder.setMessage(R.string.download_busdistrict);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.setMessage("正在下载商区数据...");
				progressDialog.show();
				System.out.println("createUpdateDialog.cityCode="+cityCode);
				new GetDataThread(cityCode).start();
  			}
  		}); 
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					locationHandler.sendEmptyMessage(-1);
   					}
 			});
		builder.create();
		builder.show();
	}
	 
	/**
	 * Removes the coordinates written by location(); nothing in this class calls it.
	 */
	public void cleanLatLng(){//清除存入文件的经纬度
		locationPreference.edit().remove("latitude").remove("longitude").commit();
	}
	@Override
	public void onBackPressed() {
		// First back press arms exit and shows a hint; a later press, while isExit is still true,
		// ends the process.
		if (!isExit) { 
            isExit = true; 
            Toast.makeText(this, "再次点击返回键退出", 300).show(); 
        } else { 
        	 System.exit(0); 
        	MyApplicationExit.getInstance().exit();

        }
	}
}
