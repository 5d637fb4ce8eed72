/*
 * Takes a feedback text and submits it to the server on behalf of a logged-in user. On each submit
 * click the login flag is read from the "user_param_info" preferences. A user who is not logged in
 * is offered UserSetActivity. Empty text, or text containing special characters, gives a toast,
 * and the button is disabled for 2.5 seconds through handlerToast and updateThreadToast. Valid
 * text is sent on a background thread, and the outcome is posted back through handlerToast; a
 * success dialog leads to SearchActivity.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.XmlWebData;

/**
 * 意见反馈
 * 
 */

public class FeedbackActivity extends Activity {

	
	private EditText content;

	private Button submit;
	
	
	/**
	 * Read again from preferences on every click, so a login made in between is picked up.
	 */
	private String userID = null;

	private SharedPreferences userPreferences;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);

		MyApplicationExit.getInstance().addActivity(this);
		
		userPreferences = getSharedPreferences("user_param_info",
				MODE_PRIVATE);
		content = (EditText) findViewById(R.id.content);

		submit = (Button) findViewById(R.id.submit);
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MobclickAgent.onEvent(FeedbackActivity.this, "feedback_submit_click");
				
				final String contentStr = content.getText().toString();

				System.out.println("getText:" + contentStr);

				// 取得用户ID
				userID = userPreferences.getString("userId", "");
				
				boolean isLogin = userPreferences.getBoolean("islogin", false);
				
				// Text with <, >, &, a double quote or a backslash is rejected before any network
				// call.
				boolean hasSpecialCharacters = false;
				if (contentStr.contains("<") || contentStr.contains(">")
						|| contentStr.contains("&") || contentStr.contains("\"")
						|| contentStr.contains("\\")) {
					hasSpecialCharacters = true;
				}
				
				if (!isLogin) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您还没有登录，是否要登录？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.setClass(FeedbackActivity.this, UserSetActivity.class);
									startActivity(intent);		
									dialog.dismiss();
								}						
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();						
						}});
					builder.create().show();
				}else {
					// 验证提交内容
					if ("".equals(contentStr) || contentStr == null) {
						// The button stays disabled until updateThreadToast runs 2500 ms later, so
						// repeated taps don't queue more toasts while one is showing.
						submit.setEnabled(false);
						Toast.makeText(FeedbackActivity.this, "请输入意见或建议", Toast.LENGTH_SHORT).show();
						handlerToast.postDelayed(updateThreadToast, 2500);
						content.requestFocus();
					}else{
						if (hasSpecialCharacters) {
							submit.setEnabled(false);
							Toast.makeText(FeedbackActivity.this, "请不要输入特殊字符", Toast.LENGTH_SHORT).show();
							handlerToast.postDelayed(updateThreadToast, 2500);
							content.requestFocus();
						}else{
							final String params;
							
							// The text is trimmed, then each newline becomes "BRBR", then it is
							// URI-encoded; e.g. "a\nb " becomes "aBRBRb".
							if (userID != null)
								params = "userId=" + userID + "&content="
										+ Uri.encode(contentStr.trim().replaceAll("\n", "BRBR"));
							else
								params = "userId=-1&content="
										+ Uri.encode(contentStr.trim().replaceAll("\n", "BRBR"));
							
							final XmlWebData xwd = new XmlWebData();
							System.out.println(contentStr);
							// The button stays disabled until the reply is posted back, so a
							// second request can't start while one is running.
							submit.setEnabled(false);
							new Thread() {
								public void run() {
									Boolean result = false;
									try {
										// The network call runs on this thread; the outcome goes back
										// to the UI thread through handlerToast. If it throws, result
										// stays false, and the failure toast shows after the network
										// toast.
										result = xwd.getBoolean("FeedBackForClient", params);
									} catch (Exception e) {
										handlerToast.post(new Runnable() {
											public void run() {
												Toast.makeText(FeedbackActivity.this, "网络异常", 2000).show();
											}
										});
										e.printStackTrace();
									}
									// A final copy is needed so the Runnable posted below can read
									// the result.
									final Boolean submitted = result;
									handlerToast.post(new Runnable() {
										public void run() {
											// Re-enabled on both success and failure, so the user
											// can submit again.
											submit.setEnabled(true);
											if (submitted) {
												AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
												builder.setTitle("提示");
												builder.setMessage("提交成功！");
												// OK and cancelling the dialog both go on to
												// SearchActivity.
												builder.setNegativeButton("确定",
														new DialogInterface.OnClickListener() {						
															@Override
															public void onClick(DialogInterface dialog, int which) {
																Intent intent = new Intent();
																intent.setClass(FeedbackActivity.this, SearchActivity.class);
																startActivity(intent);
																dialog.dismiss();
															}
														});
												builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(DialogInterface dialog) {
														Intent intent = new Intent();
														intent.setClass(FeedbackActivity.this, SearchActivity.class);
														startActivity(intent);
														dialog.dismiss();
										
													}});
												builder.create().show();
											} else {
												Toast.makeText(FeedbackActivity.this, "提交失败，请重新提交",
														Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}.start();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created as a field on the UI thread, so Runnables posted from the submit thread run on the
	 * UI thread.
	 */
	Handler handlerToast = new Handler();
	/**
	 * Re-enables submit after the validation toast. removeCallbacks drops any other pending copy,
	 * so one run ends all queued delays.
	 */
	Runnable updateThreadToast = new Runnable() {
		public void run() {
			submit.setEnabled(true);
			handlerToast.removeCallbacks(updateThreadToast);
		}
	};
}
