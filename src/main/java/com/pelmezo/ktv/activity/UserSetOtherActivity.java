/*
 * Completes a third-party login through either a "sina" or a "qq" provider and then links the
 * provider's user id (openId) to an account on the app's own server. The provider is chosen by the
 * "tengxun_xinlang_value" preference. For "sina", onCreate runs getSnUser to exchange the callback
 * verifier for an access token and read the user id. For "qq", onResume runs getToken, then
 * getQQUserInfo, then getQQOpenid, using the OAuth objects held statically by UserSetActivity.
 * Both paths end in checkBind: a linked account logs straight in, otherwise a dialog offers to
 * bind an existing account or register one, and the form submit runs bindUser. Each network step
 * runs on its own thread and reports to a Handler built on the UI thread, with msg.what 1 for
 * success, 0 for failure and -1 when no openId is known.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.TokenStore;
import com.mobclick.android.MobclickAgent;
import com.tencent.weibo.api.T_API;
import com.tencent.weibo.api.User_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.Configuration;
import com.tencent.weibo.utils.OAuthClient;
import com.pelmezo.ktv.model.TengxunUser;
import com.pelmezo.ktv.model.UserInfo;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.TengxunUserHandler;
import com.pelmezo.ktv.parsehandler.UserHandler;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import weibo4j.User;
import weibo4j.Weibo;
import weibo4j.WeiboException;
import weibo4j.http.AccessToken;
import weibo4j.http.RequestToken;

/**
 * openId, oauth, tengxunUser and userInfo are written by worker threads and read only by the
 * handler that receives the step's message, so each step sees the previous step's result.
 */
public class UserSetOtherActivity extends Activity {
	private Uri uri;
	private SharedPreferences sinaKeyPreferences;
	private SharedPreferences qqKeyPreferences;
	private SharedPreferences userPreferences;
	/**
	 * Holds the provider choice under "tengxun_xinlang_value"; only the values "qq" and "sina"
	 * select a branch, and the value is read again on each decision.
	 */
	private SharedPreferences tengxun_sina_click;
	/**
	 * Provider user id sent to the server as openId; set by getSnUser to the numeric user id and
	 * by getQQOpenidHandler to the access token. bindUser refuses to run without it.
	 */
	private String openId;
	private Button btnReg;
	private EditText userName;
	private EditText userPwd;
	private EditText userPwd2;
	private EditText userPhone;
	private String userNameStr;
	private String userPwdStr;
	private String userPwd2Str;
	private String userPhoneStr;
	private TextView txtPwd2;
	private TextView txtPhone;
	private TextView txtPhoneDes;
	
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialogLoading;
	private UserInfo userInfo;
	private TengxunUser tengxunUser;
	/**
	 * False means register mode, which also needs the second password and the phone number; true
	 * means bind mode, set only by the "已有去唱歌账号" button in checkBindHandler's dialog.
	 */
	private boolean hasAccount=false;
	
	/**
	 * auth and oauth are taken from UserSetActivity's static fields, so the token state is shared
	 * with that activity rather than owned here.
	 */
	private OAuthClient auth;
	private OAuth oauth;
	/**
	 * Read from Configuration.wifiIp in getToken and passed to tapi.add when the status is posted.
	 */
	private String clientIp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.other_user_set);
		MyApplicationExit.getInstance().addActivity(this);
		sinaKeyPreferences = getSharedPreferences("xinlang", Context.MODE_PRIVATE);
		qqKeyPreferences = getSharedPreferences("tengxun", Context.MODE_PRIVATE);
		userPreferences = getSharedPreferences("user_param_info",
				Context.MODE_PRIVATE);
		tengxun_sina_click = getSharedPreferences("tengxun_xinlang",
				Context.MODE_PRIVATE);

		// 获取接口参数
		uri = getIntent().getData();
		String type = tengxun_sina_click.getString("tengxun_xinlang_value", "");
		// The "qq" extras only copy the token pair onto the shared oauth object; no network call
		// is made here.
		if ("qq".equals(type)){
			Intent intent = getIntent();
			if (intent.hasExtra("oauth_token")) {			
				String oauth_token = intent.getStringExtra("oauth_token");
				String oauth_token_secret = intent
						.getStringExtra("oauth_token_secret");
				setToken(oauth_token,oauth_token_secret);
			}
		}
		
		// The loading dialog is shown before the worker starts and is dismissed later by
		// getSnUserHandler on failure or by checkBindHandler.
		if("sina".equals(type)){
			Log.d("showMsg", "--------------->>>sina");
			progressDialogLoading = new ProgressDialog(UserSetOtherActivity.this);
			progressDialogLoading.setMessage("请稍等...");
			progressDialogLoading.show();
			new Thread(getSnUser).start();
		}
		
		txtPwd2 = (TextView)findViewById(R.id.txtPwd2);
		txtPhone = (TextView)findViewById(R.id.txtPhone);
		txtPhoneDes = (TextView)findViewById(R.id.txtPhoneDes);
		userName = (EditText) findViewById(R.id.other_user_userName);
		userPwd = (EditText) findViewById(R.id.other_user_pwd);
		userPwd2 = (EditText) findViewById(R.id.other_user_pwd2);
		userPhone = (EditText) findViewById(R.id.regPhone);
		
		// Prefills the phone field when the device reports a line number; a null number leaves the
		// field empty.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = tm.getLine1Number();
		if (phoneNumber != null) {
			userPhone.setText(phoneNumber);
		}
		
		btnReg = (Button) findViewById(R.id.other_user_btn);
		btnReg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(UserSetOtherActivity.this, "UserSetOther_submit_click");
				String type = tengxun_sina_click.getString("tengxun_xinlang_value", "");
				userNameStr = userName.getText().toString();
				userPwdStr = userPwd.getText().toString();
				userPwd2Str = userPwd2.getText().toString();
				userPhoneStr = userPhone.getText().toString();
				
				//如果显示的是绑定操作，则不用验证第二次输入的密码与手机号码
				if(hasAccount){
					if (userNameStr.length() < 3) {
						Toast.makeText(UserSetOtherActivity.this,
								"用户名:字母,数字,下划线,3-12位", Toast.LENGTH_SHORT).show();
					} else {
						if (userPwdStr.length() < 6) {
							Toast.makeText(UserSetOtherActivity.this,
									"密码:6-18位", Toast.LENGTH_SHORT).show();
						} else {
							progressDialog = new ProgressDialog(
									UserSetOtherActivity.this);
							progressDialog.setMessage("正在提交，请稍等...");
							progressDialog.show();
							// Provider code sent to the server: "1" for sina and "3" for every
							// other value, including "qq"; checkBind uses the same codes.
							new bindUser("sina".equals(type)?"1":"3").start();
						}
					}
				}else{
					if (userNameStr.length() < 3) {
						Toast.makeText(UserSetOtherActivity.this,
								"用户名:字母,数字,下划线,3-12位", Toast.LENGTH_SHORT).show();
					} else {
						if (userPwdStr.length() < 6) {
							Toast.makeText(UserSetOtherActivity.this,
									"密码:6-18位", Toast.LENGTH_SHORT).show();
						} else {
							// Register mode also needs both passwords to match and a phone string
							// of exactly 11 characters; a 10-digit number is rejected, and digits
							// are not checked.
							if(!userPwdStr.equals(userPwd2Str)){
								Toast.makeText(UserSetOtherActivity.this,
										"两次密码不一致", Toast.LENGTH_SHORT).show();
							}else if(userPhoneStr.length()!=11){
								Toast.makeText(UserSetOtherActivity.this,
										"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
							}else{
								progressDialog = new ProgressDialog(
										UserSetOtherActivity.this);
								progressDialog.setMessage("正在提交，请稍等...");
								progressDialog.show();
								new bindUser("sina".equals(type)?"1":"3").start();
							}
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
		// Runs on every resume while the intent carries data, whatever provider is stored, so
		// returning to this activity repeats the token exchange.
		Uri uri = getIntent().getData();
		if (uri != null) {
			String oauth_verifier = uri.getQueryParameter("oauth_verifier");
			String oauth_token = uri.getQueryParameter("oauth_token");
			getToken(oauth_verifier,oauth_token);	
			tengxun_sina_click.getString("tengxun_xinlang_value", "");
		}
	}
	
	//获取AccessToken
	public void getToken(String oauth_verifier,String oauth_token) {
		// Needs UserSetActivity.oauth and auth already filled by the request-token step; the
		// verifier and token from the callback URI are set on that shared object.
		oauth = UserSetActivity.oauth;
		auth  = UserSetActivity.auth;
		oauth.setOauth_verifier(oauth_verifier);
		oauth.setOauth_token(oauth_token);
		clientIp = Configuration.wifiIp;
		new Thread() {
			public void run() {
				try {
					// On success the returned OAuth replaces the field; on any exception status 2
					// marks the failure that getTokenHandler checks.
					oauth = auth.accessToken(oauth);
				} catch (Exception e) {
					e.printStackTrace();
					oauth.setStatus(2);
				}
				getTokenHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Runs on the UI thread after the token exchange: on success it stores the token with
	 * TokenStore and, for "qq" only, starts fetching the user's profile.
	 */
	Handler getTokenHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (oauth.getStatus() == 2) {
				System.out.println("Get Access Token failed!");
			} else {			
				TokenStore.store(UserSetOtherActivity.this, oauth);
				String type = tengxun_sina_click.getString("tengxun_xinlang_value", "");
				if ("qq".equals(type)){
					Log.d("showMsg", "--------------->>>qq");
					progressDialogLoading = new ProgressDialog(UserSetOtherActivity.this);
					progressDialogLoading.setMessage("请稍等...");
					progressDialogLoading.show();
					new Thread(getQQUserInfo).start();
				}
			}
		}
	};
	  
	//设置AccessToken
	public void setToken(String oauth_token,String oauth_token_secret) {
		oauth = UserSetActivity.oauth;
		oauth.setOauth_token(oauth_token);
		oauth.setOauth_token_secret(oauth_token_secret);
	}
	
	//获取openid
		private Runnable getQQUserInfo = new Runnable() {
			public void run() {
				TengxunUserHandler userHandler = new TengxunUserHandler();
				Message msg = getQQUserInfoHandler.obtainMessage();
				try {
					User_API user_API = new User_API();
					String result = user_API.info(oauth, "xml");
					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(result.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(userHandler);
					reader.parse(inputSource);
					tengxunUser = userHandler.getTengxun();
					// The openId used for this provider is the OAuth access token, not a value
					// from the parsed XML.
					tengxunUser.openId = oauth.getOauth_token();
					if (tengxunUser == null) {
						msg.what = 0;
					} else {
						msg.what = 1;
					}
				} catch (Exception e) {
					msg.what = 0;
				}
				getQQUserInfoHandler.sendMessage(msg);
			}
		};

		/**
		 * On success it chains getQQOpenid on another worker thread, keeping the loading dialog
		 * open.
		 */
		Handler getQQUserInfoHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					progressDialogLoading.dismiss();
					Toast.makeText(UserSetOtherActivity.this, "网络故障",
							Toast.LENGTH_SHORT).show();
				} else {
					new Thread(getQQOpenid).start();
				}
			}
		};
		
		/**
		 * Calls getVerify with the name from the previous step; the parsed result replaces
		 * tengxunUser and its openId is set to the access token again.
		 */
		private Runnable getQQOpenid = new Runnable() {
			public void run() {
				TengxunUserHandler userHandler = new TengxunUserHandler();
				Message msg = getQQOpenidHandler.obtainMessage();
				try {
					T_API tapi = new T_API();
					Log.d("showMsg", tengxunUser.name);
					String result = tapi.getVerify(oauth, "xml",tengxunUser.name);
					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(result.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(userHandler);
					reader.parse(inputSource);
					tengxunUser = userHandler.getTengxun();
					tengxunUser.openId = oauth.getOauth_token();
					if (tengxunUser == null) {
						msg.what = 0;
					} else {
						msg.what = 1;
					}
				} catch (Exception e) {
					// The finally block still sends the message after this return; its what stays
					// 0 from obtainMessage, so the handler shows the network error.
					return;
				}finally{					
					getQQOpenidHandler.sendMessage(msg);
				}
			}
		};

		/**
		 * On success it posts a status with tapi.add on a separate thread whose result is ignored,
		 * saves the openId under "tengxun_userid", and then checks the binding with code "3".
		 */
		Handler getQQOpenidHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					progressDialogLoading.dismiss();
					Toast.makeText(UserSetOtherActivity.this, "网络故障",
							Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							T_API tapi = new T_API();
							try {
								tapi.add(oauth, "json", "我正在使用\"去唱歌\"软件", clientIp, "", "");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
					openId = tengxunUser.openId;
					qqKeyPreferences.edit()
							.putString("tengxun_userid", tengxunUser.openId)
							.commit();
					
					new checkBind("3").start();
				}
			}
		};
	
	/**
	 * Uses the request token stored in the OAuthConstant singleton by whoever began the
	 * authorization (see the retry dialog in bindUserHandler). It exchanges the verifier for an
	 * access token, stores it in the singleton, reads the authenticated user's id as openId and
	 * saves it under "sina_userid".
	 */
	private Runnable getSnUser = new Runnable() {
		public void run() {
			Message msg = getSnUserHandler.obtainMessage();
			try {
				RequestToken requestToken =OAuthConstant.getInstance().getRequestToken(); 
				AccessToken accessToken = requestToken.getAccessToken(uri.getQueryParameter("oauth_verifier"));
				OAuthConstant.getInstance().setAccessToken(accessToken);			
				Weibo weibo = OAuthConstant.getInstance().getWeibo();
				weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret());
				User user = weibo.getAuthenticatedUser();
				openId = String.valueOf(user.getId());
				Log.d("showMsg", "sinaUserId-------->>" + openId);
				sinaKeyPreferences.edit().putString("sina_userid", openId)
						.commit();
				// An empty id is reported as failure; only a WeiboException is caught, and the
				// finally block always delivers the message.
				if(!"".equals(openId)){
					msg.what = 1;
				}else{
					msg.what = 0;
				}
			} catch (WeiboException e) {
				e.printStackTrace();
				msg.what = 0;
			}finally{
				getSnUserHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * A failure dismisses the dialog and shows a toast; a success leaves the dialog for
	 * checkBindHandler to dismiss.
	 */
	Handler getSnUserHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressDialogLoading.dismiss();
				Toast.makeText(UserSetOtherActivity.this, "网络故障", Toast.LENGTH_SHORT)
						.show();
			}
			if(msg.what == 1){
				new checkBind("1").start();
			}
		}
	};
	
	/**
	 * Called after bindUser: what 0 (no user parsed or any exception) shows "user already exists",
	 * -1 (no openId) offers a new authorization, and 1 saves the login and returns to
	 * UserSetActivity.
	 */
	Handler bindUserHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			if(msg.what==0){
				Toast.makeText(UserSetOtherActivity.this,"该用户已存在，请注册一个新用户", Toast.LENGTH_SHORT).show();
			}else{
				if(msg.what==-1){
					AlertDialog.Builder builder = new AlertDialog.Builder(UserSetOtherActivity.this);
					builder.setTitle("提示");
					builder.setMessage("授权失败，请重新授权？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{  
							// Restarts authorization off the UI thread: for "sina" it saves a new
							// request token in OAuthConstant for the next getSnUser and opens its
							// authentication URL with "&display=mobile"; otherwise it requests a
							// token with a new OAuthClient (status 1 means failure) and opens the
							// authorize URL in a browser.
							new Thread() {
								public void run() {
						    		String type = tengxun_sina_click.getString("tengxun_xinlang_value", "");
						    		if ("sina".equals(type)){
						        		Weibo weibo = new Weibo();
										try {
											RequestToken requestToken = weibo.getOAuthRequestToken("weibo4android://UserSetOtherActivity");
								    		OAuthConstant.getInstance().setRequestToken(requestToken);
								    		Uri uri = Uri.parse(requestToken.getAuthenticationURL() + "&display=mobile");
								    		startActivity(new Intent(Intent.ACTION_VIEW, uri));
										} catch (WeiboException e) {
											e.printStackTrace();
										}
						    		}else{
						    			try {
											auth = new OAuthClient();
											oauth = auth.requestToken(oauth);
											if (oauth.getStatus() == 1) {
												System.out.println("Get Request Token failed!");
												return;
											} else {
												String oauthToken = oauth.getOauth_token();
												String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token="
														+ oauthToken;
												Log.d("showMsg", "AndroidExample url = "
														+ url);
												Uri uri = Uri.parse(url);
									            startActivity(new Intent(Intent.ACTION_VIEW, uri));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
						    		}
								}
							}.start();
						    dialog.dismiss();
						}});
					// Declining returns to UserSetActivity with the same "favLog" extra used on
					// success.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{  
							Intent intent = new Intent();
							intent.setClass(UserSetOtherActivity.this, UserSetActivity.class);
							intent.putExtra("favLog", "UserSetOtherActivity");
							startActivity(intent);
							finish();
						    dialog.dismiss();
						}});
					// Dismissing the dialog with back leaves the activity through onBackPressed.
					builder.setOnCancelListener(new OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
						    dialog.dismiss();
						    UserSetOtherActivity.this.onBackPressed();     
						}
					});
					builder.create().show();
				
				}else{
					// Marks the user as logged in with the server's userName and userID;
					// UserSetActivity is expected to read these preferences.
					Log.d("showMsg", "reg access");
					userPreferences.edit()
					.putString("username", userInfo.userName)
					.putString("userId", userInfo.userID)
					.putBoolean("islogin", true).commit();
					Toast.makeText(UserSetOtherActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(UserSetOtherActivity.this, UserSetActivity.class);
					intent.putExtra("favLog", "UserSetOtherActivity");
					startActivity(intent);
					finish();
				}
			}
		}
	};
	
	/**
	 * Submits the form to the server with the provider code. Bind mode calls "Bind" with the
	 * openId, code, username and password; register mode calls "BindUser" and adds the phone.
	 * Username, password and phone are URL-encoded as UTF-8, but openId and type are not.
	 */
	class bindUser extends Thread {
		private String type;
		public bindUser(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			UserHandler userHandler = new UserHandler();
			Message msg = bindUserHandler.obtainMessage();
			try {
				// Without an openId no request is made and what -1 triggers the authorization
				// dialog.
				if(openId!=null&&!"".equals(openId)){
					XmlWebData xmlWebData = new XmlWebData();
					String result;
					if(hasAccount){
						String param = "openId=" + openId + "&type=" + type+ "&userName=" + URLEncoder.encode(userNameStr, "UTF-8")+ "&password=" + URLEncoder.encode(userPwdStr, "UTF-8");
						result = xmlWebData.getString("Bind", param);
					}else{
						String param = "openId=" + openId + "&type=" + type+ "&userName=" + URLEncoder.encode(userNameStr, "UTF-8")+ "&password=" + URLEncoder.encode(userPwdStr, "UTF-8")+ "&phone=" + URLEncoder.encode(userPhoneStr, "UTF-8");
						result = xmlWebData.getString("BindUser", param);
					}
					InputSource inputSource = new InputSource(
							new ByteArrayInputStream(result.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(userHandler);
					reader.parse(inputSource);
					// A parsed UserInfo means the server accepted the request; null is reported as
					// what 0.
					userInfo = userHandler.getUserInfo();
					if (userInfo == null) {
						msg.what = 0;
					} else {
						msg.what = 1;
					}
				}else{
					msg.what = -1;
				}
			}catch (Exception e) {
				msg.what = 0;
			}
			bindUserHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Asks the server through "CheckBind" whether openId with this provider code is already
	 * linked; a parsed UserInfo means it is, and null or any exception sends what 0.
	 */
	class checkBind extends Thread {
		private String type;
		public checkBind(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			UserHandler userHandler = new UserHandler();
			Message msg = checkBindHandler.obtainMessage();
			try {
				XmlWebData xmlWebData = new XmlWebData();
				String param = "openId=" + openId + "&type=" + type;
				String result = xmlWebData.getString("CheckBind", param);
				InputSource inputSource = new InputSource(
						new ByteArrayInputStream(result.getBytes()));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(userHandler);
				reader.parse(inputSource);
				userInfo = userHandler.getUserInfo();
				if (userInfo == null) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			}catch (Exception e) {
				msg.what = 0;
			}finally{
				checkBindHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * what 0 dismisses the loading dialog and asks the user to choose between binding an existing
	 * account and registering a new one; what 1 logs in at once.
	 */
	private Handler checkBindHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 0) {
				progressDialogLoading.dismiss();
				Log.d("showMsg", "---------not bind----");
				AlertDialog.Builder builder = new AlertDialog.Builder(UserSetOtherActivity.this);
				builder.setTitle("提示");
				builder.setPositiveButton("已有去唱歌账号", new DialogInterface.OnClickListener()
				{						
					@Override
					public void onClick(DialogInterface dialog, int which)
					{  
					    // Bind mode hides the second password, phone and its labels and relabels
					    // the button, so the submit handler takes its shorter validation branch.
					    hasAccount = true;
					    userPwd2.setVisibility(View.GONE);
					    userPhone.setVisibility(View.GONE);
					    txtPwd2.setVisibility(View.GONE);
					    txtPhone.setVisibility(View.GONE);
					    txtPhoneDes.setVisibility(View.GONE);
					    btnReg.setText("绑定");
					    
					    dialog.dismiss();
					}});
				builder.setNegativeButton("注册新账号", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{  
					    // Register mode keeps the full form visible with all its checks.
					    hasAccount = false;
					    
					    dialog.dismiss();
					}});
				builder.setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
					    dialog.dismiss();	
					    UserSetOtherActivity.this.onBackPressed();     
					}
				});
				builder.create().show();
			}
			
			// Same login persistence as bindUserHandler, then returns to UserSetActivity and
			// finishes this activity.
			if (msg.what == 1) {
				Log.d("showMsg", "reg access");
				userPreferences.edit()
				.putString("username", userInfo.userName)
				.putString("userId", userInfo.userID)
				.putBoolean("islogin", true).commit();
				Toast.makeText(UserSetOtherActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				progressDialogLoading.dismiss();
				Intent intent = new Intent();
				intent.setClass(UserSetOtherActivity.this, UserSetActivity.class);
				intent.putExtra("favLog", "UserSetOtherActivity");
				startActivity(intent);
				finish();
			}
		}
	};
}
