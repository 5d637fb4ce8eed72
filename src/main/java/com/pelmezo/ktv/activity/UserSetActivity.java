/*
 * Drives the account screen: it shows a logged-in or logged-out panel from the "islogin" flag in
 * the "user_param_info" preferences, and offers password login, registration, password recovery,
 * logout and two third-party microblog logins. Each network action runs on a new Thread that calls
 * XmlWebData.getString with a service name and parameters, parses the XML reply and posts a
 * Message to a Handler. That Handler maps the what code to toasts, preference writes and panel
 * visibility. Workers and handlers share state through fields such as usernameLog, replyUserID,
 * clickType and userInfo, which each worker writes before it sends its message. The favLog extra
 * decides where the screen goes after login and on back.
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
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.Configuration;
import com.tencent.weibo.utils.OAuthClient;
import com.tencent.weibo.utils.Utils;
import com.pelmezo.ktv.model.UserInfo;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.parsehandler.UserHandler;
import com.pelmezo.ktv.parsehandler.UserSetHandler;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import weibo4j.Weibo;
import weibo4j.WeiboException;
import weibo4j.http.RequestToken;

public class UserSetActivity extends Activity {

	/**
	 * Panels for the two states. onCreate makes one VISIBLE, and the login, logout and bind
	 * handlers later swap them.
	 */
	private LinearLayout unlogin, login;
	/**
	 * Read only once, in onCreate. Later login and logout paths write the preference and change
	 * the panels instead of updating this flag.
	 */
	private boolean isLogin;
	private TextView usernameLabel;
	private Button loginButton, logoutButton, regButton;
	private SharedPreferences userPreferences;
	/**
	 * Shared by the login, registration and find-password dialogs. Each dialog builder replaces it
	 * with a new instance, so a result handler dismisses the one made by the most recently built
	 * dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Progress dialog for the two third-party login buttons. It is dismissed either by the
	 * worker's finally block or by checkBindHandler.
	 */
	private ProgressDialog progressDia;
	/**
	 * Copied from the dialog fields before the worker thread starts. The worker reads them for the
	 * request, and the handler reuses them for the label, the preferences or to refill a retry
	 * dialog.
	 */
	private String usernameLog, pwdLog;
	private String usernameReg, phoneReg, pwdReg;
	/**
	 * Set by the registration, login and find-password workers from userSetHandler.getUserID().
	 * Negative strings are error codes, and any other value is stored as the "userId" preference
	 * on success.
	 */
	private String replyUserID;
	/**
	 * A single parse handler reused by all three password-based requests, so getUserID reflects
	 * whichever reply was parsed last.
	 */
	private UserSetHandler userSetHandler = new UserSetHandler();
	/**
	 * Stays "" when the extra is absent or null. This keeps every equals check against it a plain
	 * non-match rather than a null case.
	 */
	private String favLog = "";
	private Bundle bundleFavlog = null;
	private String phoneFindPwd, usernameFindPwd;
	private Button tengxunLoginBtn;
	private Button xinlangLoginBtn;
	// 第三方微博用户唯一标示
	private String openId;
	private SharedPreferences sinaKeyPreferences;
	private SharedPreferences qqKeyPreferences;
	/**
	 * Records which third-party button was pressed, as "qq" or "sina" under the key
	 * "tengxun_xinlang_value".
	 */
	private SharedPreferences tengxun_sina_click;
	/**
	 * Either "1" or "3", copied from the checkBind type so that checkBindHandler knows which
	 * authorization flow to restart.
	 */
	private String clickType;
	private SharedPreferences userID;
	/**
	 * Written by the checkBind thread. It is non-null whenever checkBindHandler receives what ==
	 * 1.
	 */
	private UserInfo userInfo;

	/**
	 * QQ微博参数区域
	 */
	public final static String appName = "QWeibo4Android";
	/**
	 * Static, so one request-token object is shared by every instance of this activity. initWidget
	 * creates it with the callback string, and each requestToken call replaces it.
	 */
	public static OAuth oauth;
	public static OAuthClient auth;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the analytics agent's error reporting before any other setup.
		MobclickAgent.onError(this);
		// The window feature has to be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_set);
		// Sets the weibo4j consumer key and secret as system properties before any Weibo instance
		// is created in the workers.
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);
		sinaKeyPreferences = getSharedPreferences("xinlang", MODE_PRIVATE);
		qqKeyPreferences = getSharedPreferences("tengxun", MODE_PRIVATE);
		tengxun_sina_click = getSharedPreferences("tengxun_xinlang",
				MODE_PRIVATE);

		/** Add activity by myself*/
		MyApplicationExit.getInstance().addActivity(this);

		// getExtras returns null when the starting Intent carries no extras, hence the null check
		// below.
		bundleFavlog = getIntent().getExtras();

		if (bundleFavlog != null) {
			favLog = bundleFavlog.getString("favLog") != null ? bundleFavlog
					.getString("favLog") : "";
		}
		userPreferences = getSharedPreferences("user_param_info", MODE_PRIVATE);
		// 判断是否处于登录状态
		isLogin = userPreferences.getBoolean("islogin", false);
		// Must come before the visibility calls below, because it assigns unlogin, login and
		// usernameLabel.
		initWidget();

		// Only one panel is set VISIBLE here; the other keeps whatever visibility the layout gives
		// it.
		if (!isLogin) {
			unlogin.setVisibility(View.VISIBLE);
			usernameLabel.setText(R.string.unlogin);
		} else {
			login.setVisibility(View.VISIBLE);
			usernameLabel.setText("用户名："
					+ userPreferences.getString("username", ""));
		}

	}

	/**
	 * Looks up the views, wires every button, stores the Wi-Fi address for the OAuth library and
	 * creates the shared oauth object. onCreate calls it once, after setContentView.
	 */
	public void initWidget() {
		unlogin = (LinearLayout) findViewById(R.id.unlogin);
		login = (LinearLayout) findViewById(R.id.login);
		usernameLabel = (TextView) findViewById(R.id.usernameLabel);
		loginButton = (Button) findViewById(R.id.loginButton);
		regButton = (Button) findViewById(R.id.regButton);
		logoutButton = (Button) findViewById(R.id.logoutButton);
		tengxunLoginBtn = (Button) findViewById(R.id.tengxunLogin);
		xinlangLoginBtn = (Button) findViewById(R.id.xinlangLogin);

		loginButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_login_click");
				// Opens an empty login dialog. Validation and the network call happen in its
				// positive button.
				createLoginDialog("", "");
			}
		});

		logoutButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_loginOut_click");
				// Logout clears the username and the flag but leaves the stored "userId"
				// untouched. Other code checking login state should therefore test "islogin".
				userPreferences.edit().putString("username", "")
						.putBoolean("islogin", false).commit();
				unlogin.setVisibility(View.VISIBLE);
				login.setVisibility(View.GONE);
				usernameLabel.setText(R.string.unlogin);
				Toast.makeText(UserSetActivity.this, "注销成功", Toast.LENGTH_SHORT)
						.show();

			}
		});

		regButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_reg_click");
				// Registration from this button goes to a separate activity. finish removes this
				// screen so back does not return to it.
				startActivity(new Intent().setClass(UserSetActivity.this,
						UserRegActivity.class));
				finish();
			}
		});
		// 获取ＩＰ地址
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// The address comes back as a packed int. Utils.intToIp turns it into text for the
		// library's static Configuration.wifiIp setting.
		int ipAddr = wifiInfo.getIpAddress();
		Configuration.wifiIp = Utils.intToIp(ipAddr);
		// The callback string here is the one passed to requestToken in both OAuthClient flows.
		oauth = new OAuth("qweibo4android://UserSetOtherActivity");

		tengxunLoginBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_tengxun_click");
				progressDia = new ProgressDialog(UserSetActivity.this);
				progressDia.setMessage("请稍候...");
				// The dialog is shown before the worker starts. The worker dismisses it in its
				// finally block when it opens the browser, or checkBindHandler dismisses it after
				// the bind check.
				progressDia.show();
				new Thread(mRunnableQQ).start();
			}

		});

		xinlangLoginBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_sina_click");
				progressDia = new ProgressDialog(UserSetActivity.this);
				progressDia.setMessage("请稍候...");
				progressDia.show();
				new Thread(mRunnableSina).start();
			}
		});

	}

	/**
	 * Runs on a background thread. An empty stored "tengxun_userid" means no saved third-party
	 * identity, so it starts OAuth in the browser; otherwise it asks the server whether that
	 * identity is bound, using type "3".
	 */
	private Runnable mRunnableQQ = new Runnable() {

		@Override
		public void run() {
			Message msg = mRunnableQQHandler.obtainMessage();

			tengxun_sina_click.edit().putString("tengxun_xinlang_value", "qq")
					.commit();
			openId = qqKeyPreferences.getString("tengxun_userid", "");
			Log.d("showMsg", "---------------->>" + openId);
			if ("".equals(openId)) {
				try {
					auth = new OAuthClient();
					// requestToken returns the OAuth object with a status. Status 1 is treated as
					// failure and returns early, but the finally block still dismisses the
					// progress dialog.
					oauth = auth.requestToken(oauth);
					if (oauth.getStatus() == 1) {
						System.out.println("Get Request Token failed!");
						return;
					}
					String oauthToken = oauth.getOauth_token();
					String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
							+ oauthToken;
					Log.d("showMsg", "AndroidExample url = " + url);
					Uri uri = Uri.parse(url);
					// 跳转到浏览器并进行授权
					Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
					// ACTION_VIEW with the authorize URL hands the token to the browser for the
					// user to approve.
					startActivity(myIntent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit from the try: success, the early return and any caught
					// exception.
					progressDia.dismiss();
				}
			} else {
				new checkBind("3").start();
			}
		}
	};

	/**
	 * 调用CheckBind接口
	 * 
	 * @param type
	 *            根据放回类型判断是否绑定 1、sina 3、qq
	 * */
	class checkBind extends Thread {
		/**
		 * "1" selects the weibo4j flow and "3" the OAuthClient flow. The same value is sent to the
		 * CheckBind service.
		 */
		private String type;

		public checkBind(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			UserHandler userHandler = new UserHandler();
			Message msg = checkBindHandler.obtainMessage();
			try {
				// Set before the request so checkBindHandler can restart the matching
				// authorization flow whatever the outcome.
				clickType = type;
				XmlWebData xmlWebData = new XmlWebData();
				// Unlike the password requests, this call passes a preformatted query string
				// instead of a Map.
				String param = "openId=" + openId + "&type=" + type;
				String result = xmlWebData.getString("CheckBind", param);
				// getBytes uses the platform default charset to feed the SAX parser.
				InputSource inputSource = new InputSource(
						new ByteArrayInputStream(result.getBytes()));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				XMLReader xr = spf.newSAXParser().getXMLReader();
				xr.setContentHandler(userHandler);
				xr.parse(inputSource);

				// A null UserInfo means no bound account (what 0). Because every exception also
				// yields 0, a network or parse failure leads to the same fresh authorization as an
				// unbound identity.
				userInfo = userHandler.getUserInfo();
				if (userInfo == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 0;
			}
			// The Handler was created while the activity was constructed on the main thread, so
			// handleMessage runs there and may touch views.
			checkBindHandler.sendMessage(msg);
		}

	}

	/**
	 * Finishes the bind check. On what 0 it starts authorization on a new thread. On what 1 it
	 * shows the bound username with the choice to log in as that user or to authorize a different
	 * account.
	 */
	Handler checkBindHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first because both branches leave the progress state, either for the
			// browser or for the choice dialog.
			progressDia.dismiss();
			if (msg.what == 0) {
				// 没有绑定
				new Thread() {
					public void run() {
						if ("1".equals(clickType)) {
							Weibo weibo = new Weibo();
							try {
								// The request token is kept in the OAuthConstant singleton so it
								// outlives this thread. "&display=mobile" is appended to the
								// authentication URL before it is opened.
								RequestToken requestToken = weibo
										.getOAuthRequestToken("weibo4android://UserSetOtherActivity");
								OAuthConstant.getInstance()
										.setRequestToken(requestToken);
								Uri uri = Uri.parse(String.valueOf(requestToken
										.getAuthenticationURL())
										+ "&display=mobile");
								// 跳转到浏览器并进行授权
								Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(myIntent);

							} catch (WeiboException e) {
								e.printStackTrace();
							}
						}
						if ("3".equals(clickType)) {
							try {
								// The same OAuthClient sequence as in mRunnableQQ, but without a
								// finally dismissal because the progress dialog is already gone.
								auth = new OAuthClient();
								oauth = auth.requestToken(oauth);
								if (oauth.getStatus() == 1) {
									System.out.println("Get Request Token failed!");
									return;
								}
								String oauthToken = oauth.getOauth_token();
								String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
										+ oauthToken;
								Log.d("showMsg", "AndroidExample url = " + url);
								Uri uri = Uri.parse(url);
								// 跳转到浏览器并进行授权
								Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(myIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}.start();

			} else {
				// 绑定用户
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserSetActivity.this);
				builder.setTitle("提示");
				// Safe to dereference only because what == 1 is sent only after a non-null
				// userInfo check.
				builder.setMessage("用户名：" + userInfo.userName);
				builder.setPositiveButton("使用此账号登录",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MobclickAgent.onEvent(UserSetActivity.this,
										"userSet_useThisUserLogin_click");
								Log.d("showMsg", "login access");
								unlogin.setVisibility(View.GONE);
								login.setVisibility(View.VISIBLE);
								usernameLabel.setText(userInfo.userName);
								// Writes the same three keys as password login, so the rest of the
								// screen cannot tell which way the user logged in.
								userPreferences.edit()
										.putString("username", userInfo.userName)
										.putString("userId", userInfo.userID)
										.putBoolean("islogin", true).commit();
								Toast.makeText(UserSetActivity.this, "登录成功",
										Toast.LENGTH_SHORT).show();
								// When the screen was opened from favourites, a successful login
								// goes straight back there.
								if ("favActivity".equals(favLog)) {
									Intent intent = new Intent(
											UserSetActivity.this,
											FavouriteActivity.class);
									startActivity(intent);
								}
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("切换账号",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MobclickAgent.onEvent(UserSetActivity.this,
										"userSet_replaceUser_click");
								// "Switch account" ignores the bound account and restarts
								// authorization for clickType, exactly as the unbound branch does.
								new Thread() {
									public void run() {
										if ("1".equals(clickType)) {
											Weibo weibo = new Weibo();
											try {
												RequestToken requestToken = weibo
														.getOAuthRequestToken("weibo4android://UserSetOtherActivity");
												OAuthConstant.getInstance()
														.setRequestToken(requestToken);
												Uri uri = Uri.parse(String.valueOf(requestToken
														.getAuthenticationURL())
														+ "&display=mobile");
												// 跳转到浏览器并进行授权
												Intent myIntent = new Intent(
														Intent.ACTION_VIEW, uri);
												startActivity(myIntent);

											} catch (WeiboException e) {
												e.printStackTrace();
											}
										}
										if ("3".equals(clickType)) {
											try {
												auth = new OAuthClient();
												oauth = auth.requestToken(oauth);
												if (oauth.getStatus() == 1) {
													System.out
															.println("Get Request Token failed!");
													return;
												}
												String oauthToken = oauth
														.getOauth_token();
												String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
														+ oauthToken;
												Log.d("showMsg", "AndroidExample url = "
														+ url);
												Uri uri = Uri.parse(url);
												// 跳转到浏览器并进行授权
												Intent myIntent = new Intent(
														Intent.ACTION_VIEW, uri);
												startActivity(myIntent);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}.start();
								dialog.dismiss();
							}
						});
				builder.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						// Backing out of the choice dialog also leaves the screen, through
						// onBackPressed and its favLog routing.
						onBackPressed();
					}
				});
				builder.create().show();
			}
		}

	};

	private Handler mRunnableQQHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * Mirrors mRunnableQQ for type "1". It records "sina", reads "sina_userid" from the "xinlang"
	 * preferences, and either opens the weibo4j authentication URL or runs checkBind("1"). Only
	 * WeiboException is caught, and finally dismisses the dialog.
	 */
	private Runnable mRunnableSina = new Runnable() {

		@Override
		public void run() {
			tengxun_sina_click.edit().putString("tengxun_xinlang_value", "sina")
					.commit();
			openId = sinaKeyPreferences.getString("sina_userid", "");
			Log.d("showMsg", "---------------->>" + openId);
			if ("".equals(openId)) {
				Weibo weibo = new Weibo();
				try {
					RequestToken requestToken = weibo
							.getOAuthRequestToken("weibo4android://UserSetOtherActivity");
					OAuthConstant.getInstance().setRequestToken(requestToken);
					Uri uri = Uri.parse(String.valueOf(requestToken.getAuthenticationURL())
							+ "&display=mobile");
					// 跳转到浏览器并进行授权
					Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(myIntent);

				} catch (WeiboException e) {
					e.printStackTrace();
				} finally {
					progressDia.dismiss();
				}
			} else {
				Log.d("showMsg", "next go on");
				new checkBind("1").start();
			}
		}

	};

	// 创建注册dialog
	public void createRegDialog(String uname, String pwd) {
		// Builds a new dialog on every call because a button press closes an AlertDialog. Failed
		// validation reopens it through recursion, keeping the still-valid values.
		View view = getLayoutInflater().inflate(R.layout.reg1, null);
		final EditText username = (EditText) view
				.findViewById(R.id.username);
		username.setText(uname);
		final EditText password = (EditText) view
				.findViewById(R.id.password);
		password.setText(pwd);
		final EditText repassword = (EditText) view
				.findViewById(R.id.repassword);
		final EditText regPhone = (EditText) view.findViewById(R.id.regPhone);

		// Replaces the shared progressDialog, so mHandlerReg dismisses this instance.
		progressDialog = new ProgressDialog(UserSetActivity.this);
		progressDialog.setMessage(getString(R.string.reging));
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// 获取本机电话号码
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null when the number is unknown. The phone field is prefilled
		// only when a value exists.
		String phoneNumber = tm.getLine1Number();
		if (phoneNumber != null) {
			regPhone.setText(phoneNumber);
		}

		alertDialog.setTitle(R.string.reg);
		alertDialog.setView(view);
		alertDialog.setPositiveButton(R.string.reg,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(UserSetActivity.this, "userSet_regSubmit_click");
						usernameReg = username.getText().toString();
						pwdReg = password.getText().toString();
						phoneReg = regPhone.getText().toString();
						// Checks run in order and only the first failure is reported. Username
						// shorter than 3 characters, password shorter than 6, mismatched repeat,
						// or a phone that is not exactly 11 characters. Example: username "ab"
						// shows the username toast and reopens with the username cleared and the
						// password kept.
						if (usernameReg.length() < 3) {
							Toast.makeText(UserSetActivity.this,
									"用户名:字母,数字,下划线,3-12位", Toast.LENGTH_SHORT)
									.show();
							createRegDialog("", pwdReg);
						} else if (pwdReg.length() < 6) {
							Toast.makeText(UserSetActivity.this, "密码:6-18位",
									Toast.LENGTH_SHORT).show();
							createRegDialog(usernameReg, "");
						} else if (!pwdReg.equals(repassword.getText()
								.toString())) {
							Toast.makeText(UserSetActivity.this, "两次密码不一致",
									Toast.LENGTH_SHORT).show();
							createRegDialog(usernameReg, pwdReg);
						} else if (phoneReg.length() != 11) {
							Toast.makeText(UserSetActivity.this,
									"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
							createRegDialog(usernameReg, pwdReg);
						} else {
							progressDialog.show();
							new Thread(mRunnableReg).start();
						}
					}

				});

		alertDialog.create().show();
	}

	// 注册 runnable、 handler
	private Runnable mRunnableReg = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			XmlWebData xmlWebData = new XmlWebData();
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", usernameReg);
			param.put("password", pwdReg);
			param.put("phone", phoneReg);

			try {
				String result = xmlWebData.getString("MemberRegister", param);
				ParseUtil.parse(result, userSetHandler);
				Log.d("showMsg", "----------->>>>>" + result);
				replyUserID = userSetHandler.getUserID();
				Log.d("showMsg", "----------->>>>>" + replyUserID);
				if (replyUserID.equals("-1")) {
					msg.what = 1; // 该用户名已存在
				} else if (replyUserID.equals("-2")) {
					msg.what = 2; // 注册失败
				} else {
					msg.what = 0; // 注册成功
				}
			} catch (Exception e) {
				msg.what = 2;
			} finally {
				// In finally, so the handler always runs and the progress dialog is always
				// dismissed, even after an exception.
				mHandlerReg.sendMessage(msg);
			}
		}

	};
	/**
	 * On success it stores usernameReg and the new id as the logged-in user. Both failure codes
	 * reopen an empty registration dialog.
	 */
	Handler mHandlerReg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(UserSetActivity.this, "注册成功",
						Toast.LENGTH_SHORT).show();
				unlogin.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);
				usernameLabel.setText("用户名：" + usernameReg);
				userPreferences.edit().putString("username", usernameReg)
						.putString("userId", replyUserID)
						.putBoolean("islogin", true).commit();

			} else if (msg.what == 1) {
				Toast.makeText(UserSetActivity.this, "该用户名已存在",
						Toast.LENGTH_SHORT).show();
				createRegDialog("", "".toString());

			} else if (msg.what == 2) {
				Toast.makeText(UserSetActivity.this, "注册失败",
						Toast.LENGTH_SHORT).show();
				createRegDialog("", "");
			}
		}
	};

	/**
	 * 创建对话框
	 * */
	public void createLoginDialog(String uname, String pwd) {
		View view = getLayoutInflater().inflate(R.layout.login, null);
		final EditText username = (EditText) view
				.findViewById(R.id.username);
		username.setText(uname);
		final EditText password = (EditText) view
				.findViewById(R.id.password);
		password.setText(pwd);
		final TextView forgetPwd = (TextView) view.findViewById(R.id.forgetPwd);
		// Html.fromHtml renders the link text underlined so it reads as clickable.
		forgetPwd.setText(Html.fromHtml("<u>忘记密码？</u>"));

		progressDialog = new ProgressDialog(UserSetActivity.this);
		progressDialog.setMessage(getString(R.string.logining));
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		forgetPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetActivity.this, "userSet_forgetPwd_click");
				createFindAccountDialog("", "");
			}
		});

		alertDialog.setTitle(R.string.login);
		alertDialog.setView(view);
		alertDialog.setPositiveButton(R.string.login,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(UserSetActivity.this, "userSet_loginSubmit_click");
						usernameLog = username.getText().toString();
						pwdLog = password.getText().toString();

						if (usernameLog.length() == 0) {
							Toast.makeText(UserSetActivity.this, "用户名不能为空",
									Toast.LENGTH_SHORT).show();
							createLoginDialog("", pwdLog);
						} else if (pwdLog.length() == 0) {
							Toast.makeText(UserSetActivity.this, "密码不能为空",
									Toast.LENGTH_SHORT).show();
							createLoginDialog(usernameLog, "");
						} else {
							progressDialog.show();
							new Thread(mRunnableLog).start();
						}
					}

				});

		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.create().show();
	}

	// 登录 runnable
	private Runnable mRunnableLog = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			XmlWebData xmlWebData = new XmlWebData();
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", usernameLog);
			param.put("password", pwdLog);
			try {
				String result = xmlWebData
						.getString("UserLoginForClient", param);
				InputSource inputSource = new InputSource(
						new ByteArrayInputStream(result.getBytes()));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				XMLReader xr = spf.newSAXParser().getXMLReader();
				xr.setContentHandler(userSetHandler);
				xr.parse(inputSource);
				replyUserID = userSetHandler.getUserID();
				System.out.println("**********isUserID=" + replyUserID);
				if (replyUserID.equals("-1")) {
					msg.what = 1; // 用户名或密码错误
				} else if (replyUserID.equals("-2")) {
					msg.what = 2; // 商铺管理员无权限
				} else if (replyUserID.equals("-3")) {
					msg.what = 3; // 账号被禁用
				} else {
					msg.what = 0; // 登录成功
				}

			} catch (Exception e) {
				// The what value -1 marks a network or parse exception. It is distinct from the
				// server's "-1" string, which becomes what 1.
				msg.what = -1;
				e.printStackTrace();
			} finally {
				mHandlerLog.sendMessage(msg);
			}
		}

	};
	/**
	 * Success shows the logged-in panel, saves the user and returns to favourites when favLog
	 * asks. Server rejections reopen an empty dialog, while an exception (-1) reopens it with the
	 * typed values so the user can retry.
	 */
	Handler mHandlerLog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 0) {
				unlogin.setVisibility(View.GONE);
				login.setVisibility(View.VISIBLE);
				usernameLabel.setText("用户名：" + usernameLog);
				userPreferences.edit().putString("username", usernameLog)
						.putString("userId", replyUserID)
						.putBoolean("islogin", true).commit();
				Toast.makeText(UserSetActivity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();

				if ("favActivity".equals(favLog)) {
					Intent intent = new Intent(UserSetActivity.this,
							FavouriteActivity.class);
					startActivity(intent);
				}
			} else if (msg.what == 1) {
				Toast.makeText(UserSetActivity.this, "用户名或密码错误",
						Toast.LENGTH_SHORT).show();
				createLoginDialog("", "");
			} else if (msg.what == 2) {
				Toast.makeText(UserSetActivity.this, "商铺管理员无权限",
						Toast.LENGTH_SHORT).show();
				createLoginDialog("", "");
			} else if (msg.what == 3) {
				Toast.makeText(UserSetActivity.this, "该用户已被禁用",
						Toast.LENGTH_SHORT).show();
				createLoginDialog("", "");
			} else if (msg.what == -1) {
				Toast.makeText(UserSetActivity.this, "登录失败",
						Toast.LENGTH_SHORT).show();
				createLoginDialog(usernameLog, pwdLog);
			}
		}
	};

	// 创建找回密码dialog
	public void createFindAccountDialog(String uname, String phoneNum) {
		View view = getLayoutInflater().inflate(R.layout.find_account,
				null);
		final EditText username = (EditText) view
				.findViewById(R.id.username);
		username.setText(uname);
		final EditText phone = (EditText) view.findViewById(R.id.phone);

		// 获取本机电话号码
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		if (phoneNumber != null) {
			phone.setText(phoneNumber);
		}

		progressDialog = new ProgressDialog(UserSetActivity.this);
		progressDialog.setMessage("请稍候...");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("找回密码");
		alertDialog.setView(view);
		alertDialog.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(UserSetActivity.this, "userSet_forgetPwdSubmit_click");
						usernameFindPwd = username.getText().toString();
						phoneFindPwd = phone.getText().toString();
						if (usernameFindPwd.length() == 0) {
							Toast.makeText(UserSetActivity.this, "用户名不能为空",
									Toast.LENGTH_SHORT).show();
							createFindAccountDialog("", phoneFindPwd);
						} else if (phoneFindPwd.length() != 11) {
							Toast.makeText(UserSetActivity.this, "请输入正确的手机号",
									Toast.LENGTH_SHORT).show();
							createFindAccountDialog(usernameFindPwd, "");
						} else {
							progressDialog.show();
							new Thread(mRunnableFindPwd).start();
						}
					}
				});
		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onBackPressed();
					}
				});
		alertDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				onBackPressed();
			}
		});
		alertDialog.create().show();
	}

	// 找回密码 runnable
	private Runnable mRunnableFindPwd = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			XmlWebData xmlWebData = new XmlWebData();
			Map<String, String> param = new HashMap<String, String>();
			param.put("username", usernameFindPwd);
			param.put("phone", phoneFindPwd);
			try {
				String result = xmlWebData.getString("FindPassWord", param);
				InputSource inputSource = new InputSource(
						new ByteArrayInputStream(result.getBytes()));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				XMLReader xr = spf.newSAXParser().getXMLReader();
				xr.setContentHandler(userSetHandler);
				xr.parse(inputSource);
				replyUserID = userSetHandler.getUserID();
				System.out.println("findPwd---**********isUserID=" + replyUserID);
				progressDialog.dismiss();
				if (replyUserID.equals("-1")) {
					msg.what = 1; // 手机格式错误
				} else if (replyUserID.equals("1")) {
					msg.what = 0; // 找回成功
				} else {
					msg.what = 2; // 该用户名没有绑定手机号或者和手机号不匹配
				}

			} catch (Exception e) {
				msg.what = 3;
			} finally {
				mHandlerFindPwd.sendMessage(msg);
			}
		}

	};
	/**
	 * Success leaves the screen. Codes 1 and 2 fall back to the login dialog rather than the
	 * recovery dialog, and 3 only shows the network toast.
	 */
	Handler mHandlerFindPwd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(UserSetActivity.this, "找回密码成功，请查收短信",
						Toast.LENGTH_SHORT).show();
				onBackPressed();
			} else if (msg.what == 1) {
				Toast.makeText(UserSetActivity.this, "手机号格式错误",
						Toast.LENGTH_SHORT).show();
				createLoginDialog("", "");
			} else if (msg.what == 2) {
				Toast.makeText(UserSetActivity.this,
						"该用户名没有绑定手机号或者和手机号不匹配", Toast.LENGTH_LONG).show();
				createLoginDialog("", "");
			} else if (msg.what == 3) {
				Toast.makeText(UserSetActivity.this, "网络异常，请稍候再试",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d("showMsg", "----------------------->>back");
		if ("UserSetOtherActivity".equals(favLog)) {
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
		}
		if ("favActivity".equals(favLog)) {
			Intent intent = new Intent(this, FavouriteActivity.class);
			startActivity(intent);
		}
		if ("MoreActivity".equals(favLog)) {
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session is paired here with onPause so time on this screen is counted.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
