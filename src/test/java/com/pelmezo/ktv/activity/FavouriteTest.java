package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.net.XmlWebData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class FavouriteTest {

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @Test
    public void withoutLoginTheTabOffersTheLoginOrLeaves() throws Exception {
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，是否要登录？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(fav).getNextStartedActivity();
        assertEquals(UserSetActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("favActivity", login.getStringExtra("favLog"));

        FavouriteActivity again = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void longPressDeletesAFavouriteAndTheListShowsTheRest() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_param_info", Context.MODE_PRIVATE).edit()
                .putBoolean("islogin", true).putString("userId", "2").putString("username", "lisi").commit();
        XmlWebData web = new XmlWebData();
        web.getString("PackAwayForClient", "userid=2&storeid=9");
        FavouriteActivity fav = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        assertEquals("我的收藏", ((TextView) fav.findViewById(R.id.title2)).getText().toString());
        final ListView list = (ListView) fav.findViewById(R.id.ktvList2);
        ListsTest.waitForRows(list, 2);
        assertEquals("星空夜总会", ListsTest.text(list, 0, R.id.ktvName));
        assertEquals("星光夜总会", ListsTest.text(list, 1, R.id.ktvName));

        // removed elsewhere meanwhile: the server refuses, the row stays
        web.getString("DeleteUserCollection", "username=lisi&storeid=9");
        deleteRow(list, 0);
        AppTestSupport.waitForToast("删除失败，请检查网络后重试");
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        web.getString("PackAwayForClient", "userid=2&storeid=9");
        deleteRow(list, 0);
        AppTestSupport.waitForToast("删除成功");
        ListsTest.waitForRows(list, 1);
        assertEquals("星光夜总会", ListsTest.text(list, 0, R.id.ktvName));
        assertFalse(web.getBoolean("isCollection", "userid=2&storeid=9"));
    }

    private static void deleteRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
