/*
 * Robolectric tests drive StreetActivity and ResultActivity against the server that
 * AppTestSupport.startServer brings up for the class, and the city database is rebuilt before each
 * test. Each activity is built from an intent carrying the extras the app passes. The tests then
 * click rows, buttons and dialog items, and read the intents the shadow records as started. A load
 * failure is produced by stopping the server around a screen's first load; a finally block
 * restarts it so the retry path and later tests can reach it. List counts include one footer view.
 */
package com.pelmezo.ktv.activity;

import static com.pelmezo.ktv.activity.SearchTest.ktv;
import static com.pelmezo.ktv.activity.SearchTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelmezo.ktv.model.KTV;
import com.pelmezo.ktv.util.DataBaseHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ResultTest {

    /** Refuses a null listener, as Android's LocationManager does. */
    @Implements(LocationManager.class)
    public static class StrictLocationManager extends ShadowLocationManager {
        @Implementation
        protected void removeUpdates(LocationListener listener) {
            // Throwing turns any removeUpdates(null) into a failure in the test that installs this
            // shadow through @Config.
            if (listener == null) {
                throw new IllegalArgumentException("invalid null listener");
            }
            // Non-null listeners go on to the stock shadow, so their recorded requests are
            // dropped; the distance-sort test checks that.
            super.removeUpdates(listener);
        }
    }

    @BeforeClass
    public static void server() {
        // Started once for the class; any test that stops it must start it again before it ends.
        AppTestSupport.startServer();
    }

    @Before
    public void cities() throws Exception {
        // Calls createDataBase before each test so every test begins with the database
        // DataBaseHelper creates.
        new DataBaseHelper(RuntimeEnvironment.getApplication()).createDataBase();
    }

    /**
     * Builds and sets up StreetActivity for one district, with ktvType -1. The name may keep
     * leading spaces, as stored district names do.
     */
    static StreetActivity street(String id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetActivity.class)
                .putExtra("busdistrictid", id).putExtra("busdistrictname", name).putExtra("ktvType", -1);
        return Robolectric.buildActivity(StreetActivity.class, intent).setup().get();
    }

    /**
     * Done only when the list has an adapter with exactly count entries; callers pass the number
     * of rows plus one when the list carries a footer.
     */
    static void waitForRows(final ListView list, final int count) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void districtOpensItsStreetsWhoseVenuesAndKeywordSearchOpenAndAFailedLoadOffersRetry() throws Exception {
        // Choosing Beijing stores its city id, which the keyword search below sends as citycode
        // "1".
        SearchTest.chooseCity("北京");
        StreetActivity street = street("101", "    朝阳区");
        ListView list = (ListView) street.findViewById(R.id.searchList);
        waitForRows(list, 3);
        // The title drops the leading spaces that the district name arrives with.
        assertEquals("朝阳区", ((TextView) street.findViewById(R.id.title)).getText().toString());
        // Row 0 is a catch-all entry that comes before the district's streets.
        assertEquals("全部", row(list, 0));
        assertEquals("三里屯", row(list, 1));

        // Clicking position 1 starts a venue search for that street: searchType 4, with a title
        // that joins district and street with >>.
        list.performItemClick(null, 1, 1);
        Intent venues = shadowOf(street).getNextStartedActivity();
        assertEquals(4, venues.getIntExtra("searchType", -1));
        assertEquals("朝阳区>>三里屯", venues.getStringExtra("titleContent"));
        ListView found = (ListView) SearchTest.results(venues).findViewById(R.id.ktvList);
        // One venue plus the list footer.
        assertEquals(1 + 1, found.getAdapter().getCount());
        View first = found.getAdapter().getView(0, null, found);
        assertEquals("欢唱时光KTV(三里屯店)", ktv(found, 0, R.id.ktvName));
        assertEquals(4.0f, ((RatingBar) first.findViewById(R.id.ktv_level_rb)).getRating(), 0);
        assertEquals("￥115", ktv(found, 0, R.id.price));
        assertEquals("三里屯", ktv(found, 0, R.id.place));
        assertEquals("量贩式", ktv(found, 0, R.id.ktvType));

        EditText keyword = (EditText) street.findViewById(R.id.keyword);
        // A keyword with a special character is refused with a toast and starts nothing.
        keyword.setText("a@b");
        street.findViewById(R.id.searchicon).performClick();
        assertEquals("特殊字符不在搜索范围内", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(street).getNextStartedActivity());
        // A plain keyword starts a name search (searchType 3) scoped by the chosen city's id; it
        // finds five venues plus the footer.
        keyword.setText("KTV");
        street.findViewById(R.id.searchicon).performClick();
        Intent byName = shadowOf(street).getNextStartedActivity();
        assertEquals(3, byName.getIntExtra("searchType", -1));
        assertEquals("1", byName.getStringExtra("citycode"));
        assertEquals(5 + 1, ((ListView) SearchTest.results(byName).findViewById(R.id.ktvList)).getAdapter().getCount());

        // With the server stopped, opening another district must show the network-error alert. The
        // finally block restarts the server even if that wait fails, so the retry below can load.
        AppTestSupport.stopServer();
        try {
            street = street("102", "    海淀区");
            SearchTest.latestAlert("网络异常");
        } finally {
            AppTestSupport.startServer();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list = (ListView) street.findViewById(R.id.searchList);
        waitForRows(list, 3);
        assertEquals("五道口", row(list, 2));
    }

    @Test
    public void resultListRetriesAFailedLoadPagesToTheRecordSortsAndOpensAVenue() throws Exception {
        // The city-wide list (searchType 2) for city code 5 is built only after the server is
        // stopped, so its first page load fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("searchType", 2)
                .putExtra("citycode", "5").putExtra("ktvType", -1).putExtra("titleContent", "杭州");
        AppTestSupport.stopServer();
        final ResultActivity result;
        final View netError;
        try {
            result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
            // The error view sits in the list's first footer, the same footer that holds the
            // loading view.
            netError = shadowOf((ListView) result.findViewById(R.id.ktvList)).getFooterViews().get(0).findViewById(R.id.net_error);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    return netError.getVisibility() == View.VISIBLE;
                }
            });
        } finally {
            AppTestSupport.startServer();
        }
        final ListView list = (ListView) result.findViewById(R.id.ktvList);
        // Retry reloads the first page: ten venues plus the footer, with the error view hidden
        // again.
        netError.findViewById(R.id.retry).performClick();
        waitForRows(list, 10 + 1);
        assertEquals(View.GONE, netError.getVisibility());
        assertEquals("西湖欢唱KTV", ktv(list, 0, R.id.ktvName));
        // The wait ends once the row image is any drawable other than icon2, which shows the image
        // load has completed.
        final ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ktvImage);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.icon2;
            }
        });

        // The scroll listener is called by hand. The selection moves to the last entry, the main
        // looper runs so the selection applies, and an idle scroll state then asks for the next
        // page.
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Page two holds one venue, so the list has eleven rows plus the footer, and the loading
        // view is hidden.
        waitForRows(list, 11 + 1);
        assertEquals("武林夜总会", ktv(list, 10, R.id.ktvName));
        assertEquals("夜总会", ktv(list, 10, R.id.ktvType));
        View footer = shadowOf(list).getFooterViews().get(0);
        assertEquals(View.GONE, footer.findViewById(R.id.load_item).getVisibility());
        // Scrolling to the end again after the last page loads nothing: after a further second of
        // main-looper time the count is still twelve.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(11 + 1, list.getAdapter().getCount());

        // Sort item 2 toasts its name and reloads from the first page, so the list drops back to
        // ten rows, headed by a venue priced ￥70.
        result.findViewById(R.id.sort).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("按人均消费排序", ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 10 + 1 && ktv(list, 0, R.id.ktvName).equals("凤起路音乐盒KTV");
            }
        });
        assertEquals("￥70", ktv(list, 0, R.id.price));
        assertEquals("延安路麦霸KTV", ktv(list, 1, R.id.ktvName));

        // Clicking the second row passes its KTV object to InformationActivity as the serializable
        // extra "ktv".
        list.performItemClick(null, 1, 1);
        Intent info = shadowOf(result).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("延安路麦霸KTV", ((KTV) info.getSerializableExtra("ktv")).name);
    }

    @Test
    @Config(shadows = StrictLocationManager.class)
    public void sortingByDistanceOnADeviceWithOnlyGpsListsTheNearestFirst() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Removing the network provider leaves GPS as the only source.
        shadowOf(lm).removeProvider(LocationManager.NETWORK_PROVIDER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("searchType", 2)
                .putExtra("citycode", "5").putExtra("ktvType", -1).putExtra("titleContent", "杭州");
        ResultActivity result = SearchTest.results(intent);
        final ListView list = (ListView) result.findViewById(R.id.ktvList);
        assertEquals("西湖欢唱KTV", ktv(list, 0, R.id.ktvName));
        result.findViewById(R.id.sort).performClick();
        // Sort item 0 needs a location; the simulated GPS fix reorders the list so the nearest
        // venue comes first.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(lm).simulateLocation(SearchTest.fix(LocationManager.GPS_PROVIDER, 30.2710, 120.1610));
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() > 1 && ktv(list, 0, R.id.ktvName).equals("武林夜总会");
            }
        });
        // Once the fix has been used, no GPS request may remain, so the screen has stopped
        // listening.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
