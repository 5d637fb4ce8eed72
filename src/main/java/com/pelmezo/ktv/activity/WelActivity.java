/*
 * A splash screen that waits one second, then sends the user on according to network state, first
 * launch and the installed version. onCreate works out whether there is a connection and opens
 * three preference stores and a CityDao. onStart then does one of three things: it opens a
 * network-check screen, runs first-launch setup, or asks the server on a worker thread whether a
 * newer client exists. In the last case handler brings the answer back to the main thread, which
 * leads either to the download dialog (runnable plus handlerUpdate) or to campareVersion and then
 * city selection or SearchActivity.
 */
package com.pelmezo.ktv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.pelmezo.ktv.net.HttpDownLoader;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.parsehandler.VersionHandler;
import com.pelmezo.ktv.util.CityDao;
import com.pelmezo.ktv.util.Constant;
import com.pelmezo.ktv.util.DataBaseHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WelActivity extends Activity {

    /**
     * Main-thread handler used for the one-second start delay and to post the update-check result
     * back from the worker thread.
     */
    private Handler handler;
    /**
     * "app_param_info": holds the is_first_open flag and the update settings written by initData.
     */
    private SharedPreferences preferences;
    /**
     * "city_param_info": passed only to CityDao, whose getCurrentCity decides between city
     * selection and the main screen.
     */
    private SharedPreferences localPreferences;
    private CityDao cityDao;
    private String tag="showMsg";
    /**
     * Its key "updateMsgContents" holds the version name whose release notes were last shown, so
     * the notes appear once per installed version.
     */
    private SharedPreferences updateMsgs;
    /**
     * Set in onCreate and read in onStart to choose between the normal flow and
     * TestNetWorkActivity.
     */
    private boolean isConnection = false;

    /**
     * Text of the update description from the server. isNeedCheckUpdate writes it on a worker
     * thread and createUpdateDialog shows it later on the main thread.
     */
    private String versionStr;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // MobclickAgent is set to report errors and check for updates over any network, not only
        // Wi-Fi.
        super.onCreate(savedInstanceState);

        //错误统计
        MobclickAgent.onError(this);
        //自动更新
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);

        setContentView(R.layout.welcome);
        MyApplicationExit.getInstance().addActivity(this);
        //判断手机是否连接网络
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager==null){
            isConnection = false;
        }else{
            isConnection = true;
        }
        // The final connectivity answer comes from the active network alone: if it is absent or
        // unavailable, there is no connection.
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isAvailable()) {
            isConnection = false;
        } else {
            isConnection = true;
        }

        // These are created here because onStart, which runs after onCreate, uses every one of
        // them.
        handler = new Handler();
        preferences = getSharedPreferences("app_param_info",MODE_PRIVATE);
        localPreferences = getSharedPreferences("city_param_info",MODE_PRIVATE);
        updateMsgs = getSharedPreferences("updateMsgs",MODE_PRIVATE);
        cityDao = new CityDao(this,localPreferences);
    }
    private void notConnection(){
        // Asks the user to check the network. OK opens the wireless settings with request code 0,
        // and Cancel closes this activity.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("请检测您的网络是否已连接？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                WelActivity.this.startActivityForResult(intent,0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                WelActivity.this.finish();
            }
        });
        builder.create().show();
    }


    @Override
    protected void onStart(){
        super.onStart();
        if(isConnection){
            // All routing waits 1000 ms so the welcome layout stays visible for at least that
            // long.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(isFirstOpen()){
                        //初始化用户数据
                        try{
                            AlertDialog.Builder builder = new AlertDialog.Builder(WelActivity.this);
                            builder.setTitle("去唱歌android版本"+getVersionName(WelActivity.this)+"升级内容：");
                            builder.setMessage("1、修复了部分用户反馈问题。2、美化了部分UI。");

                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Storing the current version name first means campareVersion
                                    // on the next launch finds no newer version and skips the
                                    // release notes.
                                    updateMsgs.edit().putString("updateMsgContents",getVersionName(WelActivity.this))
                                            .commit();
                                    initData();
                                    initDatabase();
                                    // The flag is cleared only after the data and the database are
                                    // set up, so a launch that ends before OK is pressed runs
                                    // first-launch setup again.
                                    preferences.edit().putBoolean("is_first_open", false).commit();
                                    Intent intent = new Intent();
                                    intent.setClass(WelActivity.this, SwitchCityActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                            });
                            builder.create();
                            builder.show();
                        }catch (Exception e){

                        }
                    }else{
                        // The server check does network I/O, so it runs off the main thread. Its
                        // boolean is posted back through handler because dialogs must be built on
                        // the main thread.
                        new Thread() {
                            public void run() {
                                final boolean needUpdate = isNeedCheckUpdate();
                                handler.post(new Runnable() {
                                    public void run() {
                                        if(needUpdate){
                                            Log.e(tag,"need update");
                                            createUpdateDialog();
                                        }else{
                                            Log.e(tag,"don't update");
                                            campareVersion();
                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                }
            },1000);
        }else {
            Log.d("showMsg","connection is false");
            startActivity(new Intent(this, TestNetWorkActivity.class));
        }
    }

    /**
     * The name is misspelled in the code. It turns the stored and installed version names into
     * integers and shows the release notes when the installed version is newer.
     */
    public void campareVersion() {
        String serverVersion = updateMsgs.getString("updateMsgContents","1.0.0");
        String version = getVersionName(this);

        String[] servParts=(serverVersion+".0.0").split("\\D+");
        String[] verParts=(version+".0.0").split("\\D+");

        // Major*1000000 + minor*1000 + patch. For example, 2.1 gives 2001000 and the default 1.0.0
        // gives 1000000, so 2.1 counts as newer. The order is right only while minor and patch
        // stay below 1000.
        int serV=Integer.parseInt(servParts[0])*1000000+Integer.parseInt(servParts[1])*1000+Integer.parseInt(servParts[2]);
        int ver=Integer.parseInt(verParts[0])*1000000+Integer.parseInt(verParts[1])*1000+Integer.parseInt(verParts[2]);

        Log.d("showMsg",serV+"---->");
        Log.d("showMsg",ver+"---->");

        if(ver>serV){
            // Recorded before the dialog is shown, so the notes are not repeated even if the user
            // never presses OK.
            updateMsgs.edit().putString("updateMsgContents",getVersionName(this)).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("去唱歌android版本"+getVersionName(this)+"升级内容：");
            builder.setMessage("1、修复了部分用户反馈问题。2、美化了部分UI。");

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Users with no current city go to city selection first. The others go
                    // straight to the main screen.
                    if(cityDao.getCurrentCity()==null){
                        Intent intent = new Intent();
                        intent.setClass(WelActivity.this, SwitchCityActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        startMainActivity();
                    }
                }
            });
            builder.create();
            builder.show();
        }else{
            if(cityDao.getCurrentCity()==null){
                Intent intent = new Intent();
                intent.setClass(this, SwitchCityActivity.class);
                startActivity(intent);
                finish();
            }else{
                startMainActivity();
            }
        }

    }

    /**
     * Shows the server's update text. OK shows a progress dialog and starts the download thread,
     * and Cancel continues to the main screen without updating.
     */
    public void createUpdateDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("升级确认");
            builder.setMessage(versionStr);

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MobclickAgent.onEvent(WelActivity.this,"welcome_upload_click");
                    progressDialog = new ProgressDialog(WelActivity.this);
                    progressDialog.setMessage("正在下载最新版本...");
                    progressDialog.show();
                    new Thread(runnable).start();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startMainActivity();
                }
            });
            builder.create();
            builder.show();
        }catch (Exception e){

        }
    }

    /**
     * finish() takes the welcome screen off the back stack.
     */
    public void startMainActivity(){
        Intent intent=new Intent();
        intent.setClass(this,SearchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Defaults to true, so an app with no stored flag is treated as a first launch.
     */
    public boolean isFirstOpen(){
        return preferences.getBoolean("is_first_open",true);
    }

    /**
     * initialize User data
     */
    public void initData(){
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The time is stored in seconds. The check interval is 3600*24*5 = 432000 seconds, which
        // is five days.
        preferences.edit()
                .putInt("current_version",versionCode)
                .putLong("last_check_update_date",new Date().getTime()/1000)
                .putLong("check_space",3600*24*5)
                .putString("update_url", "http://")
                .putString("check_update_url","")
                .commit();
    }

    public void initDatabase(){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this);

        // The helper is opened once before createDataBase runs. A failed copy is only logged, and
        // first-launch setup still goes on.
        dataBaseHelper.getReadableDatabase();
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataBaseHelper.close();
    }

    /**
     * Runs on the worker thread. It sends the installed version as "cv=" to the GetClientVersion
     * method and parses the XML reply with VersionHandler. If the request or the parse throws,
     * versionStr keeps its previous value, which is null on a first call, and the result is false.
     */
    public boolean isNeedCheckUpdate(){
        try{
            VersionHandler versionHandler = new VersionHandler();
            String version=getVersionName(this);
            XmlWebData xwd=new XmlWebData();
            String methodName="GetClientVersion";
            String qStr="cv="+version;
            String result=xwd.getString(methodName, qStr);
            InputSource is=new InputSource(new ByteArrayInputStream(result.getBytes()));

            SAXParserFactory factory= SAXParserFactory.newInstance();
            SAXParser parser=factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(versionHandler);
            reader.parse(is);
            versionStr=versionHandler.getVersionContents();
            Log.d("showMsg",versionStr);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Only a non-empty description counts as an available update.
        if("".equals(versionStr)||versionStr==null){
            return false;
        }else {
            return true;
        }
    }

    //获取版本号
    public static String getVersionName(Context context) {
        // Returns the empty string if the package lookup fails.
        String strVersioinName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            strVersioinName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strVersioinName;
    }

    private ProgressDialog progressDialog;
    /**
     * Runs on the download thread. It saves the APK to ktv.apk at the root of external storage,
     * then opens it with the package installer. Any IOException becomes message 0 for
     * handlerUpdate.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            Message msg = handlerUpdate.obtainMessage();
            String url = Constant.WEL_APK_URL;
            HttpDownLoader downLoader = new HttpDownLoader();
            try {
                String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ktv.apk";
                InputStream inputStream = downLoader.downloadIn(url);
                File file = new File(filepath);

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buf=new byte[1024];
                int size=0;
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while((size=inputStream.read(buf))>0){
                    Log.e("showMsg",size+"<===size");
                    fileOutputStream.write(buf,0,size);
                }
                fileOutputStream.close();
                inputStream.close();
                progressDialog.dismiss();
                // 打开下载的安装包进行安装
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType( Uri.fromFile(file), "application/vnd.android.package-archive");
                WelActivity.this.startActivity(intent);
            } catch (IOException e) {
                msg.what = 0;
                handlerUpdate.sendMessage(msg);
                e.printStackTrace();
            }
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so it handles messages on the
     * main looper. Message 0 means the download failed: it closes the progress dialog, shows a
     * toast and continues to the main screen.
     */
    Handler handlerUpdate=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                progressDialog.dismiss();
                Toast.makeText(WelActivity.this,"下载升级文件失败",1000).show();
                startMainActivity();
            }
        }
    };

    /**
     * Empty, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed(){
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key press ends the whole process, not just this activity.
        System.exit(0);
        return false;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Paired with onPause so that MobclickAgent tracks the session while this screen is
        // visible.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
