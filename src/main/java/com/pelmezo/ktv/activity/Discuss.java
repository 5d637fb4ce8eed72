/*
 * Runs a review screen where a user rates a venue on five rating bars, enters average spending and
 * comment text, and submits them. The user and store IDs come from the launching Intent, and each
 * rating listener writes its score into the shared Remarks object and marks it in rated. Submit
 * shows a progress dialog and runs mRunnable on a worker thread, which validates the input, posts
 * a JSON-style string, parses the XML reply with BooleanHandler and sends a result code to
 * mhandler. mhandler dismisses the dialog, shows a toast, and on success copies the scores into
 * the application's shared ktv object and closes.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.Remarks;
import com.pelmezo.ktv.net.XmlWebDataByPost;
import com.pelmezo.ktv.parsehandler.BooleanHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Discuss extends Activity{
	private Intent intent;
	private Bundle bundle;
	private Remarks remarks = new Remarks();
	/**
	 * One flag per rating bar (music, environment, sound, service, total at indexes 0 to 4), set
	 * to 1 once that bar changes; mRunnable sums only these five, so submission needs every bar
	 * touched.
	 */
	private int[] rated = new int[7];
	/**
	 * Set by any rating change, or in onBackPressed when either text field has text; decides
	 * whether leaving asks for confirmation.
	 */
	private boolean booleanHaveData = false;
	private TextView ktvName_tv;
	private RatingBar total, music, environment, sound, service;
	private EditText money_et,comment_et;
	private Button submit_btn;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discuss);
		MyApplicationExit.getInstance().addActivity(Discuss.this);
		
		initWidget();
		intent = getIntent();
		bundle = intent.getExtras();
		// The launching Intent must carry the userID, remarkStoreID and remarkStoreName extras.
		remarks.remarkUserID = bundle.getString("userID");
		remarks.remarkStoreID = bundle.getString("remarkStoreID");
		ktvName_tv.setText("点评："+bundle.getString("remarkStoreName"));
		
		initListener();
		// Gives focus to the title so neither text field starts focused.
		ktvName_tv.requestFocus();
	}
	
	private void initWidget(){
		ktvName_tv = (TextView)findViewById(R.id.name);
		total = (RatingBar)findViewById(R.id.total_rb);        
        music = (RatingBar)findViewById(R.id.music_rb);
        environment = (RatingBar)findViewById(R.id.environment_rb);
        sound = (RatingBar)findViewById(R.id.sound_rb);
        service = (RatingBar)findViewById(R.id.service_rb);
        money_et = (EditText)findViewById(R.id.money_et);
        comment_et = (EditText)findViewById(R.id.comment_et);
        submit_btn = (Button)findViewById(R.id.submit_btn);        
	}
	
	private void initListener() {
		total.setOnRatingBarChangeListener(new RatingBarListener(total));
		music.setOnRatingBarChangeListener(new RatingBarListener(music));
		environment.setOnRatingBarChangeListener(new RatingBarListener(environment));
		sound.setOnRatingBarChangeListener(new RatingBarListener(sound));
		service.setOnRatingBarChangeListener(new RatingBarListener(service));
		
		money_et.setOnClickListener(new Listener(money_et));
		comment_et.setOnClickListener(new Listener(comment_et));
		submit_btn.setOnClickListener(new Listener(submit_btn));
		
		//输入了人均金额后，点软键盘的确定按钮，光标自动到评论内容输入框。
		money_et.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter so it moves focus to the comment field instead of
				// reaching the amount field.
				if(keyCode==KeyEvent.KEYCODE_ENTER){
					comment_et.requestFocus();
					return true;
				}
				return false;
			}	
		});
		
		money_et.addTextChangedListener(new TextWatcher() {
			@Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			
			@Override
			public void afterTextChanged(Editable s) {
				String money = money_et.getText().toString();
				int length = money.length();

				// Strips a leading zero; setText fires this watcher again, so "007" becomes "07"
				// and then "7", and a lone "0" becomes empty.
				if("0".equals(money)){
					money_et.setText("");
				}else if(length>1 && "0".equals(money.substring(0, 1))){
					money_et.setText(money.substring(1,length));
				}
			}
		});
	}
			
	/**
	 * Only the submit button starts a submission, but every click, including those on the two text
	 * fields, logs the same analytics event.
	 */
	class Listener implements View.OnClickListener{
		private View view;
		public Listener(View view){
			this.view = view;
		}
		@Override
		public void onClick(View clickedView) {
			MobclickAgent.onEvent(Discuss.this, "discuss_submit_click");
			if(view.equals(submit_btn)){
				progressDialog = new ProgressDialog(Discuss.this);
				progressDialog.setMessage("正在提交...");
				progressDialog.show();
				new Thread(mRunnable).start();
			}			
		}
	}

	/**
	 * Keeps only the first character of the rating's text, so 4.0 ("4.0") gives "4" and 3.5 gives
	 * "3".
	 */
	class RatingBarListener implements RatingBar.OnRatingBarChangeListener {
		private View view;
		public RatingBarListener(View view){
			this.view = view;
		}
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			booleanHaveData = true;
			if (view.equals(music)) {
				rated[0] = 1;
				String str = String.valueOf(rating);
				remarks.music = str.substring(0, 1);
			} else if (view.equals(environment)) {
				rated[1] = 1;
				String str = String.valueOf(rating);
				remarks.entironment = str.substring(0, 1);
			} else if (view.equals(sound)) {
				rated[2] = 1;
				String str = String.valueOf(rating);
				remarks.acoustics = str.substring(0, 1);
			} else if (view.equals(service)) {
				rated[3] = 1;
				String str = String.valueOf(rating);
				remarks.service = str.substring(0, 1);
			} else if (view.equals(total)) {
				rated[4] = 1;
				String str = String.valueOf(rating);
				remarks.remarkStarts = str.substring(0, 1);
			}
		}
	}
	
	private Runnable mRunnable = new Runnable() {
		public void run() {
			// what starts at 0, the success code, so a path below that sets nothing is handled as
			// success.
			Message msg = new Message();
			try {
				// The dialog stays up for at least 1.5 seconds before the fields are read.
				Thread.sleep(1500);
				
				remarks.remarkAverageConsumption = money_et.getText().toString();
				remarks.remarkContent = comment_et.getText().toString();
				// Content with any of < > & " \ is refused with code 4, checked before
				// completeness.
				Boolean charactersRemarkContent = remarks.remarkContent.contains("<") || remarks.remarkContent.contains(">") 
						|| remarks.remarkContent.contains("&") || remarks.remarkContent.contains("\"")
						|| remarks.remarkContent.contains("\\");
				int sum = 0;
				for(int i=0;i<5;i++){
					sum += rated[i];
				}
				if(charactersRemarkContent){
					msg.what = 4;
				} else if(sum >= 5 && !"".equals(remarks.remarkAverageConsumption)){
					// Values are joined without escaping; the trimmed content has each newline
					// replaced by "BRBR".
					String submitSTR = 
							"{\"remarkStoreID\":\"" + remarks.remarkStoreID + "\"," +
							"\"remarkAverageConsumption\":\"" + remarks.remarkAverageConsumption.trim() + "\"," +
							"\"remarkStarts\":\"" + remarks.remarkStarts + "\"," +
							"\"music\":\"" + remarks.music + "\"," +
							"\"entironment\":\"" + remarks.entironment + "\"," +
							"\"acoustics\":\"" + remarks.acoustics + "\"," +
							"\"service\":\"" + remarks.service + "\"," +
							"\"remarkUser\":\"" + remarks.remarkUserID + "\"," +
							"\"remarkContent\":\"" + remarks.remarkContent.trim().replaceAll("\n", "BRBR") + "\"}";
					Log.d("showMsg", "--------->submitSTR:"+submitSTR);
					BooleanHandler booleanHandler = new BooleanHandler();
					String remarkxml =new XmlWebDataByPost().getString("PostRemarksForClient", submitSTR);
					if( remarkxml!=null && !"".equals(remarkxml)){
						// The reply is turned into bytes with the platform default charset.
						InputSource is = new InputSource(new ByteArrayInputStream(remarkxml.getBytes()));
						SAXParserFactory factory = SAXParserFactory.newInstance();
						XMLReader reader = factory.newSAXParser().getXMLReader();
						// Turns off external entities so the reply cannot pull in outside content
						// while parsing.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						reader.setContentHandler(booleanHandler);
						reader.parse(is);
					} else {
						msg.what = 2;
					}
					
					// Maps the reply flag: 1 to success (0), -1 to failure (2), 0 to the
					// once-a-day limit (1). These checks run even when no reply was parsed, so
					// then the result depends on what getDiscussInt returns for an unused handler.
					if(booleanHandler.getDiscussInt() == 1){
						msg.what = 0;
					} else if(booleanHandler.getDiscussInt() == -1){
						msg.what = 2;
					} else if(booleanHandler.getDiscussInt() == 0){
						msg.what = 1;
					}
				} else {
					msg.what = 3;
				}
			} catch (Exception e) {
				msg.what = 2;
				e.printStackTrace();
			} finally {
				// Runs on every path, so the progress dialog is always dismissed by one of the
				// handler's cases.
				mhandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views and dialogs.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyApp app = null;
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				Toast.makeText(Discuss.this, "评论已提交", Toast.LENGTH_SHORT).show();
				app = (MyApp) getApplicationContext();
				// Scales each 0 to 5 score to 0 to 100, e.g. 4 stars gives 80; the overall rating
				// is not copied.
				int song = Integer.parseInt(remarks.music) * 20;
				int environment = Integer.parseInt(remarks.entironment) * 20;
				int acoustics = Integer.parseInt(remarks.acoustics) * 20;
				int service = Integer.parseInt(remarks.service) * 20;
				app.getKtv().song = String.valueOf(song);
				app.getKtv().environment = String.valueOf(environment);
				app.getKtv().sound = String.valueOf(acoustics);
				app.getKtv().service = String.valueOf(service);
				// The amount was only checked non-empty, so it is parsed here as a double for
				// price.
				app.getKtv().price = Double.parseDouble(remarks.remarkAverageConsumption.trim());
				finish();
				break;
			case 1:
				progressDialog.dismiss();
				Toast.makeText(Discuss.this, "每天只能对一个店铺点评一次", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(Discuss.this, "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				progressDialog.dismiss();
				Toast.makeText(Discuss.this, "您的评论信息不完整", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				progressDialog.dismiss();
				Toast.makeText(Discuss.this, "请不要输入特殊符号", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	public void onBackPressed(){
		// Unsubmitted text in either field also counts as data worth warning about.
		if( ! "".equals(money_et.getText().toString()) || ! "".equals(comment_et.getText().toString())){
			booleanHaveData = true;
		}
		if(booleanHaveData){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您输入的信息没有提交，将被舍弃。");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming discards the input and closes; cancelling just dismisses
							// the dialog and stays.
							finish();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}else{
			finish();
		}
	}
	
    @Override
    public void onResume(){
            super.onResume();
            // Paired with MobclickAgent.onPause so analytics sessions match the activity's visible
            // time.
            MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
            super.onPause();
            MobclickAgent.onPause(this);
    }
}
