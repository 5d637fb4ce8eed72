/*
 * Runs in the background to check the server for newly added KTV stores and vouchers in the saved
 * city, and posts a notification when there are any. onCreate reads the city and a boot flag from
 * the "city_param_info" preferences and schedules the first check on a main-thread Handler. The
 * check fetches both counts on a worker thread, reports through a second Handler, and then
 * reschedules itself every 24 hours. Results are stored back to preferences before the
 * notification is shown. onDestroy removes pending checks.
 */
package com.pelmezo.ktv.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.IsHasNewCoupon;
import com.pelmezo.ktv.parsehandler.IsHasNewKTV;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SoktvService extends Service {

	/**
	 * Every notification uses this id, so a new one replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_CONTACT_ID = 1;
	private NotificationManager notiManager;
	
	private SharedPreferences locationPreference = null;
	
	private String countNewKtv;
	private String countNewCoupon;
	private String cityID;
	private String isStartFromBoot; 
	
	private Calendar cal;
	private String strToday;
	
	
	/**
	 * 86400000 ms = 24 × 60 × 60 × 1000, one day between checks.
	 */
	private static final int showNotiTime =86400000;
	/**
	 * 1 × 60 × 1000 = 60000 ms, one minute before the first check on the boot path.
	 */
	private static final int showNotiTimeFromBoot = 1*60*1000;
	
	
	
	@Override
	public void onCreate() {	

		Log.d("tb", "MyService onCreate");
		
		locationPreference = PreferenceManager.getDefaultSharedPreferences(this);
		
		// This preference file is where city_id, the boot flag, is_today_first_use and the
		// service_* results are read and written; city_id defaults to "2".
		locationPreference = getSharedPreferences("city_param_info", Context.MODE_PRIVATE);
		
		cityID = locationPreference.getString("city_id", "2");
		
		isStartFromBoot = locationPreference.getString("is_start_from_boot", "NO");
		
		Log.d("tb", "isStartFromBoot = "+isStartFromBoot);
		
		// Created in onCreate on the main thread, so posted runnables run there.
		handlerNewKtv = new Handler();
		
		cal = Calendar.getInstance();   
	    int year = cal.get(Calendar.YEAR);
	    int month = cal.get(Calendar.MONTH)+1;
	    int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
	    
	  
	    // Unpadded concatenation of the year, the month (1-based) and the day of the month,
	    // compared against is_today_first_use and saved as service_today.
	    strToday = ""+year +""+  month +""+ day_of_month;
	    
	    
	    String isTodayLogin = locationPreference.getString("is_today_first_use", "");
	    // A quick one-minute check happens only when the boot flag is "YES" and the stored value
	    // does not match today. Otherwise the flag is set to "YES" and the first check waits a
	    // full day.
	    if(isStartFromBoot.equals("YES")&&(!strToday.equals(isTodayLogin)))
	    {
	    	handlerNewKtv.postDelayed(isHasNewKtvR, showNotiTimeFromBoot);
	    }else{
	    	locationPreference.edit().putString("is_start_from_boot", "YES").commit();
	    	handlerNewKtv.postDelayed(isHasNewKtvR, showNotiTime);
	    }
	    	
	    
	    
		super.onCreate();
		
	   MobclickAgent.onError(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.d("tb", " MyService onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops further scheduled checks; a worker thread already running still posts its result.
		handlerNewKtv.removeCallbacks(isHasNewKtvR);
		
		Log.d("tb", "MyService onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and works only as a started service.
		return null;
	}

	private Handler handlerNewKtv;
	private Runnable isHasNewKtvR = new Runnable() {

		@Override
		public void run() {
			// The network fetch and the parsing run on a new thread so they stay off the main
			// thread.
			new Thread() {
				public void run() {
					IsHasNewKTV isHasKtv = new IsHasNewKTV();

					IsHasNewCoupon isHasCoupon = new IsHasNewCoupon();

					Message msg = isHasNewKtvHandler.obtainMessage();

					try {
						XmlWebData xwdManager = new XmlWebData();
						// Both requests send the same areaId parameter taken from the saved city
						// id.
						String param = "areaId=" + cityID;
						String uriResult = xwdManager.getString("GetLatelyStoreCount",
								param);

						InputSource inputSource = new InputSource(
								new ByteArrayInputStream(uriResult.getBytes()));

						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						reader.setContentHandler(isHasKtv);

						reader.parse(inputSource);


						countNewKtv = isHasKtv.getCount();
				
						uriResult = xwdManager.getString("GetLatelyVoucherCount",param);
						inputSource = new InputSource(
								new ByteArrayInputStream(uriResult.getBytes()));
						factory = SAXParserFactory.newInstance();
						parser = factory.newSAXParser();
						reader = parser.getXMLReader();
						reader.setContentHandler(isHasCoupon);
						reader.parse(inputSource);
						countNewCoupon = isHasCoupon.getCount();


						// Codes: 1 means only the store count is non-zero, 2 only the voucher
						// count, 3 both, and 0 neither. For example, counts "3" and "0" give 1.
						if(!countNewKtv.equals("0") && countNewCoupon.equals("0"))
						{
							msg.what = 1;
					
						}else  if(countNewKtv.equals("0") && !countNewCoupon.equals("0")){
							msg.what = 2;
					
						}else if(!countNewKtv.equals("0") && !countNewCoupon.equals("0")){
							msg.what = 3;
					
						}else{
							msg.what = 0;
						}
				
				
						Log.d("tb", "isNo---countNewKtv " + countNewKtv);
						Log.d("tb", "isNo---countNewCoupon "+countNewCoupon);
					} catch (Exception ex) {

						msg.what = 0;
						Log.d("tb", "Service --isNo---error " + ex.toString());
					}

					isHasNewKtvHandler.sendMessage(msg);
				}
			}.start();
			// Reschedules right after starting the thread, so the 24-hour cycle continues whatever
			// the outcome.
			handlerNewKtv.postDelayed(isHasNewKtvR, showNotiTime);
		}
	};

	
	/**
	 * Created with the service on the main thread, so handleMessage may touch preferences and the
	 * notification manager. It reads the counts that the worker thread wrote before it sent the
	 * message.
	 */
	Handler isHasNewKtvHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 0) {

				notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Saves the push flag, both counts and today's key before notifying, so other
				// screens can read what was reported.
				locationPreference.edit().putString("service_push", "YES").putString("service_new_ktv", countNewKtv)
				.putString("service_new_coupon", countNewCoupon).putString("service_today", strToday).commit();
				
				if(msg.what == 1)
				{	
					Log.d("tb", "isNo---ktv...");
					showNotifacation(R.drawable.icon, "昨日新增店铺 "+countNewKtv);
				}else  if(msg.what == 2){
					Log.d("tb", "isNo---coupon...");
					showNotifacation(R.drawable.icon, "昨日新增优惠券 "+countNewCoupon);
					
				}else if(msg.what == 3){
					Log.d("tb", "isNo---ktv + coupon...");
					showNotifacation(R.drawable.icon, "昨日新增店铺 "+countNewKtv+"  "+"优惠券 "+countNewCoupon);
				}
				
			}
		}
	};

	private void showNotifacation(int iconId, String text) {
		
		Intent notifyIntent = new Intent(this,
				SearchActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context;
		// CLEAR_TOP brings an existing SearchActivity to the front.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		
		PendingIntent appIntent = PendingIntent.getActivity(
				this, 0, notifyIntent, 0);

		Notification myNoti = new Notification();
		myNoti.icon = iconId;
		myNoti.tickerText = text;
		myNoti.defaults = Notification.DEFAULT_ALL;
		// FLAG_AUTO_CANCEL removes the notification once it is tapped; DEFAULT_ALL uses the
		// default sound, vibration and lights.
		myNoti.flags=Notification.FLAG_AUTO_CANCEL;
		myNoti.setLatestEventInfo(this, "去唱歌", text, appIntent);
		notiManager.notify(NOTIFICATION_CONTACT_ID, myNoti);

	}

}
