/*
 * Shows the sub-districts of one business district and opens ResultActivity either for a chosen
 * sub-district or for a typed keyword. The district comes in through the intent. onCreate puts an
 * "all" row for the parent id into streets and starts GetDataThread. That thread fills streets
 * from the application-wide district map or, if the parent id is not there, from the GetNextArea
 * web call parsed by AreaHandler, and then stores the result in the map. The thread reports back
 * through handler, which binds streets to the list on success or offers a retry dialog on failure.
 * ktvTypeValue is set by the type picker and is passed into every search this screen launches.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.BusDistrict;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.AreaHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.util.BusDistrictDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreetActivity extends BaseActivity{

	private AreaHandler areaHandler;
	private String parentId;
	private String parentName;

	private BusDistrictDao busDistrictDao;

	private EditText keyword;
	private ImageView ktvType;
	private CharSequence[] typeSequences;
	private TextView title;

	private MyApp myApp;
	private ImageView searchBtn;
	private ListView list;
	private SharedPreferences locationPreference;

	// 网络异常
	private View errorView;
	private Button retry;

	/**
	 * Selected KTV type: -1 stands for the first dialog entry (all types), while 0 and 1 stand for
	 * the next two entries.
	 */
	private int ktvTypeValue;

	private ProgressDialog progressDialog;
	
	/**
	 * Rows for the list. Element 0 is the parent row added in onCreate, and GetDataThread appends
	 * the fetched sub-districts after it.
	 */
	private List<Map<String,String>> streets;
	
	private SimpleAdapter adapter;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		MyApplicationExit.getInstance().addActivity(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在下载商区数据");
		// Cancelling the download dialog leaves the screen, because the list has nothing to show
		// without data.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		progressDialog.show();
		myApp = (MyApp) getApplicationContext();
		locationPreference = getSharedPreferences("city_param_info", MODE_PRIVATE);
		ktvTypeValue=-1;
		typeSequences=getResources().getStringArray(R.array.ktv_type);
		areaHandler = new AreaHandler();
		list = (ListView) findViewById(R.id.searchList);
		list.setFocusable(false);
		title = (TextView) findViewById(R.id.title);
		ktvType = (ImageView) findViewById(R.id.ktvType);
		keyword = (EditText) findViewById(R.id.keyword);
		searchBtn = (ImageView) findViewById(R.id.searchicon);
		errorView = getLayoutInflater().inflate(R.layout.net_error, null);
		retry = (Button) errorView.findViewById(R.id.retry);
		busDistrictDao = new BusDistrictDao(this);
		Intent intent = getIntent();
		parentId = intent.getStringExtra("busdistrictid");
		parentName = intent.getStringExtra("busdistrictname");
		title.setText(parentName.trim());
		Log.e("syso", intent.getStringExtra("busdistrictid"));
		// The first row reuses the parent's own id, so tapping it searches the whole parent
		// district.
		HashMap<String, String> parent=new HashMap<String, String>();
		parent.put("districtid", parentId);
		parent.put("districtname", "全部");
		streets=new ArrayList<Map<String,String>>();
		streets.add(parent);
		new GetDataThread().start();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(StreetActivity.this,
						ResultActivity.class);
				intent.putExtra("searchType",
						4);
				// The list position indexes streets directly, because the adapter is built from
				// this same list.
				intent.putExtra("districtid", streets.get(position).get("districtid"));
				intent.putExtra("ktvType", ktvTypeValue);
				intent.putExtra("titleContent", new StringBuilder(parentName.trim()).append(">>")
						.append(streets.get(position).get("districtname").trim()).toString());
				startActivity(intent);
			}
			
		});
		list.setCacheColorHint(Color.parseColor("#00EEEEEE"));
		ktvType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StreetActivity.this);
				// The checked entry is the dialog index, which is one more than ktvTypeValue, so
				// -1 checks entry 0.
				builder.setSingleChoiceItems(typeSequences, ktvTypeValue+1,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// For example, picking entry 2 gives ktvTypeValue 1 and shows the
						// yezonghui icon.
						ktvTypeValue=which-1;
						switch (ktvTypeValue) {
						case -1:
							ktvType.setBackgroundResource(R.drawable.all);
							break;
						case 0:
							ktvType.setBackgroundResource(R.drawable.liangfanshi);
							break;
						case 1:
							ktvType.setBackgroundResource(R.drawable.yezonghui);
							break;
						}
					}
				});
				builder.create().show();
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(StreetActivity.this, "street_search_click");
				keywordSearch();
			}
		});
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME_NULL action starts a search. Returning false lets the default
				// editor handling still run.
				if (actionId == EditorInfo.IME_NULL) {
					keywordSearch();
				}
				return false;
			}
		});

		retry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the progress dialog again, because the handler dismisses it when the new
				// fetch finishes.
				progressDialog.show();
				new GetDataThread().start();
			}
		});

	}

	public void keywordSearch() {
		String keywordText = keyword.getText().toString().trim();
		// Removes every run of ASCII letters, digits, underscores, hyphens and whitespace. Any
		// text that remains counts as a special character: "ktv-1" reduces to "" and is accepted,
		// while "ktv!" leaves "!" and is rejected.
		String pattern = "[a-z]*[A-Z]*\\d*-*_*\\s*\\w*";
		if (keywordText.replaceAll(pattern, "").length() != 0) {
			searchBtn.setEnabled(false);
			Toast.makeText(this, "特殊字符不在搜索范围内", Toast.LENGTH_SHORT).show();
			// The search button stays disabled until updateThreadToast runs 2.5 seconds later.
			handlerToast.postDelayed(updateThreadToast, 2500); 
			keyword.setText("");
			keyword.requestFocus();
		} else {
			Intent intent = new Intent();
			intent.setClass(StreetActivity.this, ResultActivity.class);
			intent.putExtra("keyword", keyword.getText().toString());
			// Passes the city saved under city_param_info, or an empty string if none was saved.
			intent.putExtra("citycode", locationPreference.getString("city_id", ""));
			intent.putExtra("ktvType", ktvTypeValue);
			intent.putExtra("searchType", 3);
			intent.putExtra("titleContent", new StringBuilder(getString(R.string.search)).append(">>").append(keywordText)
					.toString());
			startActivity(intent);
		}
	}

	public void createUpdateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("网络异常");
		builder.setMessage("请重新下载商区数据");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming restarts the whole fetch with the progress dialog showing. Choosing
				// cancel closes the activity instead.
				progressDialog.show();
				new GetDataThread().start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
	}
    @Override
	public void onResume() {
		search.setPressed(true);
		super.onResume();
		MobclickAgent.onResume(this);
	}
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    /**
     * Runs on the main thread after GetDataThread. what == 0 binds streets to the list; anything
     * else shows a toast and offers the retry dialog. The progress dialog is dismissed either way.
     */
    Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs first so the progress dialog closes whether the fetch succeeded or failed.
			progressDialog.dismiss();
			if(msg.what==0){
				Log.d("showMsg", "----OK----");
					// Each row shows its districtname in the itemConrent view.
					adapter=new SimpleAdapter(
					StreetActivity.this, streets,
							R.layout.search_item,
							new String[] { "districtname"},
							new int[] {
									R.id.itemConrent });
					list.setAdapter(adapter);
			}else{
				Log.d("showMsg", "----NO----");
				Toast.makeText(StreetActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
				createUpdateDialog();
			}
		}
		
	};
	class GetDataThread extends Thread {
		public void run() {
			// The message is taken from handler so that handleMessage receives it on the main
			// thread.
			Message msg = handler.obtainMessage();
			ArrayList<HashMap<String, String>> subDistricts=new ArrayList<HashMap<String, String>>();
			// A parent id already in the application's district map is served from memory, with no
			// network call.
			if (myApp.getDistrictMap().containsKey(parentId)) {
				subDistricts = myApp.getDistrictMap().get(parentId);
				msg.what = 0;
			}else{
				XmlWebData xmlWebData = new XmlWebData();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("arearid", parentId);
				try {
					String result = xmlWebData.getString("GetNextArea", map);
					Log.d("showMsg", "#########"+result);
					ParseUtil.parse(result, areaHandler);
					ArrayList<BusDistrict> busDistricts = areaHandler.getBusDistricts();
					for(BusDistrict busDistrict:busDistricts){
						HashMap<String, String> street=new HashMap<String, String>();
						street.put("districtid", busDistrict.districtId);
						street.put("districtname", busDistrict.districtName);
						subDistricts.add(street);
					}
					// The map is written only after a successful parse, so a failed fetch is
					// retried over the network next time.
					myApp.getDistrictMap().put(parentId, subDistricts);
					msg.what = 0;
				} catch (Exception e) {
					// After a failure subDistricts is still empty, so streets gains nothing beyond
					// its existing rows.
					msg.what = 1;
					e.printStackTrace();
				}
			}
			// Appends to streets on this worker thread before the message is sent, so the handler
			// builds the adapter from the updated list.
			streets.addAll(subDistricts);
			handler.sendMessage(msg);
		}
	};
	
	Handler handlerToast=new Handler();
	Runnable updateThreadToast=new Runnable(){
		public void run() {
			// Re-enables the button that keywordSearch disabled when it rejected the input.
			searchBtn.setEnabled(true);
			handlerToast.removeCallbacks(updateThreadToast);
		}
	};
}
