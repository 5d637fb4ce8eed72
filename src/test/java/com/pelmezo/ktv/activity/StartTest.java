/*
 * Drives the app's start screen through its three launch paths under Robolectric, against the test
 * server that AppTestSupport starts once for the class. On a first launch the release-notes dialog
 * must appear, and its positive button must clear the first-open flag and start city choice. On a
 * later launch whose stored version differs from the installed one, the new notes must show and
 * the stored version must change. With no active network, the start screen hands over to a
 * network-check screen whose retry returns to it once the network is back.
 */
package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.util.CityDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        // Started once for the whole class rather than per test; no test here stops it.
        AppTestSupport.startServer();
    }

    @Test
    public void firstOpenShowsNotesThenFillsDatabaseAndPicksCity() throws Exception {
        final WelActivity wel = Robolectric.buildActivity(WelActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The notes dialog appears only after setup has returned, so the test polls until
        // Robolectric has recorded a dialog before reading it.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("去唱歌android版本1.0.1升级内容：", shadowOf(notes).getTitle().toString());
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as starting the next
        // activity and finishing this one, before those are asserted.
        shadowOf(Looper.getMainLooper()).idle();

        // The default is true, so this check passes only if the flag was written as false.
        assertFalse(wel.getSharedPreferences("app_param_info", Context.MODE_PRIVATE).getBoolean("is_first_open", true));
        Intent next = shadowOf(wel).getNextStartedActivity();
        assertEquals(SwitchCityActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wel.isFinishing());

        SwitchCityActivity city = Robolectric.buildActivity(SwitchCityActivity.class, next).setup().get();
        ListView list = (ListView) city.findViewById(R.id.citylist);
        // With no filter text, row 1 of the city list is expected to read 北京.
        assertEquals("北京", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.itemConrent)).getText().toString());

        ((EditText) city.findViewById(R.id.cityname)).setText("hang");
        // Typing "hang" filters the list at once to two rows, with 杭州 at row 1. The database still
        // holds all eight cities when queried with an empty name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("杭州", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.itemConrent)).getText().toString());
        assertEquals(8, new CityDao(city).getCitys("").size());
    }

    @Test
    public void laterStartShowsTheNotesOfANewerVersionOnce() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_param_info", Context.MODE_PRIVATE).edit().putBoolean("is_first_open", false).commit();
        app.getSharedPreferences("updateMsgs", Context.MODE_PRIVATE).edit().putString("updateMsgContents", "1.0.9").commit();
        // The stored value 1.0.9 differs from the installed 1.0.10, so the notes for 1.0.10 must
        // show and the stored value must become "1.0.10".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.10";
        Robolectric.buildActivity(WelActivity.class).setup();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Matching the exact title waits for the notes of the installed version rather
                // than for any dialog.
                return d != null && "去唱歌android版本1.0.10升级内容：".equals(String.valueOf(shadowOf(d).getTitle()));
            }
        });
        assertEquals("1.0.10", app.getSharedPreferences("updateMsgs", Context.MODE_PRIVATE).getString("updateMsgContents", ""));
    }

    @Test
    public void noNetworkOpensTestNetWorkWhoseRetryGoesOnOnceItIsBack() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so that restoring it later stands for the connection
        // coming back.
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        WelActivity wel = Robolectric.buildActivity(WelActivity.class).setup().get();
        Intent next = shadowOf(wel).getNextStartedActivity();
        assertEquals(TestNetWorkActivity.class.getName(), next.getComponent().getClassName());

        TestNetWorkActivity test = Robolectric.buildActivity(TestNetWorkActivity.class, next).setup().get();
        test.findViewById(R.id.test_server).performClick();
        // With no network, the retry click must leave the check screen open.
        assertFalse(test.isFinishing());

        shadowOf(manager).setActiveNetworkInfo(network);
        test.findViewById(R.id.test_server).performClick();
        Intent again = shadowOf(test).getNextStartedActivity();
        assertEquals(WelActivity.class.getName(), again.getComponent().getClassName());
        assertNotNull(again);
        assertTrue(test.isFinishing());
    }
}
