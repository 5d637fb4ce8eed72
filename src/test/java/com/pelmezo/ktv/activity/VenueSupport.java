package com.pelmezo.ktv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.net.XmlWebData;
import com.pelmezo.ktv.net.XmlWebDataByPost;
import com.pelmezo.ktv.parsehandler.KTVListHandler;
import com.pelmezo.ktv.parsehandler.ParseUtil;
import com.pelmezo.ktv.parsehandler.UserSetHandler;



import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the venue tests share: the server (fresh from its seed), a venue as the lists hand it on, a login. */
class VenueSupport {

    /** The venue tests change the server's state: they start from the seed and leave the seed behind. */
    static void restartServer() {
        AppTestSupport.stopServer();
        AppTestSupport.startServer();
    }

    /** A venue as the app reads it from the service (GroupBuyActivity's GetSingleStoreForClient). */
    static KTV ktv(String id) throws Exception {
        KTVListHandler handler = new KTVListHandler();
        // Parsed with the app's own handler. Only the first venue of the reply is used.
        ParseUtil.parse(new XmlWebData().getString("GetSingleStoreForClient", "storeID=" + id), handler);
        return handler.getKtvListData().get(0);
    }

    /** n new members who each review the venue and check in there (one page of a list holds 10). */
    static void crowd(String storeId, int n) throws Exception {
        // Names are fan<storeId>x<i>, e.g. fan2x12. Phones end in i % 10, so members 1 and 11
        // share a number.
        for (int i = 1; i <= n; i++) {
            UserSetHandler user = new UserSetHandler();
            ParseUtil.parse(new XmlWebData().getString("MemberRegister",
                    "username=fan" + storeId + "x" + i + "&password=123456&phone=1380000000" + (i % 10)), user);
            // Sent by POST as JSON. The keys must stay spelled as written for the service.
            new XmlWebDataByPost().getString("PostRemarksForClient", "{\"remarkStoreID\":\"" + storeId
                    + "\",\"remarkAverageConsumption\":\"100\",\"remarkStarts\":\"4\",\"music\":\"4\",\"entironment\":\"4\","
                    + "\"acoustics\":\"4\",\"service\":\"4\",\"remarkUser\":\"" + user.getUserID() + "\",\"remarkContent\":\"第" + i + "条\"}");
            new XmlWebData().getString("SignIn", "userId=" + user.getUserID() + "&content=" + i + "&storeId=" + storeId + "&isShare=true");
        }
    }

    /** As UserSetActivity leaves it after zhangsan (user 1) logs in, or after a logout. */
    static void login(boolean in) {
        // A logout writes empty strings instead of removing the keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_param_info", Context.MODE_PRIVATE).edit()
                .putString("username", in ? "zhangsan" : "").putString("userId", in ? "1" : "")
                .putBoolean("islogin", in).commit();
    }

    /** The venue's page, opened as the result lists open it. */
    static ActivityController<InformationActivity> open(KTV ktv) {
        return Robolectric.buildActivity(InformationActivity.class, new Intent().putExtra("ktv", ktv)).setup();
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text in a view, e.g. of a list's footer row. */
    static String texts(View view) {
        // Depth first, joined with no separator, so callers compare against the whole joined text.
        String all = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }


    /** Scrolls to the end of a list whose first page (10 rows and a loading row) shows, with the network down, and waits for the reply. */
    static void failNextPage(final ListView list) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // 10 rows plus the loading row.
                return list.getAdapter().getCount() == 11;
            }
        });
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals.
        final int[] changes = new int[1];
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        // Row 10 is the loading row. Layout is asynchronous, so wait until it is actually the last
        // visible one.
        list.setSelection(10);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getLastVisiblePosition() == 10;
            }
        });
        // Stopped only after the first page has loaded, so only the next-page request fails.
        AppTestSupport.stopServer();
        try {
            // The idle scroll state is what asks for the next page, so it is fired here directly.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    // Any adapter change means the failed reply was handled. Only then is the
                    // server started again.
                    return changes[0] > 0;
                }
            });
        } finally {
            AppTestSupport.startServer();
        }
    }

    static void waitForDialog(final String message) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // isShowing skips an earlier, dismissed dialog that had the same message.
                return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    static int image(View view) {
        // The resource the drawable was made from, for comparison with R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static View row(ListView list, int position) {
        // A new row view (no convertView), not one of the list's children.
        return list.getAdapter().getView(position, null, list);
    }
}
