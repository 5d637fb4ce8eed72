/*
 * Lets a user report wrong store information and shows the outcome. The submit button shows a
 * progress dialog and starts submitRunnable on a new thread. That thread checks the text, sends it
 * with the user and store IDs from the launching intent to the ReportStoreError call, and parses
 * the XML reply with BooleanHandler. It then sends one result code to handler, which dismisses the
 * dialog and shows a matching toast. onCreate must run before any click, because it fills content
 * and remarks, which the runnable reads.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.Remarks;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 提交店铺错误信息
 */
public class FeedbackWrongInfoActivity extends Activity {
	
	private EditText content;
	private Button submit;
	private SharedPreferences userPreferences;
	private Intent intent;
	private Bundle bundle;
	private ProgressDialog progressDialog;
	private Remarks remarks = new Remarks();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_wrong_info);
		
		//将当前Activity放入MyApplication集合里面，便于控制所有Activity的退出
		MyApplicationExit.getInstance().addActivity(this);
				
		content = (EditText) findViewById(R.id.content);
		submit = (Button) findViewById(R.id.btn_submit);
		
		//获取传入的数据
		intent = getIntent();
		bundle = intent.getExtras();
		// The launching intent must carry extras, since getExtras otherwise returns null and this
		// line fails; both IDs go into every request built below.
		remarks.remarkUserID = bundle.getString("userID");
		remarks.remarkStoreID = bundle.getString("remarkStoreID");
		bundle.getString("remarkStoreName");
		

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FeedbackWrongInfoActivity.this, "feedbackWrongInfo_submit_click");
				// One dialog serves every click, so the handler's dismiss closes it.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(
							FeedbackWrongInfoActivity.this);
					progressDialog.setMessage("正在提交...");
				}
				progressDialog.show();
				new Thread(submitRunnable).start();
			}
		});
	}
	
	
	//根据提交结果更新UI的Handler
	Handler handler = new Handler(){			
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			// Result codes: 1 means accepted and 0 means no usable reply, and both clear the text.
			// 2 means empty input and 3 means forbidden characters, and both keep the text and
			// move focus back to the field.
			if(msg.what==1){
				progressDialog.dismiss();
				Toast.makeText(FeedbackWrongInfoActivity.this, "店铺错误信息已提交", Toast.LENGTH_SHORT).show();
				content.setText("");
			}
			if(msg.what==0){
				progressDialog.dismiss();
				Toast.makeText(FeedbackWrongInfoActivity.this, "网络中断，与服务器断开连接", Toast.LENGTH_SHORT).show();
				content.setText("");
			}
			if(msg.what==2){
				progressDialog.dismiss();
				Toast.makeText(FeedbackWrongInfoActivity.this, "请输入错误信息", Toast.LENGTH_SHORT).show();
				content.requestFocus();
			}
			if(msg.what==3){
				progressDialog.dismiss();
				Toast.makeText(FeedbackWrongInfoActivity.this, "请不要输入特殊字符", Toast.LENGTH_SHORT).show();
				content.requestFocus();
			}
		}
	};
	
	private Runnable submitRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// A freshly obtained Message has what set to 0, so any path below that never sets it
			// reports the network error. That includes a thrown exception or a reply value other
			// than 0 or 1.
			Message msg = handler.obtainMessage();
			
			BooleanHandler booleanHandler = null;
			
			String reportContent = content.getText().toString();
			
			Boolean hasSpecialCharacters = false;
			
			// Any of these five characters rejects the input with code 3, and no request is sent.
			if (reportContent.contains("<") || reportContent.contains(">") 
					|| reportContent.contains("&") || reportContent.contains("\"")
					|| reportContent.contains("\\")) {
				
				hasSpecialCharacters = true;
			}
			
			// Empty text skips the request entirely and reports code 2.
			if (!"".equals(reportContent) && null != reportContent) {

				// 提交到服务器

				if (hasSpecialCharacters) {

					msg.what = 3;

				} else {

					Boolean isReportOk = false;

					// Newlines become a BRBR marker before URL-encoding: input "a\nb " trims to
					// "a\nb", becomes "aBRBRb", and is then encoded with Uri.encode.
					String params = "userId=" + remarks.remarkUserID + "&storeId="
							+ remarks.remarkStoreID + "&content="
							+ Uri.encode(reportContent.trim().replaceAll("\n", "BRBR"));
					
					booleanHandler = new BooleanHandler();

					XmlWebData xmlWebData = new XmlWebData();
					try {
						String data = xmlWebData.getString("ReportStoreError", params);
						// An empty reply sets code 0, but booleanHandler is still checked below with nothing
						// parsed into it.
						if (!(null == data || "".equals(data))) {
							InputSource is = new InputSource(new ByteArrayInputStream(data.getBytes()));
							SAXParserFactory factory = SAXParserFactory.newInstance();
							SAXParser parser = factory.newSAXParser();
							XMLReader xr = parser.getXMLReader();
							xr.setContentHandler(booleanHandler);
							xr.parse(is);
						} else {
							msg.what = 0;
						}
						// The parsed value drives the result: 1 gives code 1, 0 gives code 0, and
						// anything else leaves the code as it was.
						if (booleanHandler.getDiscussInt() == 1) {
							isReportOk = true;
						} else if (booleanHandler.getDiscussInt() == 0) {
							isReportOk = false;
							msg.what = 0;
						}
						if (isReportOk) {
							msg.what = 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {

				msg.what = 2;

			}
			// Each run sends exactly one message, so the dialog shown by the click is always
			// dismissed by handler.
			FeedbackWrongInfoActivity.this.handler.sendMessage(msg);
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
