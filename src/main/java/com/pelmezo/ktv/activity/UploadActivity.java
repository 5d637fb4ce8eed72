/*
 * Collects a new store's details and an optional photo and submits them to a SOAP web service in
 * two calls. Picking a photo decodes it into the photo field and shows a preview. Submit checks
 * the name and address, shows a progress dialog and runs mRunnable on a new thread. The runnable
 * first uploads the photo, if there is one, to get its stored path, then sends AddStore with the
 * text fields and that path. It reports 1 or 0 through handler, which closes the dialog and shows
 * the outcome.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.util.Constant;

import java.io.ByteArrayOutputStream;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 上传一个新的KTV：名称、地址、电话、邮编、简介和一张图片，提交到Constant.UPLOAD_KTV_URL
 */
public class UploadActivity extends Activity {
	private EditText nameEt, addressEt, phoneEt, postCodeEt, introductionEt;
	private ImageView uploadKtvImage;
	private Bitmap photo;
	private ProgressDialog progressDialog;
	/**
	 * Namespace for both operations. call also uses it as the prefix of the SOAPAction, followed
	 * by the operation name.
	 */
	private final String nameSpace = "http://tempuri.org/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.upload_ktv);
		MyApplicationExit.getInstance().addActivity(this);
		nameEt = (EditText) findViewById(R.id.uploadKTVName_et);
		addressEt = (EditText) findViewById(R.id.uploadKTVAddress_et);
		phoneEt = (EditText) findViewById(R.id.uploadKTVPhone_et);
		postCodeEt = (EditText) findViewById(R.id.postCode);
		introductionEt = (EditText) findViewById(R.id.uploadKTVIntroduction_et);
		uploadKtvImage = (ImageView) findViewById(R.id.uploadKtvImage);
		findViewById(R.id.uploadKtvImage_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 0);
			}
		});
		findViewById(R.id.submitKtv_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the name and address are required. The other fields may be left blank and
				// are then sent as empty strings.
				if ("".equals(nameEt.getText().toString().trim()) || "".equals(addressEt.getText().toString().trim())) {
					Toast.makeText(UploadActivity.this, "请填写KTV名称和地址", Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog = new ProgressDialog(UploadActivity.this);
				progressDialog.setMessage("正在提交...");
				progressDialog.show();
				// The SOAP calls block, so they run on a separate thread and report back through
				// handler instead of touching views directly.
				new Thread(mRunnable).start();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If opening the stream throws, photo keeps its previous value. A stream that does not
		// decode sets photo to null, which clears the preview and means no image is uploaded.
		if (resultCode == RESULT_OK && data != null) {
			try {
				photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
				uploadKtvImage.setImageBitmap(photo);
			} catch (Exception e) {
				Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The Handler is created while the activity is constructed, so handleMessage runs on the main
	 * thread, where dialogs may be changed. msg.what of 1 means success, and any other value means
	 * failure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
			builder.setTitle("提示");
			builder.setMessage(msg.what == 1 ? "提交成功，谢谢您的分享！" : "提交失败，请检查网络！");
			builder.setPositiveButton("确定", null);
			builder.create().show();
		}
	};

	private Runnable mRunnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			try {
				// 先上传图片，再提交KTV信息
				String imgPath = "";
				// With no photo, imgPath stays "" and AddStore is sent with an empty path.
				if (photo != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The bitmap is compressed to JPEG at quality 100, then sent as Base64 text
					// inside a base64Binary SOAP primitive.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					SoapObject request = new SoapObject(nameSpace, "UpLoadFile");
					request.addProperty("fileType", "jpg");
					request.addProperty("file", new SoapPrimitive(SoapEnvelope.ENC, "base64Binary", new String(Base64.encode(baos.toByteArray()))));
					// The text of UpLoadFileResult becomes imgPath for AddStore. If the upload
					// throws, the store is never added.
					imgPath = call(request);
				}
				SoapObject request = new SoapObject(nameSpace, "AddStore");
				request.addProperty("name", nameEt.getText().toString().trim());
				request.addProperty("address", addressEt.getText().toString().trim());
				request.addProperty("phone", phoneEt.getText().toString().trim());
				request.addProperty("postCode", postCodeEt.getText().toString().trim());
				request.addProperty("introduction", introductionEt.getText().toString().trim());
				request.addProperty("imgPath", imgPath);
				// Only an exact "1" from AddStore counts as success. Any other reply, or an
				// exception from either call, gives 0.
				msg.what = "1".equals(call(request)) ? 1 : 0;
			} catch (Exception e) {
				msg.what = 0;
			}
			handler.sendMessage(msg);
		}
	};

	/**
	 * Sends one SOAP 1.1 request to Constant.UPLOAD_KTV_URL and returns the text of the property
	 * named after the operation plus "Result". For example, AddStore is sent with the SOAPAction
	 * namespace + "AddStore", and the method reads "AddStoreResult" from the reply.
	 */
	private String call(SoapObject request) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Switches ksoap2 to the .NET-style serialization of the request parameters.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		new HttpTransportSE(Constant.UPLOAD_KTV_URL).call(nameSpace + request.getName(), envelope);
		// A reply body that is not a SoapObject fails the cast, and that exception is caught in
		// mRunnable.
		return ((SoapObject) envelope.bodyIn).getProperty(request.getName() + "Result").toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
