/*
 * Robolectric tests cover choosing a city, locating the device and the main search screen, run
 * against the server AppTestSupport starts for the class. CityGeocoder stands in for the platform
 * geocoder, so a location fix resolves to whatever city name its static field holds; that field is
 * reset to Beijing before each test. The static helpers here choose a city, open screens, wait for
 * alerts, read row texts and build location fixes, and ResultTest reuses them. Tests feed fixes
 * through the LocationManager shadow and read the started intents, the toasts, and what a city
 * choice stored in the city_param_info preferences.
 */
package com.pelmezo.ktv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmezo.ktv.util.BusDistrictDao;
import com.pelmezo.ktv.util.CityDao;
import com.pelmezo.ktv.util.DataBaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here uses CityGeocoder in place of Geocoder.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = SearchTest.CityGeocoder.class)
public class SearchTest {

    /** The platform geocoder names the city that {@link #city} holds, or finds no address for null. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The address is built before the null check but added only when a city is set, so a
            // null city gives an empty list. Latitude, longitude and maxResults are ignored.
            List<Address> list = new ArrayList<Address>();
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            if (city != null) {
                list.add(address);
            }
            return list;
        }
    }

    @BeforeClass
    public static void server() {
        AppTestSupport.startServer();
    }

    @Before
    public void cities() throws Exception {
        new DataBaseHelper(RuntimeEnvironment.getApplication()).createDataBase();
        // A test that changes the geocoder's city would otherwise carry it into later tests.
        CityGeocoder.city = "北京";
    }

    /**
     * Holds what a city choice stores: city_code, which the tests show holding the city name, and
     * city_id. It also holds is_today_first_use, which governs the daily notice.
     */
    static SharedPreferences cityPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("city_param_info", Context.MODE_PRIVATE);
    }

    /** Chooses the city on SwitchCityActivity, as WelActivity's first start leads a user to. */
    static void chooseCity(String name) throws Exception {
        final SwitchCityActivity city = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
        city.clickCity(name);
        // Choosing may first download the city's districts, so the helper waits for the screen to
        // finish instead of checking at once.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return city.isFinishing();
            }
        });
        // started consumes the recorded intent, so that intent can be read only once.
        assertEquals(SearchActivity.class.getName(), started(city));
    }

    /** Opens the main screen and closes the daily notice if it comes. */
    static SearchActivity openSearch(boolean notice) throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Pass false when the notice was already shown today, because it does not come again that
        // day.
        if (notice) {
            latestAlert("推送通知").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling runs the work the dismissal posts to the main looper before the caller goes
            // on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return search;
    }

    static AlertDialog latestAlert(final String title) throws Exception {
        // Done when the newest dialog is a showing AlertDialog with the given title.
        // String.valueOf lets a null title compare unequal instead of throwing.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String row(ListView list, int position) {
        // Inflates a fresh view for the position and reads its itemConrent text, so no layout pass
        // is needed.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemConrent)).getText().toString();
    }

    static void touch(View view) {
        // A down event then an up event at (0,0) with zero times make a full tap for views that
        // react to touch events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String started(android.app.Activity activity) {
        // Each call consumes one recorded intent; it returns null when no activity was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens ResultActivity as the intent says and waits for its first answer. */
    static ResultActivity results(Intent intent) throws Exception {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        final ListView list = (ListView) result.findViewById(R.id.ktvList);
        final View footer = shadowOf(list).getFooterViews().get(0);
        // Done when any venue row exists beyond the footer, or when the footer's loading view is
        // no longer visible, which covers an empty result.
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() > 1 || footer.findViewById(R.id.load_item).getVisibility() != View.VISIBLE;
            }
        });
        return result;
    }

    static String ktv(ListView list, int position, int id) {
        // Like row, but reads any text view id inside a venue row.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void choosingACityDownloadsItsDistrictsAndOpensSearchOrSaysTheDownloadFailed() throws Exception {
        final SwitchCityActivity city = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
        ListView list = (ListView) city.findViewById(R.id.citylist);
        // The bundled city list holds five cities.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("深圳", row(list, 4));

        ((EditText) city.findViewById(R.id.cityname)).setText("shang");
        list = (ListView) city.findViewById(R.id.citylist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("上海", row(list, 1));

        // With the server stopped, choosing Shanghai toasts a network failure, starts nothing and
        // stores no city data. The finally block restarts the server even if the wait fails.
        AppTestSupport.stopServer();
        try {
            list.performItemClick(null, 1, 1);
            AppTestSupport.waitFor(new AppTestSupport.Condition() {
                public boolean holds() {
                    return "网络有故障".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            AppTestSupport.startServer();
        }
        assertNull(shadowOf(city).getNextStartedActivity());
        assertFalse(new CityDao(city).isExistCityData("上海"));

        // Retrying with the server up downloads Shanghai's districts, stores id 2, and keeps the
        // leading spaces of the district names.
        list.performItemClick(null, 1, 1);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return city.isFinishing();
            }
        });
        assertEquals(SearchActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new CityDao(city).isExistCityData("上海"));
        assertEquals("上海", cityPrefs().getString("city_code", null));
        assertEquals("2", cityPrefs().getString("city_id", null));
        // Reads the district at index 2 of the map for city id 2.
        assertEquals("    浦东新区", new BusDistrictDao(city).getBusDistrictsMap("2").get(2).get("districtname"));
    }

    @Test
    public void locatingNamesTheCityWhoseTapChoosesItAndWithLocationOffSaysSo() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final SwitchCityActivity city = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
        final TextView gpsCity = (TextView) city.findViewById(R.id.gpscity);
        final View error = city.findViewById(R.id.errorlocation);

        // With both providers off, locating shows the error view, keeps the locate button and
        // hides the city label.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        city.findViewById(R.id.btn_location).performClick();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, city.findViewById(R.id.btn_location).getVisibility());
        assertEquals(View.GONE, gpsCity.getVisibility());

        // With GPS back on, the screen registers for network-provider updates and shows a progress
        // text. The test waits for that request before sending a fix, because a fix sent earlier
        // would reach no listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        city.findViewById(R.id.btn_location).performClick();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return !shadowOf((LocationManager) city.getSystemService(Context.LOCATION_SERVICE))
                        .getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
            }
        });
        assertEquals("正在定位...", ((TextView) city.findViewById(R.id.progress)).getText().toString());
        // For this fix the geocoder shadow names Beijing.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.967, 116.404));
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return gpsCity.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("北京", gpsCity.getText().toString());

        // Tapping the located city chooses it as a list tap would: the screen finishes, opens
        // SearchActivity and stores Beijing's id 1.
        gpsCity.performClick();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return city.isFinishing();
            }
        });
        assertEquals(SearchActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", cityPrefs().getString("city_id", null));
    }

    static void waitForRequest(final LocationManager lm, final String provider) throws Exception {
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                // Done once the shadow records at least one request for the provider.
                return !shadowOf(lm).getLocationRequests(provider).isEmpty();
            }
        });
    }

    @Test
    public void leavingWhileLocatingStopsItAndAFixWithNoAddressAsksForGpsOnce() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<SwitchCityActivity> left = Robolectric.buildActivity(SwitchCityActivity.class).setup();
        left.get().findViewById(R.id.btn_location).performClick();
        waitForRequest(lm, LocationManager.NETWORK_PROVIDER);
        // Pressing back while a request is pending finishes the screen, and destroying it must
        // drop the network request.
        left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // A null geocoder city makes the fix resolve to no address. The screen then opens the
        // security settings, toasts a request to enable GPS, and stops listening.
        CityGeocoder.city = null;
        SwitchCityActivity city = Robolectric.buildActivity(SwitchCityActivity.class).setup().get();
        city.findViewById(R.id.btn_location).performClick();
        waitForRequest(lm, LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.967, 116.404));
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, AppTestSupport.started(city).getAction());
        assertEquals("请开启GPS！", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void mainScreenListsTheDistrictsAndOpensTheSearchesAndBackTwiceLeaves() throws Exception {
        chooseCity("北京");
        SearchActivity search = openSearch(true);
        // The search tab is pressed when the screen opens.
        assertTrue(search.findViewById(R.id.search).isPressed());
        ListView list = (ListView) search.findViewById(R.id.searchList);
        // Beijing has four entries, and the district names keep their leading spaces.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("    朝阳区", row(list, 1));
        assertEquals("    东城区", row(list, 3));

        // The clicked position picks the district: position 1 carries id 101.
        list.performItemClick(null, 1, 0);
        Intent street = shadowOf(search).getNextStartedActivity();
        assertEquals(StreetActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("101", street.getStringExtra("busdistrictid"));

        EditText keyword = (EditText) search.findViewById(R.id.keyword);
        // A special-character keyword is refused and cleared, and the search icon stays disabled
        // until 2.5 s of main-looper time have passed.
        keyword.setText("a@b");
        search.findViewById(R.id.searchicon).performClick();
        assertEquals("特殊字符不在搜索范围内", ShadowToast.getTextOfLatestToast());
        assertNull(started(search));
        assertEquals("", keyword.getText().toString());
        assertFalse(search.findViewById(R.id.searchicon).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        assertTrue(search.findViewById(R.id.searchicon).isEnabled());

        // Name search sends searchType 3 and a title prefixed with 搜索>>, and finds five matching
        // venues plus the footer.
        keyword.setText("KTV");
        search.findViewById(R.id.searchicon).performClick();
        Intent byName = shadowOf(search).getNextStartedActivity();
        assertEquals(3, byName.getIntExtra("searchType", -1));
        assertEquals("搜索>>KTV", byName.getStringExtra("titleContent"));
        ListView found = (ListView) results(byName).findViewById(R.id.ktvList);
        assertEquals(5 + 1, found.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(ktv(found, i, R.id.ktvName).contains("KTV"));
        }

        // allSearch lists the whole city: searchType 2 and seven venues plus the footer.
        search.findViewById(R.id.allSearch).performClick();
        Intent city = shadowOf(search).getNextStartedActivity();
        assertEquals(2, city.getIntExtra("searchType", -1));
        assertEquals("北京", city.getStringExtra("titleContent"));
        assertEquals(7 + 1, ((ListView) results(city).findViewById(R.id.ktvList)).getAdapter().getCount());

        // Type dialog item 2 changes the button background and sends ktvType 1. No venue has that
        // type, so the list holds only its footer and the no-more view shows.
        search.findViewById(R.id.ktvType).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(R.drawable.yezonghui, shadowOf(search.findViewById(R.id.ktvType).getBackground()).getCreatedFromResId());
        search.findViewById(R.id.searchicon).performClick();
        Intent nightClubs = shadowOf(search).getNextStartedActivity();
        assertEquals(1, nightClubs.getIntExtra("ktvType", -2));
        ResultActivity none = results(nightClubs);
        assertEquals(1, ((ListView) none.findViewById(R.id.ktvList)).getAdapter().getCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_more_item).getVisibility());

        // newSearch opens RankResultActivity with sorttype "9", the same target as the daily
        // notice's positive button.
        search.findViewById(R.id.newSearch).performClick();
        Intent newest = shadowOf(search).getNextStartedActivity();
        assertEquals(RankResultActivity.class.getName(), newest.getComponent().getClassName());
        assertEquals("9", newest.getStringExtra("sorttype"));

        // Touching the current tab starts nothing; touching the ranking tab opens RankActivity,
        // and the search tab stays pressed.
        touch(search.findViewById(R.id.search));
        assertNull(started(search));
        touch(search.findViewById(R.id.ranking));
        assertEquals(RankActivity.class.getName(), started(search));
        assertTrue(search.findViewById(R.id.search).isPressed());

        // The first back press only shows a toast.
        search.onBackPressed();
        assertEquals("再次点击返回键退出", ShadowToast.getTextOfLatestToast());
        // After catchExit, the second back press is expected to surface as a SecurityException
        // reading exit 0. allowExit in the finally block undoes catchExit even if the assertion
        // fails.
        AppTestSupport.catchExit();
        try {
            search.onBackPressed();
            throw new AssertionError("the second back key did not leave");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            AppTestSupport.allowExit();
        }
    }

    @Test
    public void nearbyOpensTheListInTheCurrentCityAndOffersToSwitchToAnother() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        chooseCity("北京");
        SearchActivity search = openSearch(true);
        // Nearby search shows a dialog while locating. The GPS fix closes it and opens the nearby
        // list with searchType 0, nearest venue first.
        search.findViewById(R.id.nearSearch).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9670, 116.4040));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent near = shadowOf(search).getNextStartedActivity();
        assertEquals(0, near.getIntExtra("searchType", -1));
        ListView list = (ListView) results(near).findViewById(R.id.ktvList);
        assertEquals("东直门好声音KTV", ktv(list, 0, R.id.ktvName));
        // The first row reads 0 metres, and the next row a positive whole number of metres.
        assertEquals("0米", ktv(list, 0, R.id.tv_ktv_item_distance));
        assertTrue(ktv(list, 1, R.id.tv_ktv_item_distance).matches("[1-9]\\d*米"));

        // The main screen reopens with the geocoder naming Shanghai, and no notice comes because
        // it was already shown today.
        CityGeocoder.city = "上海";
        search = openSearch(false);
        search.findViewById(R.id.nearSearch).performClick();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2323, 121.4737));
        // A fix in another city asks whether to switch. Accepting asks again, under the same
        // title, whether to download that city's districts; accepting that reloads the list and
        // stores Shanghai.
        latestAlert("切换城市").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = latestAlert("切换城市");
        assertEquals("需要下载该城市的商圈数据，是否下载？", shadowOf(download).getMessage().toString());
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView districts = (ListView) search.findViewById(R.id.searchList);
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return "    黄浦区".equals(row(districts, 1));
            }
        });
        assertEquals("2", cityPrefs().getString("city_id", null));
        assertEquals("上海", cityPrefs().getString("city_code", null));
    }

    @Test
    public void leavingTheMainScreenWhileLocatingStopsIt() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No city is chosen here, yet nearby search still registers a GPS request. Destroying the
        // screen must remove both GPS and network requests.
        ActivityController<SearchActivity> main = Robolectric.buildActivity(SearchActivity.class).setup();
        main.get().findViewById(R.id.nearSearch).performClick();
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void dailyNoticeOfYesterdaysStoresAndCouponsComesOnceADay() throws Exception {
        chooseCity("北京");
        // Opening the main screen starts SoktvService and, on the day's first use, shows the
        // notice with yesterday's store and coupon counts; the store count also appears beside the
        // list entry.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(SoktvService.class.getName(), shadowOf(search.getApplication()).getNextStartedService().getComponent().getClassName());
        AlertDialog notice = latestAlert("推送通知");
        assertEquals("昨日新增店铺  2\n昨日新增优惠券  1", shadowOf(notice).getMessage().toString());
        assertEquals(" (昨日新增 2)", ((TextView) search.findViewById(R.id.new_ktv_count)).getText().toString());
        // The neutral button opens CouponResultActivity with type "1".
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent coupons = shadowOf(search).getNextStartedActivity();
        assertEquals(CouponResultActivity.class.getName(), coupons.getComponent().getClassName());
        assertEquals("1", coupons.getStringExtra("type"));

        // A second open on the same day fills the count but shows no notice. Waiting for the count
        // first keeps the dialog check from running too early.
        final SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AppTestSupport.waitFor(new AppTestSupport.Condition() {
            public boolean holds() {
                return ((TextView) again.findViewById(R.id.new_ktv_count)).getText().length() > 0;
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Removing is_today_first_use makes the next open count as the day's first use, so the
        // notice returns, and its positive button opens the ranking list with sorttype "9".
        cityPrefs().edit().remove("is_today_first_use").commit();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        latestAlert("推送通知").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stores = shadowOf(search).getNextStartedActivity();
        assertEquals(RankResultActivity.class.getName(), stores.getComponent().getClassName());
        assertEquals("9", stores.getStringExtra("sorttype"));
    }
}
