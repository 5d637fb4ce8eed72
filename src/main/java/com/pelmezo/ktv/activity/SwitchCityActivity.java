/*
 * Lets the user pick a city and then downloads that city's area data before moving on to the
 * search screen. A city comes from one of three places: the list (hot cities from resources, or
 * matches from the local city database as the user types) or the located city shown in the list
 * header. Locating runs as a chain of steps. Worker threads check the location providers and
 * report to Handlers created on the UI thread. Those handlers reverse-geocode the cached fix, or
 * fall back to registering lmListener or lmListener2 and, when the network provider is
 * unavailable, to a GPS check that may open the settings screen. Choosing a city shows a progress
 * dialog while GetDataThread fetches and stores the areas, and handler then either navigates on or
 * shows a network error toast.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.model.BusDistrict;
import com.pelmezo.ktv.model.City;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.AreaHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.util.BusDistrictDao;
import com.pelmezo.ktv.util.CityDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 切换城市的Activity
 */
public class SwitchCityActivity extends Activity {
    private EditText cityName;	                                // 输入框
    private ListView cityList;									// 热门城市列表
    private ImageView search;
    private TextView errorLocation;								// 没有开启定位
    private TextView progress;									// 正在定位...
    private TextView gpsCity;									// 定位后城市显示
    private View header;												// 头部布局
    private ProgressDialog progressDialog;
    private String cityCode;
    /**
     * One parser handler serves the whole screen, and every GetDataThread reuses it.
     */
    private AreaHandler areaHandler;
    private BusDistrictDao busDistrictDao;
    private CityDao cityDao;//数据库城市操作

    /**
     * Shared by every locating step. Most steps fetch it again from the location service, some of
     * them on worker threads. The listener removals in the item click and in onDestroy run only
     * once it is non-null.
     */
    private LocationManager locationManager;

    private String locationProvider;
    /**
     * Set by location() from a listener fix and read later by its worker thread and by the
     * geocoder fallback. Null until a fix arrives.
     */
    private Double latitude;
    private Double longitude;

    /**
     * Rows backing the city list, each a map with cityName and cityID. List position p shows row p
     * - 1 because the header takes position 0. The text watcher replaces this list rather than
     * clearing it.
     */
    private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    /**
     * Filled from resources by initHotCity. Names and ids are paired by index.
     */
    private String[] hotCityName;
    private String[] hotCityID;
    private SimpleAdapter adapter;

    private Button btn_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 注册程序异常处理
        MobclickAgent.onError(this);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.switch_city);
        MyApplicationExit.getInstance().addActivity(this);
        initWidget();
        areaHandler = new AreaHandler();
        cityDao = new CityDao(this, this.getSharedPreferences("city_param_info", Context.MODE_PRIVATE));
        busDistrictDao = new BusDistrictDao(this);
    }

    //获取xml中所有控件
    public void initWidget() {

        // The header is inflated without a parent, so its widgets are found through header and not
        // through the activity.
        header = this.getLayoutInflater().inflate(R.layout.switch_city_header, null);
        cityName = (EditText) this.findViewById(R.id.cityname);
        gpsCity = (TextView) header.findViewById(R.id.gpscity);
        progress = (TextView) header.findViewById(R.id.progress);
        errorLocation = (TextView) header.findViewById(R.id.errorlocation);
        search = (ImageView) this.findViewById(R.id.searchicon1);
        btn_location = (Button) header.findViewById(R.id.btn_location);

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon only hides the keyboard, since filtering already happens on every text
                // change in the watcher below.
                InputMethodManager imm = (InputMethodManager) getSystemService(SwitchCityActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cityName.getWindowToken(), 0);
            }
        });

        cityList = (ListView) this.findViewById(R.id.citylist);
        // The header is added before setAdapter, which older platform versions require.
        cityList.addHeaderView(header);

        // Fills data with the hot cities before the adapter is built on it, so the first list
        // shows them.
        this.initHotCity();

        adapter = new SimpleAdapter(this, data, R.layout.search_item, new String[]{"cityName"}, new int[]{R.id.itemConrent});

        cityList.setAdapter(adapter);

        btn_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SwitchCityActivity.this, "switch_location_click");
                progress.setText("正在定位...");
                gpsCity.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                errorLocation.setVisibility(View.GONE);
                // Hiding the retry button keeps a second locating from starting while one runs.
                // Several failure branches show it again.
                btn_location.setVisibility(View.GONE);
                // Provider checks run on a worker thread and report through startDoWorkHandler.
                new Thread(startDoWork2).start();
            }
        });

        gpsCity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the located name shown in the header on to clickCity.
                clickCity(gpsCity.getText().toString());
            }
        });

        cityList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
                // 位置0是头部布局，不对应城市
                if (data != null && item > 0) {
                    // Both listeners are stopped before leaving, so no late fix rewrites the
                    // header while the download runs.
                    if (locationManager != null) {
                        locationManager.removeUpdates(lmListener);
                        locationManager.removeUpdates(lmListener2);
                    }
                    // Position 3 maps to data.get(2). The row's cityName, not its cityID, is what
                    // clickCity receives.
                    clickCity(data.get(item - 1).get("cityName"));
                }
            }
        });

        cityName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String city = cityName.getText().toString();
                // A new list on each change, because initHotCity appends rather than clears. The
                // old adapter still holds the old list, so a new adapter is built below.
                data = new ArrayList<Map<String, String>>();
                if (city.length() > 0) {
                    Log.e("showMsg", city);
                    // Matches from the local city database for the typed text. Each match becomes
                    // one row carrying cityID and cityName.
                    ArrayList<City> citys = cityDao.getCitys(city);

                    for (Iterator iterator = citys.iterator(); iterator
                            .hasNext(); ) {
                        City foundCity = (City) iterator.next();
                        Log.e("showMsg", foundCity.cityName);
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("cityID", foundCity.cityId);
                        map.put("cityName", foundCity.cityName);
                        data.add(map);
                    }
                } else {
                    // Empty input brings back the hot-city rows.
                    initHotCity();
                }
                adapter = new SimpleAdapter(SwitchCityActivity.this, data, R.layout.search_item, new String[]{"cityName"}, new int[]{R.id.itemConrent});

                cityList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    // 初始化热门城市
    public void initHotCity() {
        // The two resource arrays are read in parallel by index, so hot_city_id needs at least as
        // many entries as hot_city_name. Rows are appended to whatever list data holds.
        hotCityName = this.getResources().getStringArray(R.array.hot_city_name);
        hotCityID = this.getResources().getStringArray(R.array.hot_city_id);

        // With names [A, B] and ids [1, 2], data gains {cityName=A, cityID=1} and then
        // {cityName=B, cityID=2}.
        for (int i = 0; i < hotCityName.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("cityName", hotCityName[i]);
            map.put("cityID", hotCityID[i]);
            data.add(map);
        }
    }

    /**
     * 开启定位
     */
    private Runnable startDoWork2 = new Runnable() {

        @Override
        public void run() {
            // The message goes out in finally, so the UI always hears back even if the location
            // service call throws. what is 1 when either the GPS or the network provider is on,
            // and 0 otherwise.
            Message msg = startDoWorkHandler.obtainMessage();
            Log.d("showMsg", "---------------->>>method No1");
            try {
                //1,判断程序正常使用网络和GPS
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (gpsEnabled || networkEnabled) {
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }

            } catch (Exception e) {
                msg.what = 0;
            } finally {
                startDoWorkHandler.sendMessage(msg);
            }
        }

    };

    /**
     * Created with the default constructor while the activity is built on the UI thread, so it
     * runs on the main looper and may touch views. location() also posts its result through it.
     */
    Handler startDoWorkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 0 means no provider is on or the check failed, so the error text and the retry
            // button are shown.
            if (msg.what == 0) {
                gpsCity.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                errorLocation.setVisibility(View.VISIBLE);
                btn_location.setVisibility(View.VISIBLE);
            }
            if (msg.what == 1) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);// 不允许产生资费
                criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗

                // Only enabled providers are considered, matched against fine accuracy, low power
                // and no cost.
                String provider = locationManager.getBestProvider(criteria, true);// 获取GPS信息
                // The platform's cached fix may be old or null. A null fix sends locating on to a
                // live listener.
                Location location = locationManager.getLastKnownLocation(provider);// 通过GPS获取位置

                if (location != null) {
                    // Locale.CHINA asks for addresses in Chinese, and at most one result is
                    // requested.
                    Geocoder gc = new Geocoder(SwitchCityActivity.this, Locale.CHINA);
                    // Starts as an empty list, so an IOException ends in the no-address branch and
                    // a live listener is tried.
                    List<Address> addresses = new ArrayList<Address>();
                    try {
                        addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (addresses != null && !addresses.isEmpty()) {
                        // getLocality gives the city. Null or empty counts as failure and shows
                        // the error together with the retry button.
                        String city = addresses.get(0).getLocality();
                        if (city != null && !city.isEmpty()) {
                            gpsCity.setText(city);
                            gpsCity.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            errorLocation.setVisibility(View.GONE);
                            btn_location.setVisibility(View.GONE);
                        } else {
                            gpsCity.setVisibility(View.GONE);
                            progress.setVisibility(View.GONE);
                            errorLocation.setVisibility(View.VISIBLE);
                            btn_location.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The cached fix gave no address, so the network provider is checked on a
                        // worker thread and a listener is bound.
                        new bindLocationListenerThread().start();
                    }
                } else {
                    new bindLocationListenerThread().start();
                }

            }
        }

    };


    /**
     * 开启GPS设置列表
     */
    private Runnable openGPSSettings = new Runnable() {

        @Override
        public void run() {
            // Checks only the GPS provider. 1 lets doWork try again, and 0 sends the user to
            // settings.
            Message msg = openGPSSettingsHandler.obtainMessage();

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                msg.what = 1;
            } else {
                msg.what = 0;
            }
            openGPSSettingsHandler.sendMessage(msg);
        }
    };

    Handler openGPSSettingsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                Toast.makeText(SwitchCityActivity.this, "请开启GPS！", Toast.LENGTH_SHORT).show();
                // Opens the platform security settings screen with request code 0.
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivityForResult(intent, 0);
            } else {
                doWork();
            }
        }

    };


    /**
     * Does in one pass, on the calling thread, the provider check and cached-fix lookup that
     * startDoWork2 and startDoWorkHandler split across threads. It leaves btn_location as it is.
     */
    private void startDoWork() {
        Log.d("showMsg", "---------------->>>method No1");
        //1,判断程序正常使用网络和GPS
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled || networkEnabled) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);// 不允许产生资费
            criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗

            String provider = locationManager.getBestProvider(criteria, true);// 获取GPS信息
            Location location = locationManager.getLastKnownLocation(provider);// 通过GPS获取位置

            if (location != null) {
                Geocoder gc = new Geocoder(this, Locale.CHINA);
                // addresses starts null here, so an IOException also leads to the live-listener
                // branch.
                List<Address> addresses = null;
                try {
                    addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (addresses != null && !addresses.isEmpty()) {
                    String city = addresses.get(0).getLocality();
                    if (city != null && !city.isEmpty()) {
                        gpsCity.setText(city);
                        gpsCity.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        errorLocation.setVisibility(View.GONE);
                    } else {
                        gpsCity.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        errorLocation.setVisibility(View.VISIBLE);
                    }
                } else {
                    new bindLocationListenerThread().start();
                }
            } else {
                new bindLocationListenerThread().start();
            }
        } else {
            // Neither provider is on, so the error state is shown.
            gpsCity.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            errorLocation.setVisibility(View.VISIBLE);
        }
    }

    /* 绑定定位监听器 */
    private final LocationListener lmListener = new LocationListener() {

        // bindLocationListener registers this listener on the network provider from the UI thread,
        // so fixes arrive there. Each fix is geocoded to at most one address.
        @Override
        public void onLocationChanged(Location location) {
            Log.d("showMsg", "-------->>>method No2 go on LocationListener");
            if (location != null) {
                Log.d("showMsg", "" + location);

                // 1,通过GPS获取位置
                // gps的时候用
                Geocoder gc = new Geocoder(SwitchCityActivity.this, Locale.CHINA);
                List<Address> addresses = null;
                try {
                    addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (addresses != null && !addresses.isEmpty()) {
                    String city = addresses.get(0).getLocality();
                    // Only null is rejected here, so an empty locality is still shown. A null
                    // locality leaves the updates flowing, since only this branch and the
                    // no-address branch below remove the listener.
                    if (city != null) {
                        gpsCity.setText(addresses.get(0).getLocality());
                        gpsCity.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        errorLocation.setVisibility(View.GONE);
                        // 6,关闭GPS数据获取
                        locationManager.removeUpdates(lmListener);
                        locationManager.removeUpdates(lmListener2);
                    }
                } else {
                    // One fallback per locating: further fixes must not start it again.
                    locationManager.removeUpdates(lmListener);
                    // The fix gave no address, so locating moves on to the GPS check and doWork.
                    new Thread(openGPSSettings).start();
                }
            } else {
                // A null fix also falls through to the GPS check.
                new Thread(openGPSSettings).start();
            }
        }

        // Provider and status changes are ignored, so only fixes drive locating.
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Last step of the chain, reached only when GPS is on. It tries the cached best-provider fix
     * once more and otherwise registers lmListener2 on the network provider, whose fix goes
     * through location().
     */
    private void doWork() {
        Log.d("showMsg", "---------------->>>method No3");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);       // Getting LocationManager object from System Service LOCATION_SERVICE

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);// 高精度
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);// 不允许产生资费
        criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗
        Location location = null;
        // Any failure while choosing the provider or reading its fix leaves location null, which
        // registers the listener below.
        try {
            String provider = locationManager.getBestProvider(criteria, true);// 获取GPS信息
            location = locationManager.getLastKnownLocation(provider);// 通过GPS获取位置
        } catch (Exception e) {
        }

        if (location != null) {
            // This geocoder uses the default locale, unlike the Locale.CHINA ones elsewhere.
            Geocoder gc = new Geocoder(this);
            List<Address> addresses = null;
            try {
                addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) {
                String city = addresses.get(0).getLocality();
                if (city != null && !city.isEmpty()) {
                    gpsCity.setText(city);
                    gpsCity.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    errorLocation.setVisibility(View.GONE);
                    btn_location.setVisibility(View.GONE);
                } else {
                    gpsCity.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    errorLocation.setVisibility(View.VISIBLE);
                    btn_location.setVisibility(View.VISIBLE);
                }

            } else {
                // Updates come at most every 3000 ms with no minimum distance. They arrive on the
                // UI thread because doWork runs from openGPSSettingsHandler.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0.0F, lmListener2);
            }
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0.0F, lmListener2);
        }
    }

    /* 绑定定位监听器 */
    private LocationListener lmListener2 = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d("showMsg", "-------->>>method No3 go on LocationListener");
            if (location != null) {
                Log.d("showMsg", "using internat");
                // location() removes both listeners, then tries the web lookup on a worker thread
                // and falls back to the geocoder.
                location(location);
            } else {
                // A null fix shows the error without the retry button and leaves the listener
                // registered.
                gpsCity.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                errorLocation.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /* 选中城市后下载该城市的地区信息 */
    public void clickCity(String cityCode) {
        // 获取城市信息和区域信息
        progressDialog = new ProgressDialog(SwitchCityActivity.this);
        progressDialog.setMessage("正在下载地区信息，请稍候...");
        progressDialog.show();
        // The dialog field is replaced on each click. handler dismisses it when GetDataThread
        // reports, success or not.
        new GetDataThread(cityCode).start();
    }

    /**
     * Runs on the UI thread. what 0 means the area data was stored, and any other value means
     * GetDataThread failed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            if (msg.what == 0) {
                // The switch flag and the stored coordinates in the application object are cleared
                // before SearchActivity starts. finish then drops this screen from the back stack.
                MyApp myApp = (MyApp) getApplicationContext();
                myApp.setNeedSwitchCity(false);
                myApp.setLatitude(null);
                myApp.setLongitude(null);
                // 跳转
                Intent intent = new Intent();
                intent.setClass(SwitchCityActivity.this, SearchActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(SwitchCityActivity.this, "网络有故障", 1000).show();
            }
        }

    };

    /**
     * Fetches the area list for one city from the web service, parses it with the shared
     * areaHandler and stores it through the DAOs, all off the UI thread.
     */
    class GetDataThread extends Thread {
        private String cityCode;

        public GetDataThread(String cityCode) {
            this.cityCode = cityCode;
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            XmlWebData xmlWebData = new XmlWebData();
            Map<String, String> map = new HashMap<String, String>();
            map.put("cityCode", cityCode);

            try {
                // GetAreaList takes cityCode as its single parameter. Any exception from the
                // fetch, the parse or the store ends in what 1.
                String result = xmlWebData.getString("GetAreaList", map);
                ParseUtil.parse(result, areaHandler);
                ArrayList<BusDistrict> busDistricts = areaHandler.getBusDistricts();
                busDistrictDao.insertBusDistricts(busDistricts);
                // The city is marked downloaded and current only after its districts are inserted,
                // so a failed insert leaves both marks untouched.
                cityDao.setDownloaded(cityCode);
                cityDao.setCurrentCity(cityCode);
                msg.what = 0;
            } catch (Exception e) {
                msg.what = 1;
                e.printStackTrace();
            } finally {
                // Sent in finally so the progress dialog is always dismissed.
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Back finishes the screen. The method returns false for every key, back included.
     */
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.finish();
        }
        return false;
    }


    /**
     * Checks on a worker thread that the network provider is both enabled and present, and reports
     * 1 or 0 to handler2.
     */
    class bindLocationListenerThread extends Thread {
        @Override
        public void run() {
            Message msg = handler2.obtainMessage();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!networkEnabled || locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null) {
                msg.what = 0;
            } else {
                msg.what = 1;
            }
            handler2.sendMessage(msg);
        }
    }

    /**
     * 1 binds lmListener to the network provider. 0 moves on to the GPS check.
     */
    Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
                bindLocationListener(locationProvider);
            }
            if (msg.what == 0) {
                new Thread(openGPSSettings).start();
            }
        }
    };


    /* 绑定Location监听器 */
    public void bindLocationListener(String locationProvider) {
        Log.d("showMsg", "---------------->>>method No2");
        Log.d("showMsg", "locationProvider-----" + locationProvider);
        // 获取地理位置管理器
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        //设置定位更新的最小时间间隔3000毫秒
        if (locationProvider == null || "".equals(locationProvider)) {
            // A null or empty provider name skips binding and goes straight to the GPS check.
            new Thread(openGPSSettings).start();
        } else {
            Log.e("showMsg", "banding");
            // lmListener receives the fixes and removes itself once it has shown a city.
            locationManager.requestLocationUpdates(locationProvider, 3000, 0, lmListener);
        }
    }

    /**
     * The coordinates go into fields, where the worker thread and the geocoder fallback read them
     * after the listeners are removed.
     */
    public void location(Location location) {
        latitude = location.getLatitude(); //获取纬度
        longitude = location.getLongitude(); //获取经度
        // 6,关闭GPS数据获取
        locationManager.removeUpdates(lmListener);
        locationManager.removeUpdates(lmListener2);
        // The web lookup is network work, so it runs on a worker thread; the header is set on the
        // UI thread once it answers.
        new Thread() {
            public void run() {
                // getCity takes longitude first, then latitude, in the order of its form fields
                // jingdu and weidu.
                final String city = getCity(String.valueOf(longitude), String.valueOf(latitude));
                // Posting to startDoWorkHandler brings the result back to the UI thread, where the
                // header views may be changed.
                startDoWorkHandler.post(new Runnable() {
                    public void run() {
                        // The web lookup returns null on any failure; only then is the platform
                        // geocoder used.
                        if (city == null) {
                            Geocoder geocoder = new Geocoder(SwitchCityActivity.this); //初始化
                            List<Address> addList;
                            try {
                                //从GPS获取的经纬度转换为实际的地址信息
                                addList = geocoder.getFromLocation(latitude, longitude, 1);

                                // Each returned address overwrites the header text, so the last
                                // one wins. An empty list leaves the progress text showing.
                                for (int i = 0; i < addList.size(); i++) {
                                    Address address = addList.get(i);

                                    gpsCity.setText(address.getLocality());
                                    gpsCity.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.GONE);
                                    errorLocation.setVisibility(View.GONE);
                                }
                            } catch (IOException e) {
                                // A geocoder IOException shows the error state, without the retry
                                // button.
                                gpsCity.setVisibility(View.GONE);
                                progress.setVisibility(View.GONE);
                                errorLocation.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }
                        } else {
                            gpsCity.setText(city);
                            gpsCity.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            errorLocation.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }.start();
    }

    // 通过网页查询经纬度对应的城市名，失败时返回null
    public String getCity(String lng, String lat) {
        System.out.println("lat:116.40463,lng:39.96743255");
        String formData;
        String lookupUrl = "http://geo.example/find/jingwei/jingweihou2.asp";
        // The form body carries lng as jingdu, lat as weidu and a fixed B1 field. The number
        // strings go in as they are.
        formData = "jingdu=" + lng + "&weidu=" + lat + "&B1=%CC%E1%BD%BB";
        URL url;
        try {
            url = new URL(lookupUrl);
            URLConnection connection = url.openConnection();

            HttpURLConnection httpConn = (HttpURLConnection) connection;
            // Content-Length is the byte count of the body in the platform default charset, the
            // same bytes that are written below.
            byte[] body = formData.getBytes();
            httpConn.setRequestProperty("Content-Length", String
                    .valueOf(body.length));
            httpConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpConn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream so the POST can carry the form body.
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            OutputStream out = httpConn.getOutputStream();
            out.write(body);
            out.close();

            // The response is decoded as GB2312 so the Chinese marker searched for below can
            // match.
            InputStreamReader isr = new InputStreamReader(httpConn
                    .getInputStream(), "GB2312");
            BufferedReader in = new BufferedReader(isr);
            String inputLine;
            StringBuffer stringBuffer = new StringBuffer();
            // Lines are joined with no separator, so the search below also spans line breaks.
            while ((inputLine = in.readLine()) != null) {
                stringBuffer.append(inputLine);
            }
            in.close();
            inputLine = stringBuffer.toString();
            System.out.println(inputLine);
            int index = inputLine.lastIndexOf("中国");
            System.out.println("a=" + index);
            // For a page ending in 中国北京市</td>, the last 中国 starts cityPart = 中国北京市</td>, which is
            // ten chars. < sits at index 5, so substring(2, 5) gives 北京市.
            String cityPart = inputLine.substring(index, index + 10);
            // If there is no 中国 (index -1), fewer than ten chars follow it, or no < falls within
            // those ten, the code throws and the method returns null.
            return cityPart.substring(2, cityPart.indexOf("<"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the MobclickAgent.onPause call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Locating stops when the screen goes, whether by back or by a chosen city.
        if (locationManager != null) {
            locationManager.removeUpdates(lmListener);
            locationManager.removeUpdates(lmListener2);
        }
    }

}
