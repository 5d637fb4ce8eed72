/*
 * Exercises CouponInfoActivity, the venue page opened with a KtvAndCoupon extra, against the
 * web-service replacement. VenueSupport restarts the server before and after the class. The page
 * shows the venue and coupon in its header, and its tabs hold review and check-in lists, a
 * favourite star, a coupon-code request and a map row. Tests build the extra with ktvAndCoupon
 * from VenueSupport.ktv and use AppTestSupport.waitFor for lists and images that fill in later.
 * For failure paths they stop the server and restart it in a finally block.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.VenueSupport.image;
import static com.pelmezo.ktv.activity.VenueSupport.row;
import static com.pelmezo.ktv.activity.VenueSupport.text;
import static com.pelmezo.ktv.activity.VenueSupport.texts;
import static com.pelmezo.ktv.activity.VenueSupport.waitForDialog;
import static com.pelmezo.ktv.activity.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.model.KtvAndCoupon;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class CouponInfoTest {

    @BeforeClass
    public static void server() {
        VenueSupport.restartServer();
    }

    /**
     * Runs again after the class so that later test classes do not start from the state these
     * tests changed.
     */
    @AfterClass
    public static void seed() {
        VenueSupport.restartServer();
    }

    @Test
    public void olderCouponPageShowsVenueAndCouponAndItsListsFavouriteAndCodeWork() throws Exception {
        // A logged-in user is needed for the favourite star and the coupon-code request below.
        VenueSupport.login(true);
        // Location permissions are granted before setup. The map-row check at the end counts the
        // location listeners the page registers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<CouponInfoActivity> controller = Robolectric.buildActivity(CouponInfoActivity.class,
                new Intent().putExtra("ktv", ktvAndCoupon(VenueSupport.ktv("1")))).setup();
        final CouponInfoActivity page = controller.get();
        assertEquals("优惠：欢唱时光KTV(三里屯店)", text(page, R.id.title));
        assertEquals("88元欢唱券", text(page, R.id.couponTitle_tv));
        assertEquals("周一至周四下午场消费满200元立减88元", text(page, R.id.couponDes_tv));
        // The coupon dates are matched by format only, so the check holds whatever dates the
        // server holds.
        assertTrue(text(page, R.id.couponDate_tv).matches("\\d{4}-\\d\\d-\\d\\d 至 \\d{4}-\\d\\d-\\d\\d"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_btn).getVisibility());
        // The star turns on only after the favourite status arrives, which happens after setup,
        // hence the wait.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return image(page.findViewById(R.id.r)) == R.drawable.discuss_star_on;
            }
        });

        // Each tab is opened before its list is looked up. Both lists are then polled together,
        // expecting 3 reviews and 2 check-ins for venue 1.
        page.findViewById(R.id.tab2).performClick();
        final ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        page.findViewById(R.id.tab4).performClick();
        final ListView checkIns = (ListView) page.findViewById(R.id.sign_list);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return reviews.getAdapter().getCount() == 3 && checkIns.getAdapter().getCount() == 2;
            }
        });
        assertEquals("环境不错，音响效果很好", text(row(reviews, 0), R.id.commentDescription_tv));
        assertEquals("来唱歌啦", text(row(checkIns, 0), R.id.sign_level));
        // After crowd("1", 1) and a pause and resume, each list must gain one row, reviews going
        // from 3 to 4 and check-ins from 2 to 3, so resuming must reload both lists.
        VenueSupport.crowd("1", 1);
        controller.pause().resume();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return reviews.getAdapter().getCount() == 4 && checkIns.getAdapter().getCount() == 3;
            }
        });

        // The star was on, so pressing it removes the favourite, and a dialog reports that.
        page.findViewById(R.id.r).performClick();
        waitForDialog("已成功取消收藏");

        page.findViewById(R.id.tab3).performClick();
        page.findViewById(R.id.coupon_btn).performClick();
        // The code request asks for a phone number in a dialog. The reply comes back as a toast.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.coupon_phone)).setText("13900139000");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("请求成功，请注意查收");

        // the map row's location updates end with the page
        LocationManager locations = (LocationManager) page.getSystemService(Context.LOCATION_SERVICE);
        // The listener count is taken before the map row is clicked. Clicking must add listeners,
        // and destroying the page must bring the count back to this baseline.
        int listeners = shadowOf(locations).getRequestLocationUpdateListeners().size();
        page.findViewById(R.id.tab1).performClick();
        row((ListView) page.findViewById(R.id.newcomment_list), 0).findViewById(R.id.map_layout1).performClick();
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().size() > listeners);
        controller.pause().stop().destroy();
        assertEquals(listeners, shadowOf(locations).getRequestLocationUpdateListeners().size());
    }

    @Test
    public void listsThatFailToLoadShowTheirRetryRow() throws Exception {
        KtvAndCoupon ktv = ktvAndCoupon(VenueSupport.ktv("1"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the server stopped, both list requests fail, and each list's first row must become
        // the retry row.
        AppTestSupport.stopServer();
        try {
            CouponInfoActivity page = Robolectric.buildActivity(CouponInfoActivity.class, new Intent().putExtra("ktv", ktv)).setup().get();
            page.findViewById(R.id.tab2).performClick();
            final ListView reviews = (ListView) page.findViewById(R.id.comment_list);
            page.findViewById(R.id.tab4).performClick();
            final ListView checkIns = (ListView) page.findViewById(R.id.sign_list);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    return texts(row(reviews, 0)).equals("网络连接失败重试") && texts(row(checkIns, 0)).equals("网络连接失败重试");
                }
            });
        } finally {
            // Restarted in finally so that a failed wait does not leave later tests without a
            // server.
            AppTestSupport.startServer();
        }
    }

    @Test
    public void aFurtherReviewPageThatFailsToLoadRepeatsNoRows() throws Exception {
        // Venue 2 gets 12 more entries before the page opens. After failNextPage, the review
        // adapter must count exactly 11, so a failed further page may not add copies of rows
        // already shown.
        VenueSupport.crowd("2", 12);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CouponInfoActivity page = Robolectric.buildActivity(CouponInfoActivity.class,
                new Intent().putExtra("ktv", ktvAndCoupon(VenueSupport.ktv("2")))).setup().get();
        page.findViewById(R.id.tab2).performClick();
        ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        VenueSupport.failNextPage(reviews);
        assertEquals(11, reviews.getAdapter().getCount());
    }

    /** The page's extra, from the venue and its coupon as the service describes them. */
    private static KtvAndCoupon ktvAndCoupon(KTV ktv) {
        // Copies the venue's fields together with its coupon id, title, description and dates into
        // the extra type the page reads. Only these fields are set.
        KtvAndCoupon k = new KtvAndCoupon();
        k.id = ktv.id;
        k.name = ktv.name;
        k.address = ktv.address;
        k.phoneNum = ktv.phoneNum;
        k.imageUrl = ktv.imageUrl;
        k.song = ktv.song;
        k.environment = ktv.environment;
        k.sound = ktv.sound;
        k.service = ktv.service;
        k.selfService = ktv.selfService;
        k.price = ktv.price;
        k.latitude = ktv.latitude;
        k.longtitude = ktv.longtitude;
        k.couponID = ktv.couponID;
        k.couponTitle = ktv.couponTitle;
        k.couponDes = ktv.couponDes;
        k.couponStartTime = ktv.couponStartTime;
        k.couponEndTime = ktv.couponEndTime;
        return k;
    }
}
