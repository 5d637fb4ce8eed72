/*
 * Exercises the rankings list, the venue and coupon result lists and the group-buy screen against
 * AppTestSupport's server, with city id 1 set before each test. Rows are clicked by building their
 * view through the adapter, and the started intent is then read from the activity's shadow.
 * Anything loaded off the main thread is waited for with AppTestSupport.waitFor. Row counts always
 * add the list's footer views, and each list is also checked for a recycled row view keeping the
 * picture of the position it was rebound to.
 */
package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.model.Coupon;
import com.pelmezo.ktv.model.GroupBuy;
import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.util.AsyncImageLoader;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Rankings, the coupon rankings and the group-buy screen, in 北京 (city 1). */
@RunWith(AppTestRunner.class)
public class ListsTest {

    @BeforeClass
    public static void server() {
        // Started once for the class; tests that stop the server restart it before returning, so
        // later tests still get data.
        AppTestSupport.startServer();
    }

    @Before
    public void beijing() {
        // commit() writes synchronously, so each activity built afterwards already reads city 1
        // when it creates.
        RuntimeEnvironment.getApplication().getSharedPreferences("city_param_info", Context.MODE_PRIVATE).edit()
                .putString("city_id", "1").putString("city_code", "beijing").commit();
    }

    @Test
    public void rankingsOpenTheCitysVenuesInOrderAndCouponRankingsOpenCouponLists() throws Exception {
        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        ListView list = (ListView) rank.findViewById(R.id.rankList);
        // The ten ranking entries are counted straight after setup with no wait, so they exist
        // without any network reply.
        assertEquals(10, list.getAdapter().getCount());
        // Positions 8 and 9 lead to coupon lists with type extras "2" and "1"; position 1 leads to
        // a venue ranking with sorttype "4" and storetype "1".
        Intent hot = click(rank, list, 8);
        assertEquals(CouponResultActivity.class.getName(), hot.getComponent().getClassName());
        assertEquals("2", hot.getStringExtra("type"));
        assertEquals("1", click(rank, list, 9).getStringExtra("type"));
        Intent night = click(rank, list, 1);
        assertEquals(RankResultActivity.class.getName(), night.getComponent().getClassName());
        assertEquals("4", night.getStringExtra("sorttype"));
        assertEquals("1", night.getStringExtra("storetype"));

        // The intent produced by the click is reused, so the result screen gets exactly the extras
        // the rankings screen sent.
        final RankResultActivity result = Robolectric.buildActivity(RankResultActivity.class, night).setup().get();
        final ListView venues = (ListView) result.findViewById(R.id.ktvList);
        waitForRows(venues, 2);
        assertEquals("最佳夜总会", ((TextView) result.findViewById(R.id.title)).getText().toString());
        assertEquals("星光夜总会", text(venues, 0, R.id.ktvName));
        assertEquals("金色年华夜总会", text(venues, 1, R.id.ktvName));
        // Once the page has arrived, the loading row found inside the list is hidden.
        assertEquals(View.GONE, venues.findViewById(R.id.load_item).getVisibility());
        recycledRowKeepsItsPicture(venues, 0, 1, R.id.ktvImage);
    }

    @Test
    public void rankingThatFailsToLoadShowsRetryWhichLoadsTheFirstPage() throws Exception {
        Intent intent = new Intent().putExtra("sorttype", "4").putExtra("storetype", "1").putExtra("titleContent", "最佳夜总会");
        // Stopping the server before the screen is built makes its first page load fail.
        AppTestSupport.stopServer();
        final RankResultActivity result = Robolectric.buildActivity(RankResultActivity.class, intent).setup().get();
        final ListView venues = (ListView) result.findViewById(R.id.ktvList);
        // Polled because the failure shows up only after the off-thread request gives up.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return venues.findViewById(R.id.net_error).getVisibility() == View.VISIBLE;
            }
        });
        // The server is back before the retry tap, so the retried first page can arrive and the
        // error row goes away.
        AppTestSupport.startServer();
        venues.findViewById(R.id.retry).performClick();
        waitForRows(venues, 2);
        assertEquals("星光夜总会", text(venues, 0, R.id.ktvName));
        assertEquals(View.GONE, venues.findViewById(R.id.net_error).getVisibility());
    }

    @Test
    public void newestCouponsListVenuesWithCouponsAndARowOpensTheVenueOnItsCoupon() throws Exception {
        // Extras as a coupon-ranking row would send them, with storetype "-1".
        Intent intent = new Intent().putExtra("type", "1").putExtra("storetype", "-1").putExtra("titleContent", "最新优惠券");
        CouponResultActivity coupons = Robolectric.buildActivity(CouponResultActivity.class, intent).setup().get();
        ListView list = (ListView) coupons.findViewById(R.id.ktvList);
        waitForRows(list, 3);
        assertEquals("麦霸空间KTV(中关村店)", text(list, 0, R.id.ktvName));
        assertEquals("新店开业8折券", text(list, 0, R.id.coupon_title));
        assertEquals("新店开业期间凭券欢唱8折&果盘...", text(list, 0, R.id.coupon_des));
        // Only the shape is checked: two yyyy-MM-dd dates joined by 至.
        assertTrue(text(list, 0, R.id.coupon_date).matches("有效期: \\d{4}-\\d\\d-\\d\\d 至 \\d{4}-\\d\\d-\\d\\d"));
        assertEquals("欢唱时光KTV(三里屯店)", text(list, 1, R.id.ktvName));
        recycledRowKeepsItsPicture(list, 1, 2, R.id.ktvImage);

        // The row click starts InformationActivity only after a reply, so the intent is polled for
        // rather than read at once.
        Intent info = clickAndWait(coupons, list, 0);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("4", ((KTV) info.getSerializableExtra("ktv")).id);
        assertEquals("3", ((Coupon) info.getSerializableExtra("coupon")).voucherid);
        assertEquals("CouponResultActivity", info.getStringExtra("dataFrom"));

        // With the server down, tapping row 1 ends in the error toast and starts nothing; finally
        // restarts the server even if the toast wait fails.
        AppTestSupport.stopServer();
        try {
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            AppTestSupport.waitForToast("请求错误，请重试");
        } finally {
            AppTestSupport.startServer();
        }
        assertNull(shadowOf(coupons).getNextStartedActivity());

        // as the main screen's notice opens it: no store type
        Intent notice = new Intent().putExtra("citycode", "1").putExtra("type", "1").putExtra("titleContent", "最新优惠券");
        // The same first row appears, so a list opened without any storetype extra still loads.
        coupons = Robolectric.buildActivity(CouponResultActivity.class, notice).setup().get();
        list = (ListView) coupons.findViewById(R.id.ktvList);
        waitForRows(list, 3);
        assertEquals("麦霸空间KTV(中关村店)", text(list, 0, R.id.ktvName));
    }

    @Test
    public void groupBuysAndCouponsOfTheCityOpenTheirVenue() throws Exception {
        GroupBuyActivity screen = Robolectric.buildActivity(GroupBuyActivity.class).setup().get();
        ListView buys = (ListView) screen.findViewById(R.id.lv_groupbuy);
        waitForRows(buys, 2);
        assertEquals("欢唱时光KTV(三里屯店)", text(buys, 0, R.id.groupbuy_item_storename));
        // Prices show as two-decimal strings, e.g. 98.00 and 298.00.
        assertEquals("98.00", text(buys, 0, R.id.groupbuy_nowprice));
        assertEquals("298.00", text(buys, 0, R.id.groupbuy_oldprice));
        assertEquals("中包3小时欢唱套餐含...", text(buys, 0, R.id.groupbuy_item_descript));
        // The deal URL is read from the adapter's item, since the row view does not show it.
        assertEquals("http://tuan.example/deal?id=1&city=beijing", ((GroupBuy) buys.getAdapter().getItem(0)).getTuanUrl());
        assertEquals("星光夜总会", text(buys, 1, R.id.groupbuy_item_storename));
        recycledRowKeepsItsPicture(buys, 0, 1, R.id.ic_groupbuy_img);
        // After two rows, position 2 is the footer; tap honours isEnabled, so nothing starts.
        tap(buys, 2);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Group-buy rows pass three extras: the venue, its coupon and the group buy itself.
        Intent info = clickAndWait(screen, buys, 0);
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("GroupBuyActivity", info.getStringExtra("dataFrom"));
        assertEquals("1", ((KTV) info.getSerializableExtra("ktv")).id);
        assertEquals("1", ((Coupon) info.getSerializableExtra("coupon")).voucherid);
        assertEquals("美团", ((GroupBuy) info.getSerializableExtra("groupbuy")).getTuanFrom());

        // The tab click swaps which list is visible, and the coupons list loads its rows after the
        // switch.
        screen.findViewById(R.id.tv_tab_coupon).performClick();
        ListView coupons = (ListView) screen.findViewById(R.id.lv_coupon);
        assertEquals(View.VISIBLE, coupons.getVisibility());
        assertEquals(View.GONE, buys.getVisibility());
        waitForRows(coupons, 3);
        assertEquals("金曲量贩KTV(国贸店)", text(coupons, 1, R.id.groupbuy_item_storename));
        // In coupon rows, the view that holds the price in group-buy rows shows the coupon's
        // title.
        assertEquals("延时一小时券", text(coupons, 1, R.id.groupbuy_nowprice));
        assertTrue(text(coupons, 1, R.id.tv_couponelse).matches("优惠券还剩\\d+张"));
        assertTrue(text(coupons, 1, R.id.tv_couponendtime).matches("有效期至\\d{4}-\\d\\d-\\d\\d日"));
        assertEquals("新店开业期间凭券欢唱8折&果盘免费", text(coupons, 2, R.id.groupbuy_item_descript));
        recycledRowKeepsItsPicture(coupons, 0, 1, R.id.ic_groupbuy_img);
        // After three rows, position 3 is the coupons list's footer.
        tap(coupons, 3);
        assertNull(shadowOf(screen).getNextStartedActivity());

        info = clickAndWait(screen, coupons, 1);
        assertEquals("2", ((KTV) info.getSerializableExtra("ktv")).id);
        assertEquals("2", ((Coupon) info.getSerializableExtra("coupon")).voucherid);
        // A coupon row sends the venue and coupon but no group-buy extra.
        assertFalse(info.hasExtra("groupbuy"));
    }

    /** A tap as the list delivers it: a row that its adapter does not enable (a footer) gets no click. */
    private static void tap(ListView list, int position) {
        if (list.getAdapter().isEnabled(position)) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }

    /**
     * Reads the started intent at once, so it only suits clicks that start a screen synchronously;
     * it returns null if none was started.
     */
    private static Intent click(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The one-element array lets the anonymous condition hand the found intent back, since
     * captured locals must be final.
     */
    private static Intent clickAndWait(final Activity activity, ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // getNextStartedActivity consumes the intent, so it is stored the moment it is
                // non-null.
                return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    static String text(ListView list, int position, int id) {
        // Passes no convertView, so each call inflates and binds a fresh row for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Row a's view is reused for row b, whose picture is loaded, while a's still loads: b's picture stays. */
    static void recycledRowKeepsItsPicture(final ListView list, int a, final int b, final int imageId) throws Exception {
        // The loader's shared cache; it is locked while iterated and pruned, as the image loads
        // may add to it while the test reads it.
        final Map<String, SoftReference<Drawable>> cache = AsyncImageLoader.getAsyncImageLoader().getImageCache();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // First wait: b's picture must be loaded and shown. Every other cache entry is
                // evicted, so afterwards the cache holds exactly b's picture.
                Drawable shown = ((ImageView) list.getAdapter().getView(b, null, list).findViewById(imageId)).getDrawable();
                boolean loaded = false;
                synchronized (cache) {
                    for (Iterator<SoftReference<Drawable>> i = cache.values().iterator(); i.hasNext(); ) {
                        if (i.next().get() == shown) {
                            loaded = true;
                        } else {
                            i.remove();
                        }
                    }
                }
                return loaded;
            }
        });
        // Binds row a first, which starts a's image load, then rebinds that same view for b, whose
        // picture is cached and shown.
        View row = list.getAdapter().getView(a, null, list);
        ImageView image = (ImageView) list.getAdapter().getView(b, row, list).findViewById(imageId);
        Drawable shown = image.getDrawable();
        // A second cache entry means a's load has finished. The sleep and idle let its delivery
        // reach the main thread, where it must not replace b's picture.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return cache.size() > 1;
            }
        });
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, image.getDrawable());
    }

    /** Waits until the list holds that many rows besides its footer. */
    static void waitForRows(final ListView list, final int rows) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // getCount includes footers: 2 rows plus 1 footer means waiting until the count is
                // 3.
                return list.getAdapter().getCount() == rows + list.getFooterViewsCount();
            }
        });
    }

}
