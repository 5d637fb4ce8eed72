/*
 * Checks what a venue page shows and loads: the first tab's details and latest reviews, paging in
 * the review and check-in tabs, empty and failed lists, the offers tab with its countdowns and
 * coupon request, and the picture viewer with its upload. Pages are opened through VenueSupport
 * with venues read from the test server, and rows are read by asking a list's adapter for the view
 * at a position. The review and check-in lists are expected to show ten rows and a loading row
 * first. The pages helper scrolls to the loading row and fires the idle scroll state so the list
 * fetches the rest. Some tests add members, reviews, check-ins or a picture to the server, so the
 * class restarts it before and after.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.VenueSupport.row;
import static com.pelmezo.ktv.activity.VenueSupport.text;
import static com.pelmezo.ktv.activity.VenueSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.util.AsyncImageLoader;
import com.pelmezo.ktv.util.Constant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class VenueTest {

    @BeforeClass
    public static void server() {
        VenueSupport.restartServer();
    }

    @AfterClass
    public static void seed() {
        // Restarted after the class, so the members and the upload added here do not reach later
        // test classes.
        VenueSupport.restartServer();
    }

    @Test
    public void pageShowsTheVenueItsLatestReviewsAndStartsMapAndPhone() throws Exception {
        final KTV ktv = VenueSupport.ktv("1");
        final InformationActivity page = VenueSupport.open(ktv).get();
        final ListView latest = (ListView) page.findViewById(R.id.newcomment_list);
        final ImageView picture = (ImageView) page.findViewById(R.id.imgUrl_img);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // Both loads finish after setup, so the wait covers both. The review list must
                // reach five rows, and the picture must be the very Drawable held in the image
                // loader's cache, compared by identity.
                return latest.getAdapter().getCount() == 5 && picture.getDrawable() == loaded(ktv);
            }
        });
        assertEquals("欢唱时光KTV(三里屯店)", text(page, R.id.title));
        assertEquals(4, ((RatingBar) page.findViewById(R.id.ktv_level_rb)).getRating(), 0);
        // The music score is shown with a trailing space, while the environment score is shown
        // exactly as the KTV field holds it.
        assertEquals(ktv.song + " ", text(page, R.id.scoreMusic_tv));
        assertEquals(ktv.environment, text(page, R.id.scoreSetting_tv));
        assertEquals("有", text(page, R.id.scoreSelf_tv));
        // The price is cast to int before it is shown, so any fraction is dropped: 100.9 would
        // show as ￥100.
        assertEquals("￥" + (int) ktv.price, text(page, R.id.sav_tv));
        assertEquals("8.5折", text(page, R.id.info_rebate));
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_coupon).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.bar_rb).getVisibility());
        assertEquals("地址：北京市朝阳区三里屯路19号", text(page, R.id.address_tv));
        assertEquals("电话：010-64161234", text(page, R.id.call_tv));
        assertEquals("环境不错，音响效果很好", text(row(latest, 1), R.id.commentDescription_tv));
        assertEquals("zhangsan", text(row(latest, 1), R.id.usrName_tv));
        assertEquals("来自 网站", text(row(latest, 3), R.id.commentFrom_tv));

        page.findViewById(R.id.address_lay).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query puts latitude before longitude. The dial URI drops the hyphen from the
        // number shown above, so 010-64161234 becomes 01064161234.
        assertEquals("http://maps.google.com/maps?q=39.9365,116.4477", map.getDataString());
        page.findViewById(R.id.phone_lay).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01064161234", dial.getDataString());
    }

    @Test
    public void reviewAndCheckInTabsListTheirPagesAndLoadMoreAtTheEnd() throws Exception {
        // Twelve new members review and check in at venue 2. Together with its one seeded review,
        // the review list reaches 13 rows and the check-in list 12, both more than a first page of
        // ten.
        VenueSupport.crowd("2", 12);
        InformationActivity page = VenueSupport.open(VenueSupport.ktv("2")).get();
        page.findViewById(R.id.tab2).performClick();
        assertEquals("点评：金曲量贩KTV(国贸店)", text(page, R.id.title));
        ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        pages(reviews, 13);
        // Row 12 is the last review and must hold the seeded one, so the crowd's reviews come
        // ahead of it.
        assertEquals("包房很新", text(row(reviews, 12), R.id.commentDescription_tv));
        page.findViewById(R.id.tab4).performClick();
        assertEquals("签到：金曲量贩KTV(国贸店)", text(page, R.id.title));
        ListView checkIns = (ListView) page.findViewById(R.id.sign_list);
        pages(checkIns, 12);
        // The last check-in row must belong to one of the crowd members, whose names start with
        // fan2x.
        assertTrue(text(row(checkIns, 11), R.id.sign_name).startsWith("fan2x"));
    }

    @Test
    public void aFurtherReviewPageThatFailsToLoadRepeatsNoRows() throws Exception {
        // Venue 5 gets its own crowd, so this test does not depend on the data the paging test
        // adds to venue 2.
        VenueSupport.crowd("5", 12);
        InformationActivity page = VenueSupport.open(VenueSupport.ktv("5")).get();
        page.findViewById(R.id.tab2).performClick();
        ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        VenueSupport.failNextPage(reviews);
        // After the failed fetch the adapter must still hold the ten first rows and one extra row,
        // with no page added twice.
        assertEquals(11, reviews.getAdapter().getCount());
    }

    /** The first page: 10 rows and a loading row. Scrolled to that row, the list loads the rest. */
    private static void pages(final ListView list, final int total) throws Exception {
        // Rows 0 to 9 are the first page, and row 10 is the extra row whose text must be the
        // loading message.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 11;
            }
        });
        assertEquals("正在加载…", texts(row(list, 10)));
        list.setSelection(10);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getLastVisiblePosition() == 10;
            }
        });
        // The list's own scroll listener is called with the idle state while row 10 is the last
        // visible one, which must start the fetch of the next page. The total is the expected row
        // count after that fetch.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == total;
            }
        });
    }

    @Test
    public void emptyListsAndOffersShowTheirNoDataViews() throws Exception {
        // Venue 14 has no reviews, check-ins or offers. Each list's first row must become the
        // no-data row, and the offers container's first child must carry the no-offers text.
        InformationActivity page = VenueSupport.open(VenueSupport.ktv("14")).get();
        for (int tab : new int[] { R.id.tab2, R.id.tab4 }) {
            page.findViewById(tab).performClick();
            final ListView list = (ListView) page.findViewById(tab == R.id.tab2 ? R.id.comment_list : R.id.sign_list);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    return texts(row(list, 0)).equals("暂无数据");
                }
            });
        }
        page.findViewById(R.id.tab3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该店暂无优惠活动", texts(((ViewGroup) page.findViewById(R.id.coment)).getChildAt(0)));
    }

    @Test
    public void failedLoadsShowTheErrorRowWhoseRetryLoadsAgain() throws Exception {
        KTV ktv = VenueSupport.ktv("1");
        // The venue is read before the server stops, so only the page's own loads fail.
        AppTestSupport.stopServer();
        InformationActivity page = VenueSupport.open(ktv).get();
        page.findViewById(R.id.tab4).performClick();
        final ListView checkIns = (ListView) page.findViewById(R.id.sign_list);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return texts(row(checkIns, 0)).equals("网络连接失败重试");
            }
        });
        page.findViewById(R.id.tab2).performClick();
        final ListView reviews = (ListView) page.findViewById(R.id.comment_list);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // The reviews are checked through the list's laid-out children. The retry view of
                // the single child is clicked after the server is back.
                return reviews.getChildCount() == 1;
            }
        });
        assertEquals("网络连接失败重试", texts(reviews.getChildAt(0)));

        AppTestSupport.startServer();
        reviews.getChildAt(0).findViewById(R.id.retry).performClick();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // A single retry on the review list must reload both lists: the reviews to three
                // adapter rows and the check-ins to two.
                return reviews.getAdapter().getCount() == 3 && checkIns.getAdapter().getCount() == 2;
            }
        });
        assertEquals("环境不错，音响效果很好", text(row(reviews, 0), R.id.commentDescription_tv));
        assertEquals("来唱歌啦", text(row(checkIns, 0), R.id.sign_level));
    }

    @Test
    public void offersTabShowsCouponAndGroupBuyAndSendsTheCodeToAnElevenDigitNumber() throws Exception {
        // Counts the Timer threads alive before the page opens, so the end can require the page's
        // countdowns to leave exactly that many.
        final int timers = timers();
        ActivityController<InformationActivity> controller = VenueSupport.open(VenueSupport.ktv("1"));
        final InformationActivity page = controller.get();
        page.findViewById(R.id.tab3).performClick();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // Waits until the offers views exist and show, both countdown texts are filled,
                // and the coupon picture is no longer the ic_coupon resource.
                return page.findViewById(R.id.group) != null && page.findViewById(R.id.group).isShown()
                        && page.findViewById(R.id.coupon).isShown()
                        && text(page, R.id.groupTime).length() > 0 && text(page, R.id.timer_v).length() > 0
                        && VenueSupport.image(page.findViewById(R.id.couponPic)) != R.drawable.ic_coupon;
            }
        });
        assertEquals("优惠：欢唱时光KTV(三里屯店)", text(page, R.id.title));
        assertEquals("美团：中包3小时欢唱套餐含果盘一份", text(page, R.id.groupdetail));
        assertEquals("￥98.00", text(page, R.id.groupPrice));
        // The group-buy countdown is expected to read 19 days 23 hours and the coupon's 59 days.
        // The smaller units change with the clock, so they are matched by pattern.
        assertTrue(text(page, R.id.groupTime).matches("19天23小时\\d+分钟\\d+秒"));
        assertEquals("88元欢唱券", text(page, R.id.couponname));
        assertEquals("88", text(page, R.id.num_v));
        assertTrue(text(page, R.id.start_end_time).matches("此优惠券有效期:\\d{4}-\\d\\d-\\d\\d至\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(text(page, R.id.timer_v).matches("59天\\d+小时\\d+分钟\\d+秒"));
        page.findViewById(R.id.groupLook).performClick();
        assertEquals("http://tuan.example/deal?id=1&city=beijing", shadowOf(page).getNextStartedActivity().getDataString());

        page.findViewById(R.id.getcoupon).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.coupon_phone)).setText("1380013800");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        EditText phone = (EditText) again.findViewById(R.id.coupon_phone);
        assertEquals("请输入正确的手机号码", phone.getHint().toString());
        phone.setText("13800138000");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitForToast("请求成功，请注意查收");
        assertFalse(page.findViewById(R.id.getcoupon).isEnabled());

        // the countdowns of a tab opened again, and all of them once the page is left, stop
        page.findViewById(R.id.tab1).performClick();
        page.findViewById(R.id.tab3).performClick();
        // Destroying the page must end its countdown threads, including those of the offers tab
        // opened a second time.
        controller.pause().stop().destroy();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return timers() == timers;
            }
        });
    }

    /** The running countdown threads (java.util.Timer). */
    private static int timers() {
        // Counts every live thread with java.util.Timer's default name prefix, so Timers from
        // elsewhere count too. That is why the test compares against the count taken at the start.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().startsWith("Timer-") && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aTapOnThePictureOpensItWhereAMemberSendsANewOne() throws Exception {
        VenueSupport.login(true);
        final KTV ktv = VenueSupport.ktv("3");
        // cached first: the page loads its picture in onCreate and again in onResume, and two loads at once may
        // leave the cache and the page with different copies
        AsyncImageLoader.getAsyncImageLoader().loadDrawable(Constant.IMG_PREFIX + ktv.imageUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
            }
        });
        // Waits until the cache holds the venue's picture; the page opened next must then show
        // that same cached Drawable.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return loaded(ktv) != null;
            }
        });
        InformationActivity page = VenueSupport.open(ktv).get();
        final ImageView picture = (ImageView) page.findViewById(R.id.imgUrl_img);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return picture.getDrawable() == loaded(ktv);
            }
        });
        picture.performClick();
        Intent show = shadowOf(page).getNextStartedActivity();
        assertEquals(ShowKTVImageActivity.class.getName(), show.getComponent().getClassName());
        ShowKTVImageActivity image = Robolectric.buildActivity(ShowKTVImageActivity.class, show).setup().get();
        // The viewer must show the very Drawable from the cache, compared by identity.
        assertSame(loaded(ktv), ((ImageView) image.findViewById(R.id.gallery)).getDrawable());

        image.findViewById(R.id.btnUploadImage).performClick();
        // Item 1 of the upload dialog must start an image content pick, and item 0 a camera
        // capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(image).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        image.findViewById(R.id.btnUploadImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(image).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 64 by 48 bitmap is returned as the capture result. The viewer must then start
        // UploadKtvImageActivity, whose submit button must report success.
        shadowOf(image).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        Intent send = shadowOf(image).getNextStartedActivity();
        UploadKtvImageActivity upload = Robolectric.buildActivity(UploadKtvImageActivity.class, send).setup().get();
        upload.findViewById(R.id.submitKtvImage_layout).performClick();
        VenueSupport.waitForDialog("上传成功！");
        // Reading venue 3 from the server again must show an image path under /upload/.
        assertTrue(VenueSupport.ktv("3").imageUrl.startsWith("/upload/"));
    }

    /**
     * Looks up the cache entry for the venue's full image URL. A missing entry and a soft
     * reference the collector has cleared both give null.
     */
    private static Drawable loaded(KTV ktv) {
        java.lang.ref.SoftReference<Drawable> image = AsyncImageLoader.getAsyncImageLoader().getImageCache()
                .get(Constant.IMG_PREFIX + ktv.imageUrl);
        return image == null ? null : image.get();
    }
}
