/*
 * Exercises the actions on a venue page against the test server: favouriting, reviewing, checking
 * in and reporting wrong details. Each test sets the login state in the "user_param_info"
 * preferences through VenueSupport.login and opens InformationActivity with a venue read from the
 * server. It then follows each click into the started activity by building that activity from the
 * recorded intent. The server is restarted before and after the class because these tests write
 * into it. Tests that need a failing network stop the server and start it again in a finally
 * block, so later tests find it running.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.VenueSupport.image;
import static com.pelmezo.ktv.activity.VenueSupport.row;
import static com.pelmezo.ktv.activity.VenueSupport.text;
import static com.pelmezo.ktv.activity.VenueSupport.waitForDialog;
import static com.pelmezo.ktv.activity.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.pelmezo.ktv.model.KTV;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class VenueActionsTest {

    @BeforeClass
    public static void server() {
        // Restarted from its seed, so the favourites, reviews and check-ins checked below start
        // from known data.
        VenueSupport.restartServer();
    }

    @AfterClass
    public static void seed() {
        // Restarted after the class too, so the rows written here do not reach the next test
        // class.
        VenueSupport.restartServer();
    }

    @Test
    public void starShowsAndTogglesTheFavouriteAndSendsAGuestToLogIn() throws Exception {
        VenueSupport.login(true);
        // Venue 2 must start outside zhangsan's favourites, since the first click below is
        // expected to add it.
        KTV ktv = VenueSupport.ktv("2");
        ImageView star = (ImageView) VenueSupport.open(ktv).get().findViewById(R.id.r);
        star.performClick();
        waitForDialog("收藏成功");
        assertEquals(R.drawable.discuss_star_on, image(star));

        // A freshly opened page gets the favourite state from the server after setup, so the test
        // waits for the on image before clicking to remove it.
        final ImageView again = (ImageView) VenueSupport.open(ktv).get().findViewById(R.id.r);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return image(again) == R.drawable.discuss_star_on;
            }
        });
        again.performClick();
        waitForDialog("已成功取消收藏");
        assertEquals(R.drawable.discuss_star_off, image(again));

        // Logged out, the same click must ask the user to log in instead of changing the
        // favourite, and the positive button must start UserSetActivity.
        VenueSupport.login(false);
        InformationActivity guest = VenueSupport.open(ktv).get();
        guest.findViewById(R.id.r).performClick();
        waitForDialog("您还没有登录，是否要登录？");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserSetActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingAFavouriteWithTheNetworkDownSaysItFailed() throws Exception {
        VenueSupport.login(true);
        // Venue 1 must already be a favourite of user 1 in the seed, since the on image is awaited
        // without any click.
        final ImageView star = (ImageView) VenueSupport.open(VenueSupport.ktv("1")).get().findViewById(R.id.r);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return image(star) == R.drawable.discuss_star_on;
            }
        });
        // The server is stopped only after the state is known, so only the removal request fails.
        // The finally block starts it again even if the toast never appears.
        AppTestSupport.stopServer();
        try {
            star.performClick();
            waitForToast("删除失败，请检查网络后重试");
        } finally {
            AppTestSupport.startServer();
        }
    }

    @Test
    public void aReviewAfterLoggingInFromThePagesPromptIsPostedAndShownButOnlyOnceADay() throws Exception {
        VenueSupport.login(false);
        // The controller is kept so the page can be paused while the login screens run and resumed
        // afterwards.
        ActivityController<InformationActivity> controller = VenueSupport.open(VenueSupport.ktv("2"));
        InformationActivity page = controller.get();
        page.findViewById(R.id.tab2).performClick();
        page.findViewById(R.id.Comment_tv).performClick();
        waitForDialog("您还没有登录，是否要登录？");
        AppTestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        controller.pause();
        // The screen started by the dialog's button is built from its recorded intent. After its
        // login button is clicked, the test submits lisi's credentials through AccountTest.submit
        // and waits for the success toast.
        Robolectric.buildActivity(UserSetActivity.class, shadowOf(page).getNextStartedActivity()).setup().get()
                .findViewById(R.id.loginButton).performClick();
        AccountTest.submit(R.id.username, "lisi", R.id.password, "654321");
        waitForToast("登录成功");
        // After the resume the page must see the new login, so the next click on the comment view
        // opens Discuss instead of the login prompt.
        controller.resume();
        page.findViewById(R.id.Comment_tv).performClick();
        Intent write = shadowOf(page).getNextStartedActivity();
        Discuss discuss = Robolectric.buildActivity(Discuss.class, write).setup().get();
        assertEquals("点评：金曲量贩KTV(国贸店)", text(discuss, R.id.name));
        // With four of the five ratings set, the form must refuse with the incomplete-review
        // toast. The next fill adds the service rating but puts angle brackets in the text, which
        // must be refused as special symbols.
        fill(discuss, new int[] { R.id.total_rb, R.id.music_rb, R.id.environment_rb, R.id.sound_rb }, "音响很好");
        waitForToast("您的评论信息不完整");
        fill(discuss, new int[] { R.id.service_rb }, "音响<很好>");
        waitForToast("请不要输入特殊符号");
        // With the server down, a complete review must fail with the timeout toast and leave the
        // form open, so the same form can be sent again once the server is back.
        AppTestSupport.stopServer();
        try {
            fill(discuss, new int[0], "音响很好");
            waitForToast("连接超时，请检查网络");
        } finally {
            AppTestSupport.startServer();
        }
        assertFalse(discuss.isFinishing());
        fill(discuss, new int[0], "音响很好");
        waitForToast("评论已提交");
        assertTrue(discuss.isFinishing());

        // The page is paused and resumed before the list is awaited. Lisi's new review must then
        // come first of two rows.
        controller.pause().resume();
        final ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return reviews.getAdapter().getCount() == 2;
            }
        });
        assertEquals("音响很好", text(row(reviews, 0), R.id.commentDescription_tv));
        assertEquals("lisi", text(row(reviews, 0), R.id.usrName_tv));
        page.findViewById(R.id.tab1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The first tab must then show a spend of ￥100, the amount the review entered. idleFor
        // advances the main looper's clock by 100 ms first.
        assertEquals("￥100", text(page, R.id.sav_tv));

        // A second form built from the same intent must be refused for the same shop on the same
        // day, even with all five ratings set.
        Discuss second = Robolectric.buildActivity(Discuss.class, write).setup().get();
        fill(second, new int[] { R.id.total_rb, R.id.music_rb, R.id.environment_rb, R.id.sound_rb, R.id.service_rb }, "又来了");
        waitForToast("每天只能对一个店铺点评一次");
    }

    /** Sets these ratings to four stars, the spend to 100 and the text, and submits. */
    private static void fill(Discuss discuss, int[] ratings, String text) {
        // Only the given bars are set. Bars set by an earlier fill on the same form keep their
        // value, and the calls with empty arrays rely on that to send all five ratings.
        for (int id : ratings) {
            ((RatingBar) discuss.findViewById(id)).setRating(4);
        }
        ((EditText) discuss.findViewById(R.id.money_et)).setText("100");
        ((EditText) discuss.findViewById(R.id.comment_et)).setText(text);
        // Each call submits once, so each toast awaited after a fill comes from that single click.
        discuss.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void checkInNearTheVenueIsSentOnceInSixHoursAndFarAwayOffersToReportItsPlace() throws Exception {
        VenueSupport.login(true);
        // Permissions are granted and both providers enabled before the page opens, so the page
        // can receive the simulated fix below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<InformationActivity> controller = VenueSupport.open(VenueSupport.ktv("7"));
        InformationActivity page = controller.get();
        // The simulated fix is passed on: the check-in intent must carry latitude 39.9675.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.9675);
        here.setLongitude(116.4045);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.tab4).performClick();
        // The check-in button is clicked on tab4, and the intent it starts is reused below for
        // three SignActivity instances.
        page.findViewById(R.id.sign_btn).performClick();
        Intent checkIn = shadowOf(page).getNextStartedActivity();
        assertEquals(39.9675, checkIn.getDoubleExtra("latitude", 0), 0);

        SignActivity sign = Robolectric.buildActivity(SignActivity.class, checkIn).setup().get();
        assertEquals("签到：东直门好声音KTV", text(sign, R.id.title));
        ((EditText) sign.findViewById(R.id.signCommont_et)).setText("今晚 开唱");
        // Zhangsan's check-in must succeed and close the form. After a pause and resume it must be
        // the first of two rows in the page's check-in list, with its comment text.
        sign.findViewById(R.id.signCommont_btn).performClick();
        waitForToast("签到成功");
        assertTrue(sign.isFinishing());
        controller.pause().resume();
        final ListView checkIns = (ListView) page.findViewById(R.id.sign_list);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return checkIns.getAdapter().getCount() == 2;
            }
        });
        assertEquals("zhangsan", text(row(checkIns, 0), R.id.sign_name));
        assertEquals("今晚 开唱", text(row(checkIns, 0), R.id.sign_level));

        // A second check-in from the same intent falls within the six-hour window and must be
        // refused.
        Robolectric.buildActivity(SignActivity.class, checkIn).setup().get().findViewById(R.id.signCommont_btn).performClick();
        waitForToast("每隔6个小时才能签到一次");

        // Only the latitude changes, to 39.9, which is 0.0675 degrees or roughly 7.5 km at about
        // 111 km per degree. That is past the 1000 m limit the dialog names, and the dialog's
        // positive button then sends a report about the shop.
        Robolectric.buildActivity(SignActivity.class, new Intent(checkIn).putExtra("latitude", 39.9)).setup().get()
                .findViewById(R.id.signCommont_btn).performClick();
        AlertDialog far = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您到此商户的距离超过1000米了，不能签到哦！", shadowOf(far).getMessage().toString());
        far.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("店铺错误信息已提交");
    }

    @Test
    public void wrongInfoReportIsSentAndAnEmptyOneRefused() throws Exception {
        VenueSupport.login(true);
        final InformationActivity page = VenueSupport.open(VenueSupport.ktv("5")).get();
        // The report button is polled for by id until it is among the page's views.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return page.findViewById(R.id.report_error_btn) != null;
            }
        });
        page.findViewById(R.id.report_error_btn).performClick();
        FeedbackWrongInfoActivity report = Robolectric.buildActivity(FeedbackWrongInfoActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // An empty submission must be refused. After a successful one the content field must be
        // cleared.
        report.findViewById(R.id.btn_submit).performClick();
        waitForToast("请输入错误信息");
        EditText content = (EditText) report.findViewById(R.id.content);
        content.setText("电话 已经打不通了");
        report.findViewById(R.id.btn_submit).performClick();
        waitForToast("店铺错误信息已提交");
        assertEquals("", content.getText().toString());
    }
}
