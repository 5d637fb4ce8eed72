/*
 * Tests FavouriteActivity, the list of a user's saved venues, against the web-service replacement.
 * Without a login, the activity prompts either to log in, which starts UserSetActivity with favLog
 * set, or to leave, which finishes it. With a login written into the preferences, the test seeds
 * favourites through XmlWebData and checks the rows and the footer across a trip to a venue page
 * and back. It then deletes rows through a long press and a confirmation dialog. Refused or
 * unreachable deletes must keep the row and show one failure toast. An accepted delete must remove
 * the row and the server's favourite record.
 */
package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.net.XmlWebData;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class FavouriteTest {

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @Test
    public void withoutLoginTheTabOffersTheLoginOrLeaves() throws Exception {
        // Setup alone shows the login prompt, so the latest dialog is that prompt.
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，是否要登录？", shadowOf(ask).getMessage().toString());
        // performClick does not run posted work, so the looper is idled before the started intent
        // is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(fav).getNextStartedActivity();
        assertEquals(UserSetActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("favActivity", login.getStringExtra("favLog"));

        // A second activity is built so that the negative answer can be checked to finish it.
        FavouriteActivity again = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void longPressDeletesAFavouriteAndTheListShowsTheRest() throws Exception {
        // Logs in as userId 2 (lisi) by writing the preferences, then saves venue 9 for that user.
        // The list must then show two rows in this order.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_param_info", Context.MODE_PRIVATE).edit()
                .putBoolean("islogin", true).putString("userId", "2").putString("username", "lisi").commit();
        XmlWebData web = new XmlWebData();
        web.getString("PackAwayForClient", "userid=2&storeid=9");
        ActivityController<FavouriteActivity> controller = Robolectric.buildActivity(FavouriteActivity.class).setup();
        FavouriteActivity fav = controller.get();
        assertEquals("我的收藏", ((TextView) fav.findViewById(R.id.title2)).getText().toString());
        final ListView list = (ListView) fav.findViewById(R.id.ktvList2);
        ListsTest.waitForRows(list, 2);
        assertEquals("星空夜总会", ListsTest.text(list, 0, R.id.ktvName));
        assertEquals("星光夜总会", ListsTest.text(list, 1, R.id.ktvName));

        // back from a venue's page, the list still has one footer
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(InformationActivity.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().restart().start().resume();
        ListsTest.waitForRows(list, 2);
        assertEquals(1, list.getFooterViewsCount());

        // a long press asks to delete and opens no venue page
        longPress(list, 0);
        assertEquals("确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(fav).getNextStartedActivity());

        // removed elsewhere meanwhile: the server refuses, the row stays
        web.getString("DeleteUserCollection", "username=lisi&storeid=9");
        deleteRow(list, 0);
        AppTestSupport.waitForToast("删除失败，请检查网络后重试");
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        // with the network down: the same notice
        final int toasts = ShadowToast.shownToastCount();
        AppTestSupport.stopServer();
        try {
            deleteRow(list, 0);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    return ShadowToast.shownToastCount() == toasts + 1;
                }
            });
        } finally {
            AppTestSupport.startServer();
        }
        assertEquals("删除失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        // The favourite is saved again and then deleted through the app. Success must shrink the
        // list to one row, and isCollection must report false.
        web.getString("PackAwayForClient", "userid=2&storeid=9");
        deleteRow(list, 0);
        AppTestSupport.waitForToast("删除成功");
        ListsTest.waitForRows(list, 1);
        assertEquals("星光夜总会", ListsTest.text(list, 0, R.id.ktvName));
        assertFalse(web.getBoolean("isCollection", "userid=2&storeid=9"));
    }

    private static void longPress(ListView list, int position) {
        // The child index subtracts the first visible position, so the requested row must be on
        // screen. The touch lands on the row's centre.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for twice the long-press timeout lets the list's pending long-press check fire
        // before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteRow(ListView list, int position) {
        // Calls the long-click listener directly instead of simulating touch, then confirms. The
        // looper is idled so the delete starts, and callers wait for its toast.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
