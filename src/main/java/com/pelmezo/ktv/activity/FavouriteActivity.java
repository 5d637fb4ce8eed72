/*
 * Shows the signed-in user's saved KTV venues in a list, lets a long press delete one on the
 * server, and opens a venue's detail screen on a tap. Each onResume calls initData, which reads
 * the login flags from the "user_param_info" preferences and either asks the user to log in or
 * wires up the list, footer and listeners and starts a GetDataThread. Background threads talk to
 * the server through XmlWebData and report back with Message codes. handler and delHandler take
 * those messages on the UI thread, update ktvListData and the adapter, and pick a footer panel
 * through hidenFooter.
 */
package com.pelmezo.ktv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.adapter.KTVAdapter;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.BooleanHandler;
import com.pelmezo.ktv.parsehandler.KTVListHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 我的收藏
 * 
 */
public class FavouriteActivity extends BaseActivity {

	private TextView title;

	private ListView ktvList;
	
	/**
	 * Replaced by a new empty list on every initData call, then filled or replaced by handler and
	 * shrunk by delHandler.
	 */
	private List<KTV> ktvListData;
	private KTVAdapter adapter;
	
	private SharedPreferences locationPreference;
	/**
	 * listFooter is the view added below the list; load, netError and noMoreItem are its three
	 * panels, which hidenFooter shows one at a time.
	 */
	private View listFooter, load, netError, noMoreItem;
	private Button retry;
	
	/**
	 * Set to 1 by a requery and raised by one on a follow-up fetch; retry lowers it first so the
	 * refetch lands on the same page number.
	 */
	private int currentPage;
	private int pageSize = 30;
	
	/**
	 * Set before InformationActivity is opened so onStop keeps this activity alive; onStop clears
	 * it again.
	 */
	private boolean bGoToInfo = false;
	private boolean isFisrt = true;

	private boolean isLogin;
	private String userID;
	private SharedPreferences userPreferences;

	/**
	 * ktvId and index hold the row picked by the last long press; delRunnable sends ktvId and
	 * delHandler removes the row at index.
	 */
	private String ktvId;
	private int index;
	/**
	 * Taken from size[sizeIndex], so with sizeIndex 0 it is 10. It is passed to adapter.setLength,
	 * and GetDataThread only attaches a fetched list when it is above zero.
	 */
	private int totalCount;
	private String userName;
	
	private String[] size = { "10", "20", "30" };
	private int sizeIndex = 0;
	
	private int sortTypeValue;
	
	private MyApp myApp;
	
	private View errorView;
	private XmlWebData xmlWebData = new XmlWebData();
	/**
	 * Set false when a long press starts and true again once the delete is confirmed.
	 */
	private Boolean booleanClick = true;
	

	private TextView sizeImg;
	private KTVListHandler ktvListHandler;
	
	/** 最后一条记录索引 */
	private int lastItemIndex;
	/** 是否正在链接 */
	private boolean isConnect = false;
	
	/**
	 * The list is built in onResume rather than here, so it is reloaded each time the screen comes
	 * back.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		MobclickAgent.onError(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favresult);
		
		MyApplicationExit.getInstance().addActivity(this);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {

		MobclickAgent.onResume(this);
		
		favourite.setPressed(true);
		// Runs on every resume, so coming back from the login or detail screen rebuilds the list
		// and fetches it again from page 1.
		initData();
		super.onResume();
	}
	
	private void initData() {
		ktvListData = new ArrayList<KTV>();
		userPreferences = getSharedPreferences("user_param_info",
				MODE_PRIVATE);
		isLogin = userPreferences.getBoolean("islogin", false);
		userID = userPreferences.getString("userId", "");
		System.out.println("userID==" + userID);
		
		
		userName = userPreferences.getString("username", "");
		
		customTitleBar();
		
		// Not logged in: OK opens UserSetActivity with extra "favLog"="favActivity". Cancel, or
		// dismissing the dialog, leaves through onBackPressed.
		if (!isLogin) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您还没有登录，是否要登录？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(FavouriteActivity.this, UserSetActivity.class);
							intent.putExtra("favLog", "favActivity");
							startActivity(intent);		
							dialog.dismiss();
						}						
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onBackPressed();
						}
					});
			builder.setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					onBackPressed();
					
				}});
			builder.create().show();

		} else {
		
			myApp = (MyApp) getApplicationContext();
			locationPreference = getSharedPreferences("city_param_info",
					MODE_PRIVATE);
			Intent intent = getIntent();
			
			// Only the retry button of this inflated layout is used here.
			errorView = getLayoutInflater().inflate(R.layout.net_error,null);
		
			adapter = new KTVAdapter(FavouriteActivity.this, ktvListData);
			// With sizeIndex 0 this parses "10", giving totalCount 10.
			totalCount = Integer.parseInt(size[sizeIndex]);
			adapter.setLength(totalCount);
		

			ktvListHandler = new KTVListHandler();
			ktvList = (ListView) findViewById(R.id.ktvList2);
			// listFooter is a field that survives between initData calls, so the old footer is
			// removed first; otherwise each resume would stack another footer under the list.
			if (listFooter != null) {
				ktvList.removeFooterView(listFooter);
			}
			listFooter = getLayoutInflater().inflate(R.layout.list_footer, null);
			load = listFooter.findViewById(R.id.load_item);
			netError = listFooter.findViewById(R.id.net_error);
			noMoreItem = listFooter.findViewById(R.id.no_more_item);
			// The loading panel stays visible until handler picks another state for the first
			// fetch.
			load.setVisibility(View.VISIBLE);
			ktvList.addFooterView(listFooter);
			
			ktvList.setAdapter(adapter);
			
			// A long press records the venue, asks for confirmation and, on OK, runs delRunnable
			// on a new thread. Returning true consumes the press so no normal click follows.
			ktvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					
					MobclickAgent.onEvent(FavouriteActivity.this,"favourite_delete_click");
					booleanClick = false;
					try{
						// A position past the data, such as the footer row at position == size,
						// throws here, and the press is then ignored by returning false.
						ktvId = ktvListData.get(position).id;
					}catch(Exception e) {
						return false;
					}
					index = position;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FavouriteActivity.this);
					builder.setTitle("提示");
					builder.setMessage("确定要删除吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									booleanClick = true;
									new Thread(delRunnable).start();
									favourite.setPressed(true);
								}						
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									favourite.setPressed(true);
								}
							});
					builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
		
						@Override
						public void onCancel(DialogInterface dialog) {
							favourite.setPressed(true);
						}
					});
					builder.create().show();
					return true;
				}				
			});
			ktvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The footer row has position equal to the list size, so tapping it, or
					// tapping while the list is empty, opens nothing.
					if (ktvListData.size()!=0 && ktvListData.size()!=position) {
						bGoToInfo = true;
						KTV ktv = ktvListData.get(position);
						// The cached image is handed over through MyApp so the detail screen can
						// show it without another download.
						Drawable image = adapter.getImage(ktv.imageUrl);
						myApp.setDrawable(image);
						Intent intent = new Intent();
						intent.putExtra("ktv", ktv);
						intent.setClass(FavouriteActivity.this, InformationActivity.class);
						startActivity(intent);
						
					}
				}
				
			});
		
			// Retry shows the loading panel, lowers currentPage by one and starts
			// GetDataThread(false), which raises it back, so the same page is asked for again.
			retry = (Button) errorView.findViewById(R.id.retry);
			
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					MobclickAgent.onEvent(FavouriteActivity.this,"favourite_retry_click");
					hidenFooter(0);
					adapter.notifyDataSetChanged();
					currentPage = currentPage- 1;
					new GetDataThread(false).start();
				}
			});
			
			// The first fetch is a requery: page 1 and arg2 -1, so handler replaces the list
			// instead of appending.
			new GetDataThread(true).start();
		}
	}

	private Runnable delRunnable = new Runnable() {
		
		private BooleanHandler booleanHandler = new BooleanHandler();

		@Override
		public void run() {
			// msg.what is 0 only when the server reply parses to "true"; an empty reply, any other
			// value, or a request or parse that throws gives 1.
			Message msg = delHandler.obtainMessage();
			try{
				// Sends the stored user name and the ktvId chosen by the last long press as a
				// query-style parameter string.
				String param = "username=" + userName + "&storeid=" + ktvId;
				XmlWebData xwd = new XmlWebData();
				String delStr = xwd.getString("DeleteUserCollection", param);
				if (delStr == null || "".equals(delStr)) {
					msg.what=1;
				}else{
					InputSource is = new InputSource(new ByteArrayInputStream(delStr.getBytes()));
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parse = factory.newSAXParser();
					XMLReader reader = parse.getXMLReader();
					reader.setContentHandler(booleanHandler);
					reader.parse(is);
				}
				String rs = booleanHandler.getDeleteCollectionRS();
				if (msg.what != 1 && "true".equals(rs)) {
					msg.what=0;
				}else{
					msg.what=1;
				}
				delHandler.sendMessage(msg);
			}catch(Exception e){ 
				msg.what=1;
				delHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	};


	/**
	 * Leaving for any screen other than the detail screen, the login screen included, finishes
	 * this activity.
	 */
	@Override 
	protected void onStop() {
		if (!bGoToInfo)
			finish();
		bGoToInfo = false;
		super.onStop();
	}

	/**
	 * On code 0 it removes the row at index and refreshes the adapter. If that empties the list,
	 * initData runs again and reloads from the server. On code 1 it shows a toast asking the user
	 * to check the network.
	 */
	private Handler delHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				Toast.makeText(FavouriteActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				ktvListData.remove(index);
				adapter.setList(ktvListData);
				adapter.notifyDataSetChanged();
				if (ktvListData.isEmpty()) {
					initData();
				}
			} else if (msg.what==1) {
				Toast.makeText(FavouriteActivity.this, "删除失败，请检查网络后重试",
						Toast.LENGTH_LONG).show();
			}

		}
	};

	
	
	/**
	 * Takes codes from GetDataThread: 0 means success with the list in obj, 1 means a network or
	 * parse failure, and 2 means an empty result. isConnect is cleared whatever the outcome.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				List<KTV> temp = (List<KTV>) msg.obj;
				adapter.setLength(totalCount);
				// arg2 marks the fetch kind: a requery sets -1 and the list is replaced; a retry
				// sets 0 and the result is appended to the current rows.
				if (msg.arg2 < 0)
					ktvListData = temp;
				else {
					ktvListData.addAll(temp);
				}
				hidenFooter(3);
				adapter.setList(ktvListData);
			}else if (msg.what == 1) {
				hidenFooter(1);
			} else if (msg.what == 2) {
				hidenFooter(2);
			}
			adapter.notifyDataSetChanged();
			isConnect = false;
		}
	};

	
	public void customTitleBar(){
		title = (TextView) findViewById(R.id.title2);
		title.setText("我的收藏");
		
	}

	/**
	 * States: 0 loading, 1 network error, 2 no more items, 3 all hidden. Any other value leaves
	 * the footer as it is.
	 */
	public void hidenFooter(int state) {
		if (state == 0) {
			load.setVisibility(View.VISIBLE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
		} else if (state == 1) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.VISIBLE);
			noMoreItem.setVisibility(View.GONE);
		} else if (state == 2) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.VISIBLE);
		}else if (state == 3) {
			load.setVisibility(View.GONE);
			netError.setVisibility(View.GONE);
			noMoreItem.setVisibility(View.GONE);
		}
	}

	/**
	 * reQuery true restarts at page 1 and asks handler to replace the list; false moves to the
	 * next page and asks it to append. The reply is parsed into the shared ktvListHandler.
	 */
	class GetDataThread extends Thread {
		private boolean reQuery;
		public GetDataThread(boolean reQuery) {
			this.reQuery = reQuery;
		}
		public void run() {
			isConnect = true;
			Message msg = handler.obtainMessage();
			XmlWebData xwd = new XmlWebData();
			HashMap<String, String> params = new HashMap<String, String>();
			List<KTV> temp = new ArrayList<KTV>();
			if (reQuery) {
				currentPage = 1;
				msg.arg2 = -1;
			}else {
				currentPage = currentPage+1;
				msg.arg2 = 0;
			}
			
			try {
				String tempStr = xwd.getString("GetUserCollectionForClient", "userName=" + userName);
				// A null or empty reply, or any exception below, is reported as code 1.
				if (!"".equals(tempStr) && tempStr != null) {
					ParseUtil.parse(tempStr, ktvListHandler);
						
					temp = ktvListHandler.getKtvListData();
						
					// Only when totalCount is positive is the parsed list attached as a success;
					// with the default of 10 that is always true.
					if (totalCount > 0) {
							msg.what = 0;
							msg.obj = temp;
					}
					
					// An empty parse result overrides success with code 2, so the footer shows the
					// no-more-items panel.
					if (temp.size() == 0)
						msg.what = 2;
				}else{
					msg.what = 1;
				}
				
				handler.sendMessage(msg);
			} catch (Exception e) {
				msg.what = 1;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

}
