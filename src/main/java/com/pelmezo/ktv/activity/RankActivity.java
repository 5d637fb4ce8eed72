/*
 * Builds a menu of ranking categories from two parallel string-array resources, one of display
 * names and one of type codes, and shows only the names in a list. Tapping a row logs an analytics
 * event chosen by its code. It then opens either CouponResultActivity or RankResultActivity with
 * extras derived from that code. The city code read from the "city_param_info" preferences is
 * forwarded to both screens as "citycode".
 */
package com.pelmezo.ktv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对各个类型数组进行向下的查询
 * 
 */
public class RankActivity extends BaseActivity {
	private ListView rankList;
	/**
	 * Parallel to sortType by index; the loop below needs sortType to be at least as long as this
	 * array or it throws ArrayIndexOutOfBoundsException.
	 */
	private String[] sortName;
	private String[] sortType;
	/**
	 * One map per category in resource order, keyed "sortname" and "sorttype", so a list position
	 * maps straight to its category.
	 */
	private List<Map<String, String>> rankListData;
	private SimpleAdapter adapter;
	private SharedPreferences locationPreference;
	private String areaId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// requestWindowFeature has to run before setContentView, or Android throws once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rank);
		
		MyApplicationExit.getInstance().addActivity(this);

		locationPreference = getSharedPreferences("city_param_info", MODE_PRIVATE);
		// Falls back to an empty string when no city has been saved, and that empty value is still
		// passed on as "citycode".
		areaId = locationPreference.getString("city_code", "");// 获得城市代码
		rankList = (ListView) findViewById(R.id.rankList);
		sortName = getResources().getStringArray(R.array.sort_name);
		sortType = getResources().getStringArray(R.array.sort_value);
		rankListData = new ArrayList<Map<String, String>>();
		for (int i = 0; i < sortName.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("sortname", sortName[i]);
			map.put("sorttype", sortType[i]);
			rankListData.add(map);
		}

		// Only "sortname" is bound, into the itemConrent view of each search_item row; "sorttype"
		// stays hidden and is read back on click.
		adapter = new SimpleAdapter(this, rankListData, R.layout.search_item, new String[] { "sortname" }, new int[] { R.id.itemConrent });
		rankList.setAdapter(adapter);
		rankList.setFocusable(false);

		rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list has no header or footer, so position indexes rankListData directly.
				Map<String, String> map = rankListData.get(position);
				Intent intent = new Intent();
				/* umeng统计代码段开始 Start */
				if ("4".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_zuijialiangfan_click");
				}
				// These checks are separate ifs on distinct codes, so a tap sends at most one
				// event, and a code with no branch such as "0" sends none.
				if ("9".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_zuijiayezonghui_click");
				}
				if ("1".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_dianpingzuiduo_click");
				}
				if ("3".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_remenyouhuiquan_click");
				}
				if ("10".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_zuixinyouhuiquan_click");
				}
				if ("2".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_junjiazuidi_click");
				}
				if ("5".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_gequzuijia_click");
				}
				if ("6".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_huanjingzuijia_click");
				}
				if ("7".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_yinxiangzuijia_click");
				}
				if ("8".equals(map.get("sorttype"))) {
					MobclickAgent.onEvent(RankActivity.this, "rank_fuwuzuijia_click");
				}
				/* umeng统计代码段结束 End */

				if (map.get("sorttype").equals("3")) {
					// Codes "3" and "10" both open the coupon list with storetype "-1" and differ
					// only in "type": "2" for code 3 and "1" for code 10.
					intent.setClass(RankActivity.this, CouponResultActivity.class);// 优惠券
					intent.putExtra("citycode", areaId);
					intent.putExtra("storetype", -1 + "");

					intent.putExtra("type", "2");
					intent.putExtra("titleContent", map.get("sortname"));
					startActivity(intent);

				} else if (map.get("sorttype").equals("10")) {
					intent.setClass(RankActivity.this, CouponResultActivity.class);// 优惠券
					intent.putExtra("citycode", areaId);
					intent.putExtra("storetype", -1 + "");
					intent.putExtra("type", "1");
					intent.putExtra("titleContent", map.get("sortname"));
					startActivity(intent);

				} else {
					intent.setClass(RankActivity.this, RankResultActivity.class);
					// Code "9" is sent as sort type "4" but with storetype "1", while code "4"
					// gets storetype "0", so both share one sort and differ by store type.
					intent.putExtra("sorttype", map.get("sorttype").equals("9") ? "4" : map.get("sorttype"));
					intent.putExtra("titleContent", map.get("sortname"));
					// Store type mapping: "4" gives "0", "9" gives "1", "0" gives "2", and any
					// other code gives "-1".
					if (map.get("sorttype").equals("4")) {// 靓程
						intent.putExtra("storetype", "0");
					} else if (map.get("sorttype").equals("9")) {// 综合
						intent.putExtra("storetype", "1");
					} else if (map.get("sorttype").equals("0")) {// 全部
						intent.putExtra("storetype", "2");
					} else {
						intent.putExtra("storetype", "-1");
					}
					intent.putExtra("citycode", areaId);
					startActivity(intent);
				}

			}
		});
	}

	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics session covers only the time this
		// screen is in front.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Sets ranking pressed on every resume, so it is highlighted again after returning from a
		// result screen.
		ranking.setPressed(true);
		super.onResume();
	}
}
