/*
 * Lets the user sign in at a store, or report the store's location, after comparing two coordinate
 * pairs passed in the launching Intent's extras. onCreate reads the store and user coordinates
 * plus the ids into fields, and the button listener gates on the GPS provider being enabled and
 * then on getDistance. Within 1000 m a SignThread posts the sign-in request. Beyond that, the user
 * can choose to send a location report through submitRunnable. Each worker parses the XML reply
 * with BooleanHandler and sends a result code to its own Handler, which dismisses the shared
 * progressDialog and shows a toast.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.Remarks;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SignActivity extends Activity {

	private TextView title;

	private EditText signCommont_et;

	private Button signCommont_btn;

	/**
	 * Holds the user id and store id from onCreate, and later the typed content. Both background
	 * workers read it.
	 */
	private Remarks remarks = new Remarks();

	/**
	 * The store's position comes from the "lat"/"lng" extras. The user's position
	 * (latitude/longitude) comes from the "latitude"/"longitude" extras, not from locationManager.
	 * A missing double extra reads as 0.0.
	 */
	private double storeLat;

	private double storeLng;

	private LocationManager locationManager;

	private Intent intent;

	private double latitude;

	private double longitude;

	private Bundle bundle;

	private ProgressDialog progressDialog;

	/**
	 * Radius in metres, so getDistance returns metres.
	 */
	private final static double EARTH_RADIUS = 6378137;

	/**
	 * Result codes from SignThread: 1 means signed in, 2 means rejected input, -1 means request or
	 * parse failure, and 0 means the server refused because of the six-hour limit. Any other code
	 * only dismisses the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 1) {
				Toast.makeText(SignActivity.this, "签到成功", Toast.LENGTH_SHORT)
						.show();
				// Only success closes the screen, so after any other code the user can edit and
				// retry.
				finish();
			}
			if (msg.what == 2) {
				Toast.makeText(SignActivity.this, "请不要输入特殊字符",
						Toast.LENGTH_SHORT).show();
			}
			if (msg.what == -1) {
				Toast.makeText(SignActivity.this, "请求失败，请检查网络",
						Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 0) {
				Toast.makeText(SignActivity.this, "每隔6个小时才能签到一次",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 计算两个经纬度之间的距离
	 */
	public static double getDistance(double lng1, double lat1, double lng2,
			double lat2) {
		// Haversine formula on a sphere. Example: two points with the same longitude and 0.01°
		// apart in latitude give a = 1.745e-4 rad, so s ≈ a, and 1.745e-4 × 6378137 ≈ 1113.2 m.
		// That is over the 1000 m limit.
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places of a metre.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign);
		MyApplicationExit.getInstance().addActivity(SignActivity.this);

		initWidget();

		intent = this.getIntent();

		// getExtras() must not be null here, so this screen must always be started with extras.
		bundle = intent.getExtras();
		storeLat = bundle.getDouble("lat");
		storeLng = bundle.getDouble("lng");

		remarks.remarkUserID = bundle.getString("userID");
		remarks.remarkStoreID = bundle.getString("remarkStoreID");
		latitude = bundle.getDouble("latitude");
		longitude = bundle.getDouble("longitude");

		Log.d("showMsg", "passLat" + latitude);
		Log.d("showMsg", "passlnt" + longitude);

		title.setText("签到：" + bundle.getString("remarkStoreName"));

		// Used only to check whether the GPS provider is on. The distance check still uses the
		// coordinates passed in.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		signCommont_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 友盟统计签到点击
				MobclickAgent.onEvent(SignActivity.this, "sign_sign_click");

				// When GPS is off, no distance check or request happens. The dialog only offers to
				// open the system location settings.
				if (!locationManager.isProviderEnabled("gps")) {
					// gps没有打开的情况
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							SignActivity.this);
					dialog.setTitle("提示");
					dialog.setMessage("无法获得您的位置信息，必须打开设置中的位置选项。现在就进行设置？");
					dialog.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent, 0);
									dialog.dismiss();
								}
							});
					dialog.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.create().show();
				} else {
					// Arguments go longitude first, then latitude, matching getDistance's
					// parameter order.
					double distance = getDistance(longitude, latitude, storeLng,
							storeLat);
					Log.d("showMsg", distance+"");
					if (distance > 1000) {
						// 表示很远的情况
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								SignActivity.this);
						dialog.setTitle("提示");
						dialog.setMessage("您到此商户的距离超过1000米了，不能签到哦！");
						dialog.setPositiveButton("我在该地址",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										progressDialog = new ProgressDialog(
												SignActivity.this);
										progressDialog
												.setMessage("正在提交店铺错误信息，请稍候...");
										progressDialog.show();
										new Thread(submitRunnable).start();
									}
								});
						dialog.setNegativeButton("我知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialog.create().show();

					} else {
						// 表示距离在正常范围内，签到生效
						progressDialog = new ProgressDialog(SignActivity.this);
						progressDialog.setMessage("正在提交，请稍候...");
						progressDialog.show();
						new SignThread().start();
					}
				}

			}
		});
	}

	private Runnable submitRunnable = new Runnable() {

		@Override
		public void run() {

			Message msg = submitHandler.obtainMessage();
			// Report content is the user's passed-in coordinates, sent with the user and store
			// ids.
			String remarkContenterror = "经纬度报错：经度：" + longitude + "," + "纬度："
					+ latitude;
			String parameter = "userId=" + remarks.remarkUserID + "&"
					+ "storeId=" + remarks.remarkStoreID + "&" + "content="
					+ remarkContenterror;
			BooleanHandler booleanHandler = new BooleanHandler();

			XmlWebData data = new XmlWebData();

			// 获取数据
			try {
				String reply = data.getString("ReportStoreError", parameter);
				if (reply != null && !"".equals(reply)) {
					InputSource source = new InputSource(
							new ByteArrayInputStream(reply.getBytes()));
					SAXParserFactory parserFactory = SAXParserFactory
							.newInstance();
					XMLReader reader = parserFactory.newSAXParser()
							.getXMLReader();
					reader.setContentHandler(booleanHandler);
					reader.parse(source);

				} else {
					// An empty or null reply gives code 0, which submitHandler shows as a network
					// message.
					msg.what = 0;
				}

				// A parsed 1 means accepted and a parsed 0 means failure. An exception skips this
				// and sends msg with whatever code it already had.
				if (booleanHandler.getDiscussInt() == 1) {
					// 提交成功
					msg.what = 1;
				} else if (booleanHandler.getDiscussInt() == 0) {
					msg.what = 0;
				}
			} catch (Exception e) {
				Log.d("tb", "SignActivity--report--error...");
				e.printStackTrace();
			}
			submitHandler.sendMessage(msg);
		}
	};

	/**
	 * Handles report results only: 1 means submitted and 0 means a connection failure. Both paths
	 * first dismiss the dialog opened in the far-distance branch.
	 */
	Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 1) {
				Toast.makeText(SignActivity.this, "店铺错误信息已提交",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 0) {
				Toast.makeText(SignActivity.this, "网络中断，与服务器断开连接",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initWidget() {

		title = (TextView) findViewById(R.id.title);
		signCommont_et = (EditText) findViewById(R.id.signCommont_et);
		signCommont_btn = (Button) findViewById(R.id.signCommont_btn);

	}

	/**
	 * Runs the sign-in off the UI thread and always reports back to handler.
	 */
	class SignThread extends Thread {

		@Override
		public void run() {

			Message msg = handler.obtainMessage();

			try {
				remarks.remarkContent = signCommont_et.getText().toString();
				// 做特殊字符的过滤
				Boolean hasSpecialChars = remarks.remarkContent.contains("<")
						|| remarks.remarkContent.contains(">")
						|| remarks.remarkContent.contains("&")
						|| remarks.remarkContent.contains("\"")
						|| remarks.remarkContent.contains("\\");

				// Content containing <, >, &, " or a backslash is rejected with code 2, and no
				// request is sent.
				if (hasSpecialChars) {
					msg.what = 2;
				} else {
					// 将输入信息中的回车换成BRBR来表示
					String parameter = "userId=" + remarks.remarkUserID + "&"
							+ "content="
							+ Uri.encode(remarks.remarkContent.replaceAll("\n", "BRBR"))
							+ "&" + "storeId=" + remarks.remarkStoreID + "&"
							+ "isShare=" + "true";

					// Before this, newlines in the content become "BRBR" before URL encoding, e.g.
					// "hi\nok" → "hiBRBRok". isShare is always sent as true.
					BooleanHandler booleanHandler = new BooleanHandler();

					XmlWebData data = new XmlWebData();

					String reply = data.getString("SignIn", parameter);

					if (reply != null && !"".equals(reply)) {

						InputSource source = new InputSource(
								new ByteArrayInputStream(reply.getBytes()));
						SAXParserFactory parserFactory = SAXParserFactory
								.newInstance();
						XMLReader reader = parserFactory.newSAXParser()
								.getXMLReader();
						reader.setContentHandler(booleanHandler);
						reader.parse(source);

					} else {
						msg.what = -1;
					}
					// The parsed value, when it is -1, 1 or 0, overrides the code set above. This
					// includes the -1 set for an empty reply.
					if (booleanHandler.getDiscussInt() == -1) {
						msg.what = -1;
					}
					if (booleanHandler.getDiscussInt() == 1) {
						msg.what = 1;
					}
					if (booleanHandler.getDiscussInt() == 0) {
						msg.what = 0;
					}
				}

			} catch (Exception e) {
				// Any network or parser exception is reported to the user as a network failure.
				msg.what = -1;
				e.printStackTrace();
			} finally {
				// Sending in finally makes sure the progress dialog is always dismissed, whichever
				// path ran.
				handler.sendMessage(msg);

			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause for MobclickAgent session timing.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
