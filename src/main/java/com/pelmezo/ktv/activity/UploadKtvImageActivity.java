/*
 * Shows a photo passed in by the caller and, on confirm, uploads it to the store in two background
 * steps. First a SOAP UpLoadFile call sends the JPEG as base64 and returns a stored image path,
 * then an AddStoreImg call links that path to the store and user IDs. The upload click shows a
 * progress dialog and starts mRunnable on a new thread, which reports back through handler with
 * what 0 for failure or 1 for success. handler dismisses the dialog and shows an alert, finishing
 * the activity once success is acknowledged.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UploadKtvImageActivity extends Activity {
	private ImageView uploadKtvImage;// 显示图片
	private Button btnUpload, btnCancel;
	private Bitmap photo;
	private String storeId, userId;
	/**
	 * JPEG bytes of photo, filled on the worker thread just before they are base64-encoded.
	 */
	private byte[] imgBytes;
	private ProgressDialog progressDialog;
	private final String uploadImgServiceUrl = Constant.UPLOAD_KTV_URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_ktvimg);
		MyApplicationExit.getInstance().addActivity(this);
		initWidget();
	}

	private void initWidget() {
		uploadKtvImage = (ImageView) findViewById(R.id.uploadKtvImage);
		btnUpload = (Button) findViewById(R.id.submitKtvImage_layout);
		btnCancel = (Button) findViewById(R.id.cannalKtvImage_layout);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras returns null when the intent has no extras, so the launching intent must carry
		// storeID, userID and the photo bitmap.
		storeId = bundle.getString("storeID");
		userId = bundle.getString("userID");
		photo = intent.getParcelableExtra("photo");
		uploadKtvImage.setImageBitmap(photo);
		btnUpload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is created per click; handler dismisses whichever one was assigned
				// last.
				progressDialog = new ProgressDialog(UploadKtvImageActivity.this);
				progressDialog.setMessage("正在提交...");
				progressDialog.show();
				new Thread(mRunnable).start();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UploadKtvImageActivity.this.onBackPressed();
			}
		});
	}

	/**
	 * Created on the UI thread, so its messages are handled there; 0 shows a check-network alert,
	 * 1 shows a success alert whose OK button finishes the activity, and any other value is
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					UploadKtvImageActivity.this);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				builder.setTitle("提示");
				builder.setMessage("请检查网络！");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				break;
			case 1:
				progressDialog.dismiss();
				builder.setTitle("提示");
				builder.setMessage("上传成功！");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								UploadKtvImageActivity.this.finish();
							}
						});
				builder.create().show();
				break;
			}
		}
	};

	/**
	 * Runs off the UI thread, and every path sends exactly one message: an early failure return in
	 * step one, or a single send after step two.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			String imgPath="";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 keeps full JPEG quality; the image is then held in memory both as bytes
			// and as a base64 string.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			imgBytes = baos.toByteArray();
			// 第一步上传图片
			String methodName = "UpLoadFile";
			String nameSpace = "http://tempuri.org/";
			SoapObject request = new SoapObject(nameSpace, methodName);
			request.addProperty("fileType", "jpg");
			String data = new String(Base64.encode(imgBytes));
			// Sending the file as a base64Binary primitive lets the .NET service receive it as
			// bytes; dotNet below matches ksoap2's serialization to such a service.
			request.addProperty(
					"file",
					new SoapPrimitive(SoapEnvelope.ENC,
							"base64Binary", data));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE ht = new HttpTransportSE(uploadImgServiceUrl);
			try {
				// The SOAP action is the namespace followed by the method name; a SOAP fault or
				// network error throws and is reported as what 0.
				ht.call(nameSpace + methodName, envelope);
				if (envelope.getResponse() == null) {
					msg.what = 0;
					handler.sendMessage(msg);
					return;
				} else {
					SoapObject body = (SoapObject) envelope.bodyIn;
					// UpLoadFileResult holds the server-side path of the stored image, which step
					// two sends as imgPath.
					Object result = body.getProperty("UpLoadFileResult");
					imgPath=result.toString();
					Log.d("showMsg", "result---------------" + result);
				}
			} catch (Exception e) {
				msg.what = 0;
				handler.sendMessage(msg);
				return;
			}
			//第一步结束

			String params = "storeId=" + storeId + "&userId=" + userId
					+ "&imgPath=" + imgPath;
			// The query string is built from the IDs and the path returned by step one.
			Log.d("showMsg", "uploadInfo params--->" + params);
			try {
				BooleanHandler booleanHandler = new BooleanHandler();
				XmlWebData xmlWebData = new XmlWebData();
				String uploadInfoResult = xmlWebData.getString("AddStoreImg",
						params);
				Log.d("showMsg", "uploadInfo result--->" + uploadInfoResult);
				if (uploadInfoResult == null || "".equals(uploadInfoResult)) {
					msg.what = 0;
				} else {
					InputSource is = new InputSource(new ByteArrayInputStream(
							uploadInfoResult.getBytes()));
					// 获取SAXParser 对象
					SAXParser sp = SAXParserFactory.newInstance()
							.newSAXParser();
					// 获取XMLReader 对象
					XMLReader xr = sp.getXMLReader();
					// 不解析外部实体
					try {
						// Turns off external general and parameter entities; a reader that does
						// not support these features throws, which is swallowed so parsing still
						// proceeds.
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception ignored) {
					}
					xr.setContentHandler(booleanHandler);// 设置解析处理器
					xr.parse(is);
				}
				// Success is reported only when BooleanHandler yields 1; any other value, or an
				// exception from the call or the parser, leads to the failure alert.
				if (booleanHandler.getDiscussInt() == 1) {
					msg.what = 1;
				} else {
					msg.what = 0;
				}
			} catch (Exception e) {
				msg.what = 0;
				e.printStackTrace();
			}
			handler.sendMessage(msg);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are paired with MobclickAgent so it can track the time this screen is
		// visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
