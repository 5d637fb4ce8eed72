/*
 * Tests the more screen's rows, its rate and exit actions, and the update check run from both
 * MoreActivity and WelActivity. It also covers the venue upload form, the about screen's links and
 * the daily notice of SoktvService, all against AppTestSupport's server. dialogTitled polls until
 * the newest showing alert dialog has a given title. installedVersion rewrites the reported
 * versionName so that the update check offers an upgrade. Failed downloads are forced by turning
 * the apk path into a directory, which each test deletes again afterwards.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.AppTestSupport.click;
import static com.pelmezo.ktv.activity.AppTestSupport.started;
import static com.pelmezo.ktv.activity.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.pelmezo.ktv.net.XmlWebData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MoreActivity and its update check (also on WelActivity's later starts), UploadActivity, AboutActivity, SoktvService. */
@RunWith(AppTestRunner.class)
public class MoreTest {

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }




    private static AlertDialog dialogTitled(final String title) throws Exception {
        // Polled because the dialog appears only after the server replies; String.valueOf lets a
        // null title compare as a plain mismatch.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void installedVersion(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // The package info is changed in place, so the app's own version lookup sees it. With
        // 1.0.0 the check offers an upgrade, while the default version gets the already-latest
        // toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    @Test
    public void rowsOpenTheirScreensRateNeedsAMarketAndExitFinishesHeldScreens() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i.
        int[] rows = {R.id.more_city, R.id.more_userset, R.id.more_aboutus, R.id.more_uploadKTV};
        Class<?>[] screens = {SwitchCityActivity.class, UserSetActivity.class, AboutActivity.class, UploadActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(more.findViewById(rows[i]));
            Intent next = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the user-settings row also names the screen it came from.
            if (rows[i] == R.id.more_userset) {
                assertEquals("MoreActivity", next.getStringExtra("favLog"));
            }
        }

        // With no market package installed, the rate row can only toast.
        click(more.findViewById(R.id.more_pingjia));
        waitForToast("请安装可用的电子市场后重试");
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        market.applicationInfo = new ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        // Once a market package is registered, the second tap starts a view intent for the app's
        // own package.
        shadowOf(more.getPackageManager()).installPackage(market);
        click(more.findViewById(R.id.more_pingjia));
        Intent rate = started(more);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.pelmezo.ktv.activity", rate.getDataString());

        // A second screen is opened first, so the test can see exit finish more than the screen it
        // was tapped on.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(more.findViewById(R.id.more_exit));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出程序？", shadowOf(confirm).getMessage().toString());
        // The test relies on catchExit making System.exit throw a SecurityException that carries
        // the status, e.g. "exit 0". allowExit runs in finally, so exit is restored even if an
        // assertion fails.
        AppTestSupport.catchExit();
        try {
            click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
            // Reached only if the button returned normally, which means exit was never called.
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            AppTestSupport.allowExit();
        }
        assertTrue(more.isFinishing());
        assertTrue(about.isFinishing());
    }

    @Test
    public void updateCheckSaysCurrentOrDownloadsAndInstallsTheNewerVersion() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more.findViewById(R.id.more_checkupdate));
        waitForToast("已经是最新版本");

        // From here the installed version is older, so the same row opens the upgrade dialog.
        installedVersion("1.0.0");
        // The toast count is taken first, to show that a successful download adds no toast.
        int toasts = ShadowToast.shownToastCount();
        click(more.findViewById(R.id.more_checkupdate));
        AlertDialog update = dialogTitled("升级确认");
        assertEquals("1、修复了部分用户反馈问题。2、美化了部分UI。", shadowOf(update).getMessage().toString());
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent install = started(more);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The package is written as ktv.apk under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ktv.apk"), apk);
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(apk);
        in.read(head);
        in.close();
        // An apk is a zip archive, and a zip begins with the bytes P and K, so this checks that
        // real package data was saved.
        assertEquals("PK", new String(head, "ISO-8859-1"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // no room for the package: the download fails and says so
        apk.delete();
        // A directory at the apk path cannot be opened as an output file, so writing the download
        // fails.
        apk.mkdir();
        click(more.findViewById(R.id.more_checkupdate));
        click(dialogTitled("升级确认").getButton(AlertDialog.BUTTON_POSITIVE));
        // The failed download toasts and starts no install.
        waitForToast("下载升级文件失败");
        assertNull(shadowOf(more).getNextStartedActivity());
        apk.delete();
    }

    @Test
    public void welcomeChecksForAnUpdateOnLaterStarts() throws Exception {
        // Marking the app as opened before makes WelActivity take its later-start path, which runs
        // the update check.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_param_info", Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_open", false).commit();
        installedVersion("1.0.0");
        WelActivity wel = Robolectric.buildActivity(WelActivity.class).setup().get();
        click(dialogTitled("升级确认").getButton(AlertDialog.BUTTON_POSITIVE));
        Intent install = started(wel);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // Only a non-empty file is required here.
        assertTrue(apk.length() > 0);

        // the download fails: the welcome screen says so and goes on to the search screen
        apk.delete();
        apk.mkdir();
        // A fresh welcome screen repeats the check, now against the blocked path.
        WelActivity again = Robolectric.buildActivity(WelActivity.class).setup().get();
        click(dialogTitled("升级确认").getButton(AlertDialog.BUTTON_POSITIVE));
        waitForToast("下载升级文件失败");
        assertEquals(SearchActivity.class.getName(), started(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
        // After the failure, the newest dialog of any kind is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        apk.delete();
    }

    @Test
    public void uploadRefusesEmptyFieldsThenSendsTheVenueWithItsPicture() throws Exception {
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // Submitting an empty form toasts; filling only the name and submitting toasts again,
        // bringing the count to 2.
        click(upload.findViewById(R.id.submitKtv_layout));
        assertEquals("请填写KTV名称和地址", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.uploadKTVName_et)).setText("春熙路麦克风KTV");
        click(upload.findViewById(R.id.submitKtv_layout));
        assertEquals(2, ShadowToast.shownToastCount());

        // The picture row asks for content with ACTION_GET_CONTENT, and the test answers that
        // request itself below.
        click(upload.findViewById(R.id.uploadKtvImage_layout));
        Intent pick = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An 8x8 PNG is served at a content Uri through the shadow resolver and returned with
        // RESULT_OK, as a picker app would.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(upload.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        ((EditText) upload.findViewById(R.id.uploadKTVAddress_et)).setText("成都市锦江区春熙路8号");
        ((EditText) upload.findViewById(R.id.uploadKTVPhone_et)).setText("028-86661234");
        ((EditText) upload.findViewById(R.id.postCode)).setText("610021");
        ((EditText) upload.findViewById(R.id.uploadKTVIntroduction_et)).setText("新店");
        // With every field and the picture set, the submit ends in the success dialog titled 提示.
        click(upload.findViewById(R.id.submitKtv_layout));
        assertEquals("提交成功，谢谢您的分享！", shadowOf(dialogTitled("提示")).getMessage().toString());

        // Reads area 8's store list back from the server to confirm the upload landed, including a
        // picture path under /upload/.
        String list = new XmlWebData().getString("GetStoreList", "areaId=8");
        assertTrue(list, list.contains("<StoreName>春熙路麦克风KTV</StoreName>"));
        assertTrue(list, list.contains("<StoreImage>/upload/"));
        assertTrue(list, list.contains("<StoreTelephone>028-86661234</StoreTelephone>"));
    }

    @Test
    public void aboutLinksAndSmsRecommendation() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Each link tap starts its intent directly; the friend tip opens an SMS composer with no
        // recipient and a prefilled body.
        click(about.findViewById(R.id.website));
        assertEquals("http://www.example.com", shadowOf(about).getNextStartedActivity().getDataString());
        click(about.findViewById(R.id.bbs));
        Intent bbs = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bbs.getAction());
        assertEquals("http", bbs.getData().getScheme());
        click(about.findViewById(R.id.tellFriend));
        Intent sms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("我正在用去唱歌手机客户端"));
    }

    @Test
    public void dailyNoticeCountsNewVenuesAndCouponsOfTheCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service reads city_id from these preferences, which are set before each service is
        // created.
        android.content.SharedPreferences city = app.getSharedPreferences("city_param_info", Context.MODE_PRIVATE);

        // 杭州 has nothing new: the first start waits a day, checks, and posts nothing
        city.edit().putString("city_id", "5").commit();
        // The first start's check is only due after a full day of looper time.
        ServiceController<SoktvService> first = Robolectric.buildService(SoktvService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        Thread.sleep(1000); // the check runs on a thread of its own
        shadowOf(Looper.getMainLooper()).idle();
        // City 5 produces no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        first.destroy();

        // later starts check after a minute; 北京 got stores 4 and 6 and coupon 3 yesterday
        city.edit().putString("city_id", "1").commit();
        // A second creation counts as a later start, so its check is due after one minute.
        Robolectric.buildService(SoktvService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Notification id 1 is polled because the check posts it from its own thread.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return shadowOf(nm).getNotification(1) != null;
            }
        });
        Notification n = shadowOf(nm).getNotification(1);
        // The ticker counts city 1's two new stores and one new coupon.
        assertEquals("昨日新增店铺 2  优惠券 1", n.tickerText.toString());
        assertEquals(SearchActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The new-store count is also stored in the city preferences.
        assertEquals("2", city.getString("service_new_ktv", ""));
    }
}
