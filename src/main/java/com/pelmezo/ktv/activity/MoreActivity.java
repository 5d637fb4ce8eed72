/*
 * Drives the More screen: seven rows either open other activities or start background work whose
 * result comes back to the main thread through a Handler. Checking for updates runs mRunnable,
 * which asks the server and posts what=1 or 0 to mhandler. A 1 opens createUpdateDialog, whose
 * confirm button starts runnable to download the APK and launch the installer, reporting back to
 * handler. Rating runs mRunnableDisUs, which looks for installed market apps and lets
 * mhandlerDisUs open a market link. Each background path first shows a fresh progressDialog, and
 * the matching handler dismisses it, so that field is shared by all three paths.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.HttpDownLoader;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.VersionHandler;
import com.pelmezo.ktv.util.CityDao;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MoreActivity extends BaseActivity {
	private View uploadKTV, moreCity, userSet, checkUpdate, pingjia, aboutUs, exit;
	private ListView moreList;
	private SimpleAdapter simpleAdapter;
	private List<Map<String, Object>> list;
	Map<String, Object> map;
	private String tag = "showMsg";
	private SharedPreferences preferences, localPreferences; // 存储检查更新的记录
	private boolean isConnection = false;
	/**
	 * Shared by the update check, the download and the rating lookup; each path replaces it before
	 * starting its thread, and the matching handler dismisses it on the main thread.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Filled by isNeedCheckUpdate from the server reply and later shown as the message of the
	 * update dialog.
	 */
	private String versionStr;
	private CityDao cityDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more1);
		MyApplicationExit.getInstance().addActivity(this);
		ConnectivityManager manager = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// app_param_info receives last_check_update_date when the user declines an update in
		// createUpdateDialog.
		preferences = getSharedPreferences("app_param_info", Context.MODE_PRIVATE);
		localPreferences = getSharedPreferences(
				"city_param_info", Context.MODE_PRIVATE);
		initWidgets();
	}

	/**
	 * Every row gets its own MoreItemOnclickListener; the listener keeps no state and chooses its
	 * action from the clicked view's id.
	 */
	private void initWidgets() {
		uploadKTV = findViewById(R.id.more_uploadKTV);
		moreCity = findViewById(R.id.more_city);
		userSet = findViewById(R.id.more_userset);
		checkUpdate = findViewById(R.id.more_checkupdate);
		pingjia = findViewById(R.id.more_pingjia);
		aboutUs = findViewById(R.id.more_aboutus);
		exit = findViewById(R.id.more_exit);
		uploadKTV
				.setOnClickListener(new MoreItemOnclickListener());
		moreCity.setOnClickListener(new MoreItemOnclickListener());
		userSet.setOnClickListener(new MoreItemOnclickListener());
		checkUpdate.setOnClickListener(new MoreItemOnclickListener());
		pingjia.setOnClickListener(new MoreItemOnclickListener());
		aboutUs.setOnClickListener(new MoreItemOnclickListener());
		exit.setOnClickListener(new MoreItemOnclickListener());
	}

	private String[] itemNames;
	// 图片ID
	private String[] itemImages={ String.valueOf(R.drawable.more_upload_ktv),
			String.valueOf(R.drawable.more_switch_city), String.valueOf(R.drawable.more_user_set),
			String.valueOf(R.drawable.more_check_update), String.valueOf(R.drawable.more_about_us),
			String.valueOf(R.drawable.more_exit)};
	
	/**
	 * Pairs itemNames[i] with itemImages[i] by index, one map per name under the keys itemImage
	 * and itemName; e.g. index 0 gets the upload icon's resource id as a string. The list and map
	 * fields are replaced on every call.
	 */
	private List<Map<String, Object>> getData() {
		list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < this.itemNames.length; i++) {
			map = new HashMap<String, Object>();
			map.put("itemImage", itemImages[i]);
			map.put("itemName", itemNames[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * Reads versionCode of this app's own package and returns 0 if the package manager cannot find
	 * it.
	 */
	public static int getVersinoCode(Context context) {
		int intVersioinCode = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			intVersioinCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return intVersioinCode;
	}

	/**
	 * Same lookup as getVersinoCode but for versionName, returning an empty string when the
	 * package is not found.
	 */
	public static String getVersionName(Context context) {
		String strVersioinName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			strVersioinName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return strVersioinName;
	}

	/**
	 * Sends cv=<current versionName> to the GetClientVersion call, parses the XML reply with
	 * VersionHandler and keeps its version text in versionStr. It waits on the network, so it is
	 * called from mRunnable's background thread. Any exception is caught and logged, leaving
	 * versionStr unchanged.
	 */
	public boolean isNeedCheckUpdate() {
		try {
			XMLReader reader;
			VersionHandler versionHandler = new VersionHandler();
			String version = getVersionName(this);
			XmlWebData xmlWebData = new XmlWebData();
			String param = "cv=" + version;
			String result = xmlWebData.getString("GetClientVersion", param);

			InputSource inputSource = new InputSource(new ByteArrayInputStream(
					result.getBytes()));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser;
			parser = factory.newSAXParser();
			reader = parser.getXMLReader();
			reader.setContentHandler(versionHandler);
			reader.parse(inputSource);
			versionStr = versionHandler.getVersionContents();
			Log.d(tag, versionStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True only for a non-null, non-empty versionStr: "".equals(null) is false, so null
		// reaches the null check and yields false.
		return !"".equals(versionStr) && versionStr != null ? true : false;
	}

	// 检查是否有新版本
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs off the main thread and reports only through mhandler: 1 when the server
			// returned version text, 0 otherwise.
			Message msg = mhandler.obtainMessage();
			if (isNeedCheckUpdate()) 
				msg.what = 1;
			else 
				msg.what = 0;
			mhandler.sendMessage(msg);
		}
	};
	/**
	 * Created on the main thread, so handleMessage runs there and may touch dialogs; both outcomes
	 * dismiss the check dialog, then show a toast for 0 or the update dialog for 1.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressDialog.dismiss();
				Toast.makeText(MoreActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 1) {
				progressDialog.dismiss();
				createUpdateDialog();
			}
		}
	};

	// 评价
	private Runnable mRunnableDisUs = new Runnable() {
		@Override
		public void run() {
			Message msg = mhandlerDisUs.obtainMessage();
			Boolean isHasGoogle = false;
			Boolean isHasDangle = false;
			Boolean isHasHiapk = false;
			Boolean isHasAndroidPlayer = false;
			Boolean isHasEOE = false;

			// Scans every installed package name for known market apps.
			List<PackageInfo> appinstalled = getPackageManager()
					.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			
			for (PackageInfo packageInfo : appinstalled) {
				String packName = packageInfo.packageName;
				if (packName.equals("cn.goapk.market"))
					isHasDangle = true;
				else if (packName.equals("com.hiapk.marketpho"))
					isHasHiapk = true;
				else if (packName.equals("com.mappn.gfan"))
					isHasAndroidPlayer = true;
				else if (packName.equals("com.eoemobile.netmarket"))
					isHasEOE = true;
				else if (packName.equals("com.android.vending"))
					isHasGoogle = true;
			}

			// Chosen by priority: com.android.vending gives 1, otherwise com.hiapk.marketpho gives
			// 2, otherwise 0; a device with both gets 1.
			if (isHasGoogle)
				msg.what = 1;
			else if (isHasHiapk)
				msg.what = 2;
			else
				msg.what = 0;

			mhandlerDisUs.sendMessage(msg);
		}
	};

	Handler mhandlerDisUs = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(MoreActivity.this,
						"请安装可用的电子市场后重试", Toast.LENGTH_SHORT).show();
			} else {
				try {
					Uri uri;
					Intent it;
					if (msg.what == 1) {
						uri = Uri.parse("market://details?id=com.pelmezo.ktv.activity");
						it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} else if (msg.what == 2) {
						uri = Uri.parse("himarket://details?id=com.pelmezo.ktv.activity");
						it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} 
				} catch (Exception e) {
					Toast.makeText(MoreActivity.this,
							"请安装可用的电子市场后重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Shows versionStr as the prompt. Confirming replaces progressDialog and starts runnable on a
	 * new thread; cancelling stores the current time in milliseconds under last_check_update_date
	 * in app_param_info.
	 */
	@SuppressWarnings("deprecation")
	public void createUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("升级确认");
		builder.setMessage(versionStr);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				progressDialog = new ProgressDialog(MoreActivity.this);
				progressDialog.setMessage("正在下载最新版本...");
				progressDialog.show();
				new Thread(runnable).start();

			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit()
								.putLong("last_check_update_date",
										new Date().getTime()).commit();
					}
				});
		builder.create();
		builder.show();
	}

	// 更新检测完成以后开始下载的线程
	// 然后进行安装
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Copies the file at Constant.MORE_APK_URL to ktv.apk at the external storage root in
			// 1024-byte chunks, then hands it to the package installer via ACTION_VIEW with the
			// package-archive MIME type.
			Message msg = handler.obtainMessage();
			String url = Constant.MORE_APK_URL;
			HttpDownLoader downLoader = new HttpDownLoader();
			try {
				String fileName = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/ktv.apk";
				InputStream inputStream = downLoader.downloadIn(url);
				File apk = new File(fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(apk);
				byte[] buffer = new byte[1024];
				int size = -1;
				// read returns -1 at end of stream, which ends the copy loop.
				while ((size = inputStream.read(buffer)) > 0) {
					Log.e(tag, size + "<===size");
					fileOutputStream.write(buffer, 0, size);
				}
				fileOutputStream.close();
				inputStream.close();
				progressDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				MoreActivity.this.startActivity(intent);
				// 1 marks a finished download and 0 an IOException; handler shows a toast only for
				// 0.
				msg.what = 1;
			} catch (IOException e) {
				msg.what = 0;
				e.printStackTrace();
			}
			handler.sendMessage(msg);
		}
	};
	/**
	 * Runs on the main thread and dismisses the download dialog for either outcome.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 0)
				Toast.makeText(MoreActivity.this, "下载升级文件失败", 1000).show();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Sets the pressed state on the more view each time this screen comes back to the
		// foreground.
		more.setPressed(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class MoreItemOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			// Four ids open another activity with the shared intent, two start background work
			// behind a new progress dialog, and the exit row asks for confirmation first.
			switch (view.getId()) {
			case R.id.more_uploadKTV: // 上传KTV
				MobclickAgent.onEvent(MoreActivity.this, "more_uploadKtv_click");
				intent.setClass(MoreActivity.this.getApplicationContext(),
						UploadActivity.class);
				startActivity(intent);
				break;
			case R.id.more_city: // 城市切换
				MobclickAgent.onEvent(MoreActivity.this, "more_switchCity_click");
				intent.setClass(MoreActivity.this.getApplicationContext(),
						SwitchCityActivity.class);
				startActivity(intent);
				break;
			case R.id.more_userset: // 用户中心
				MobclickAgent.onEvent(MoreActivity.this, "more_userSet_click");
				intent.setClass(MoreActivity.this.getApplicationContext(),
						UserSetActivity.class);
				intent.putExtra("favLog", "MoreActivity");
				startActivity(intent);
				break;
			case R.id.more_checkupdate: // 检查更新
				MobclickAgent.onEvent(MoreActivity.this, "more_ckVersion_click");
				// A new ProgressDialog per click replaces the field that mhandler later dismisses.
				progressDialog = new ProgressDialog(MoreActivity.this);
				progressDialog.setMessage("正在检测...");
				progressDialog.show();
				new Thread(mRunnable).start();
				break;
			case R.id.more_pingjia: // 评价
				MobclickAgent.onEvent(MoreActivity.this, "more_discussByMarket_click");
				progressDialog = new ProgressDialog(MoreActivity.this);
				progressDialog.setMessage("请稍候...");
				progressDialog.show();
				new Thread(mRunnableDisUs).start();
				break;
			case R.id.more_aboutus: // 关于我们
				MobclickAgent.onEvent(MoreActivity.this, "more_aboutMe_click");
				intent.setClass(MoreActivity.this.getApplicationContext(),
						AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.more_exit: { // 退出
				MobclickAgent.onEvent(MoreActivity.this, "more_exit_click");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MoreActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确定退出程序？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishes this activity before asking MyApplicationExit to exit.
						MoreActivity.this.finish();
						MyApplicationExit.getInstance().exit();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
				break;
			}
		}
	}
}
