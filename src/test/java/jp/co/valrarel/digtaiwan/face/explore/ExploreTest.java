/*
 * Drives the Explore screen and its Filter screen under Robolectric at a fixed 360×640 dp xxhdpi
 * size, which fixes how many list rows fit on screen and so the names the assertions expect. open
 * or openExplore must run first: they set manager, explore and map, which every other helper
 * reads. Screen state is read back as strings through rows, pins, title and distance. Lists and
 * pins fill in asynchronously, so these strings are compared through assertSoon, which polls
 * before it fails. networkBack restarts the server after each test, since some tests stop it.
 */
package jp.co.valrarel.digtaiwan.face.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapTouch;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.Manager;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.service.DigService;
import jp.co.valrarel.digtaiwan.sqlite.model.Guide;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;
import jp.co.valrarel.digtaiwan.view.pickerview.WheelView;

/** Explore and Filter, reached as a user does: Manager → Home → the Explore tab or a category card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ExploreTest {

    /**
     * Expected rows() text for the first area: six rows in the list, of which the first three fit
     * on screen.
     */
    private static final String TAIPEI = "6: Shilin Night Market, Longshan Temple, National Palace Museum";
    /**
     * Expected pins() text for the same area, with %d filled by the number of chain store pins.
     */
    private static final String TAIPEI_PINS = "[Shilin Night Market, Longshan Temple, National Palace Museum] + %d chain stores";

    /**
     * The application context, used for the connectivity service, the main database and the shared
     * preferences the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open or openExplore; manager is the screen that starts Explore, and map is the
     * GoogleMap of Explore's map fragment.
     */
    private Manager manager;
    private ExploreActivity explore;
    private GoogleMap map;

    @After
    public void networkBack() throws Exception {
        AppHost.startServer();
    }

    /** Starts the app to Home, taps the view with the given id there, and opens Explore as Manager does. */
    private void open(int homeView, Location fix) throws Exception {
        AppHost.Started started = AppHost.startToHome();
        manager = started.manager;
        View view = started.home.findViewById(homeView);
        // A category card list binds its items after Home opens, so wait for the first card and
        // tap its button instead of the list.
        if (view instanceof RecyclerView) {
            RecyclerView cards = (RecyclerView) view;
            AppHost.waitFor("the explore cards", 10000, () -> cards.getChildCount() > 0);
            view = cards.getChildAt(0).findViewById(R.id.home_explore_item_button);
        }
        view.performClick();
        // Home's result goes back to Manager, which then starts Explore; openExplore picks up that
        // Intent.
        AppHost.returnResult(manager, started.homeIntent, started.home);
        openExplore(fix);
    }

    /** Opens the Explore screen Manager starts; the device knows the given location, if any. */
    private void openExplore(Location fix) throws Exception {
        Intent intent = AppHost.nextStarted(manager, 10000);
        assertEquals(ExploreActivity.class.getName(), intent.getComponent().getClassName());
        // Explore is built here instead of through AppHost.open so the location can be set on the
        // created but not yet set-up activity; setup() then runs its lifecycle with that fix in
        // place.
        ActivityController<ExploreActivity> controller = Robolectric.buildActivity(ExploreActivity.class, intent);
        if (null != fix) {
            // Explore asks the location service of its own (language) context.
            LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        explore = controller.setup().get();
        map = MapTouch.map((MapFragment) explore.getFragmentManager().findFragmentById(R.id.map));
    }

    /**
     * A GPS fix with only latitude and longitude set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The row count, then the names of the rows on screen. */
    private String rows(int list) {
        RecyclerView view = explore.findViewById(list);
        // The count is the adapter's and covers every row, while names come only from attached
        // children. So "6: A, B, C" means six rows with three laid out, and an empty list gives
        // "0:" with nothing after the colon.
        StringBuilder text = new StringBuilder(view.getAdapter().getItemCount() + ":");
        for (int i = 0; i < view.getChildCount(); i++) {
            text.append(i == 0 ? " " : ", ").append(name(view.getChildAt(i)));
        }
        return text.toString();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.guide_brief_item_title)).getText().toString();
    }

    /** Waits until the value is the expected one, then checks it. */
    private static void assertSoon(String expected, Supplier<String> actual) {
        // waitFor gives up after 10000 with an AssertionError. That error is replaced by
        // assertEquals on a fresh reading, so a failure reports the expected and actual text.
        try {
            AppHost.waitFor(expected, 10000, () -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    private void assertRows(int list, String expected) {
        assertSoon(expected, () -> rows(list));
    }

    /** Waits until the first area's spots are on the list and on the map. */
    private void assertTaipei() {
        assertRows(R.id.explore_list, TAIPEI);
        // No chain pins appear at the starting camera.
        assertSoon(String.format(TAIPEI_PINS, 0), this::pins);
    }

    private String title() {
        return ((TextView) explore.findViewById(R.id.navigation_title)).getText().toString();
    }

    private String distance(int row) {
        RecyclerView list = explore.findViewById(R.id.explore_list);
        // row indexes attached children, not adapter positions, so after a scroll it counts from
        // the first row on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.guide_brief_item_distance)).getText().toString();
    }

    /** Names of the visible spot pins, and the number of chain store pins. */
    private String pins() {
        List<String> names = new ArrayList<>();
        int chains = 0;
        // A marker with no tag counts as a chain store whether it is visible or not. A spot marker
        // carries its Guide and is listed only while visible, giving text like "[A, B] + 0 chain
        // stores" from the list's toString.
        for (Marker marker : MapTouch.markers(map)) {
            if (null == marker.getTag()) {
                chains++;
            } else if (marker.isVisible()) {
                names.add(((Guide) marker.getTag()).getName());
            }
        }
        return names + " + " + chains + " chain stores";
    }

    private Marker pin(String name) {
        for (Marker marker : MapTouch.markers(map)) {
            // Returns the first spot marker with that name, visible or not; a missing name fails
            // the test.
            if (null != marker.getTag() && name.equals(((Guide) marker.getTag()).getName())) {
                return marker;
            }
        }
        throw new AssertionError("no pin for " + name);
    }

    private View child(int list, String text, int textView) {
        RecyclerView view = explore.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            // Only attached rows are searched, so a row scrolled off screen is not found; the
            // AssertionError also makes child usable as a presence check.
            if (text.equals(((TextView) view.getChildAt(i).findViewById(textView)).getText().toString())) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text);
    }

    private void chip(int list, String name) {
        // The tap goes to the chip's layout view, not to its text.
        child(list, name, R.id.category_text).findViewById(R.id.category_layout).performClick();
    }

    /** Opens the title picker, turns the wheel to the entry and taps Done. */
    private void pick(int entry) {
        // Tapping the title opens the wheel picker; in these tests entry 0 gave Nearby, 1 All
        // areas and 2 Taipei.
        explore.findViewById(R.id.navigation_title).performClick();
        ((WheelView) explore.findViewById(R.id.picker_wheel_view)).setCurrentItem(entry);
        explore.findViewById(R.id.picker_done_button).performClick();
    }

    @Test
    public void spotsOfTheNearestAreaOnTheListAndTheMap() throws Exception {
        open(R.id.tab_explore_layout, fix(22.63, 120.30));

        assertRows(R.id.explore_list, "2: Liuhe Night Market, Lotus Pond");
        assertEquals("Kaohsiung", title());
        assertEquals("597 m", distance(0));
        // The camera target is then expected at the midpoint of the two pins' latitudes, (22.6323
        // + 22.6809) / 2 = 22.6566, within 0.001.
        assertSoon("[Liuhe Night Market, Lotus Pond] + 0 chain stores", this::pins);
        // the camera fits both pins
        assertEquals((22.6323 + 22.6809) / 2, map.getCameraPosition().target.latitude, 0.001);
    }

    @Test
    public void withoutLocationPermissionTheFirstAreaIsShownAfterDg202() throws Exception {
        // The app is started directly instead of through startToHome, so the location permission
        // request can be answered with a denial.
        AppHost.startServer();
        AppHost.startService();
        manager = AppHost.launch().get();
        AppHost.waitFor("the location request", 120000, () -> null != shadowOf(manager).getLastRequestedPermission());
        // Request code 0 with fine location denied; Manager then starts Home.
        manager.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        Intent homeIntent = AppHost.nextStarted(manager, 10000);
        HomeActivity home = AppHost.open(homeIntent, HomeActivity.class).get();
        home.findViewById(R.id.tab_explore_layout).performClick();
        AppHost.returnResult(manager, homeIntent, home);
        // Without a fix, Explore shows dialog DG202 over an empty list ("0:") and loads the first
        // area only after the dialog's left button is tapped.
        openExplore(null);

        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG202, dialog.getDialogType());
        assertEquals("0:", rows(R.id.explore_list));
        ((Button) dialog.findViewById(R.id.dialog_button_left)).performClick();
        assertRows(R.id.explore_list, TAIPEI);
        assertEquals("Taipei", title());
        assertEquals("7.38 km", distance(0));
    }

    @Test
    public void aLocationOutsideTaiwanIsIgnored() throws Exception {
        // Manila: the nearest area by the degree sum would be Kaohsiung.
        open(R.id.tab_explore_layout, fix(14.6, 121.0));

        // The fix is dropped, and Explore falls back to the first area as it does with no
        // location.
        assertRows(R.id.explore_list, TAIPEI);
        assertEquals("Taipei", title());
    }

    @Test
    public void pickerChoosesAllAreasNearbyOrAnArea() throws Exception {
        // At Longshan Temple the nearest area by the degree sum is New Taipei.
        open(R.id.tab_explore_layout, fix(25.0372, 121.4999));
        assertRows(R.id.explore_list, "2: Jiufen Old Street, Tamsui Old Street");
        assertEquals("New Taipei", title());

        // All areas lists every spot: 12 rows.
        pick(1);
        assertRows(R.id.explore_list, "12: Shilin Night Market, Longshan Temple, National Palace Museum");
        assertEquals("All areas", title());

        // Nearby: spots within 0.1 degree of the device, distances from the device.
        pick(0);
        assertRows(R.id.explore_list, "5: Shilin Night Market, Longshan Temple, Raohe Street Night Market");
        assertEquals("Nearby", title());
        // Row 1 on screen is Longshan Temple, where the fix stands, hence 0 m.
        assertEquals("0 m", distance(1));

        // Entry 2 picks the single area Taipei, bringing back its six spots.
        pick(2);
        assertRows(R.id.explore_list, TAIPEI);
        assertEquals("Taipei", title());
    }

    @Test
    public void homeCategoryCardOpensExploreOnItAndChipsFilter() throws Exception {
        // home_explore is the card list, so open taps its first card, and Explore starts on that
        // card's category with its subcategory chips shown.
        open(R.id.home_explore, null);
        View subcategories = explore.findViewById(R.id.explore_sub_categories);

        assertRows(R.id.explore_list, "3: Shilin Night Market, Raohe Street Night Market, Yongkang Beef Noodles");
        assertEquals(View.VISIBLE, subcategories.getVisibility());

        // A subcategory chip narrows the three spots to two.
        chip(R.id.explore_sub_categories, "Night markets");
        assertRows(R.id.explore_list, "2: Shilin Night Market, Raohe Street Night Market");

        // A main category chip replaces both the list and the subcategory chips; child fails
        // unless Temples is among the new chips.
        chip(R.id.explore_categories, "Sightseeing");
        assertRows(R.id.explore_list, "2: Longshan Temple, National Palace Museum");
        child(R.id.explore_sub_categories, "Temples", R.id.category_text);

        // All lists the whole area again and hides the subcategory row.
        chip(R.id.explore_categories, "All");
        assertRows(R.id.explore_list, TAIPEI);
        assertEquals(View.GONE, subcategories.getVisibility());
    }

    @Test
    public void withoutSubcategoriesAMainCategoryShowsItsSpots() throws Exception {
        AppHost.Started started = AppHost.startToHome();
        manager = started.manager;
        // a main database that holds no explore subcategories
        DigService.getDBInfo().get("main").getDB(context).getWritableDatabase()
                .execSQL("DELETE FROM app6_category WHERE parent_id <> 0 AND type = 1");
        // The rows are deleted before Explore opens, so it reads the changed database from the
        // start.
        started.home.findViewById(R.id.tab_explore_layout).performClick();
        AppHost.returnResult(manager, started.homeIntent, started.home);
        openExplore(null);
        assertTaipei();

        // Sightseeing still filters to its two spots, and with no subcategories the chip row stays
        // hidden.
        chip(R.id.explore_categories, "Sightseeing");
        assertRows(R.id.explore_list, "2: Longshan Temple, National Palace Museum");
        assertEquals(View.GONE, explore.findViewById(R.id.explore_sub_categories).getVisibility());
    }

    @Test
    public void searchThisAreaAfterTheMapIsDragged() throws Exception {
        open(R.id.tab_explore_layout, null);
        assertTaipei();
        View searchArea = explore.findViewById(R.id.explore_search_area);
        assertEquals(View.GONE, searchArea.getVisibility());

        LatLng tamsui = new LatLng(25.1697, 121.4406);
        // After the camera is dragged to Tamsui, AppHost.pass(300) lets the app react before the
        // search area button is checked.
        MapTouch.drag(map, explore.findViewById(R.id.map), tamsui);
        AppHost.pass(300);
        assertEquals(View.VISIBLE, searchArea.getVisibility());

        // Searching this area lists only Tamsui Old Street, sets the title to Explore and hides
        // the button again.
        searchArea.performClick();
        assertRows(R.id.explore_list, "1: Tamsui Old Street");
        assertEquals("Explore", title());
        assertEquals(View.GONE, searchArea.getVisibility());
        // the camera stays where the user left it
        assertEquals(tamsui.latitude, map.getCameraPosition().target.latitude, 0.001);
    }

    @Test
    public void keywordSearchFindsSpotsOrNothingAndOpensOne() throws Exception {
        open(R.id.tab_explore_layout, null);
        // The left navigation area opens the keyword search panel.
        explore.findViewById(R.id.navigation_left_area).performClick();
        EditText text = explore.findViewById(R.id.search_text);
        assertEquals(View.VISIBLE, explore.findViewById(R.id.search_layout).getVisibility());

        // Each text change runs a new search; "zzz" matches nothing, and the list reads "0:".
        text.setText("night");
        assertRows(R.id.explore_search_list,
                "5: Shilin Night Market, Longshan Temple, Raohe Street Night Market, Fengjia Night Market, Liuhe Night Market");
        text.setText("zzz");
        assertRows(R.id.explore_search_list, "0:");

        text.setText("Lotus");
        assertRows(R.id.explore_search_list, "1: Lotus Pond");
        // Tapping a result starts the spot screen with that spot's id, 112 for Lotus Pond.
        child(R.id.explore_search_list, "Lotus Pond", R.id.guide_brief_item_title).performClick();
        Intent guide = AppHost.nextStarted(explore, 5000);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(112, guide.getIntExtra("com.cctips.digtaiwan.extra.ID", -1));
    }

    /**
     * Opens Filter from the right navigation area. The started Intent goes into intent[0] so the
     * caller can later hand Filter's result back to Explore with it.
     */
    private FilterActivity filter(Intent[] intent) {
        explore.findViewById(R.id.navigation_right_area).performClick();
        intent[0] = AppHost.nextStarted(explore, 5000);
        return AppHost.open(intent[0], FilterActivity.class).get();
    }

    @Test
    public void filterSavesSortAndChainsAndExploreAppliesThemOnReturn() throws Exception {
        open(R.id.tab_explore_layout, null);
        assertTaipei();
        TextView hint = explore.findViewById(R.id.explore_list_hint);
        assertEquals("Sorted by Popularity", hint.getText().toString());
        Intent[] intent = new Intent[1];

        // closed without confirming: nothing changes
        FilterActivity filter = filter(intent);
        filter.findViewById(R.id.filter_sort_by_distance).performClick();
        // The left area closes Filter unconfirmed, so after the result returns the stored sort
        // stays 1, the value that goes with the Popularity hint.
        filter.findViewById(R.id.navigation_left_area).performClick();
        AppHost.returnResult(explore, intent[0], filter);
        assertEquals(1, Utilities.getIntFromSharedPreferences(context, "APP_SETTINGS", "explore_filter"));

        filter = filter(intent);
        RecyclerView chains = filter.findViewById(R.id.filter_show_on_map_list);
        // Two chain switches are listed, and the second is Cafes.
        assertEquals(2, chains.getChildCount());
        View cafes = chains.getChildAt(1);
        assertEquals("Cafes", ((TextView) cafes.findViewById(R.id.filter_item_text)).getText().toString());
        filter.findViewById(R.id.filter_sort_by_distance).performClick();
        cafes.findViewById(R.id.filter_item_switch).performClick();
        // With distance sort chosen and Cafes switched off, the right area confirms, and Explore
        // applies both once the result is returned.
        filter.findViewById(R.id.navigation_right_area).performClick();
        AppHost.returnResult(explore, intent[0], filter);

        // Confirming stores 2 for the distance sort and false under filter70 for the Cafes switch.
        assertEquals(2, Utilities.getIntFromSharedPreferences(context, "APP_SETTINGS", "explore_filter"));
        assertFalse(Utilities.getBooleanFromSharedPreferences(context, "APP_FILTER", "filter70"));
        assertEquals("Sorted by Distance", hint.getText().toString());
        assertRows(R.id.explore_list, "6: Taipei 101 Mall, Raohe Street Night Market, Yongkang Beef Noodles");
        assertEquals("143 m", distance(0));
        assertSoon("[Taipei 101 Mall, Raohe Street Night Market, Yongkang Beef Noodles] + 0 chain stores", this::pins);
        // only the convenience stores come on the map
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0478, 121.517), 17));
        // At this point and zoom 17 the next test sees 12 chain pins with both chains on; with
        // Cafes off, 8 remain.
        assertSoon("[Taipei 101 Mall, Raohe Street Night Market, Yongkang Beef Noodles] + 8 chain stores", this::pins);
    }

    @Test
    public void chainStoresArePinnedOnlyWhenZoomedInPast16AndAHalf() throws Exception {
        open(R.id.tab_explore_layout, null);
        assertTaipei();
        LatLng station = new LatLng(25.0478, 121.517);

        // The Maps stand-in has no pinch; the camera is zoomed as a pinch would leave it.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(station, 17));
        // Zoom 17 is past the threshold and shows all 12 chain pins; 16.4 is below it and hides
        // them all, while the spot pins stay.
        assertSoon(String.format(TAIPEI_PINS, 12), this::pins);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(station, 16.4f));
        assertSoon(String.format(TAIPEI_PINS, 0), this::pins);
    }

    @Test
    public void pinShowsItsSpotAndTheSheetResizesAndARowOpensTheSpot() throws Exception {
        open(R.id.tab_explore_layout, null);
        assertTaipei();
        View sheet = explore.findViewById(R.id.explore_list_layout);
        View bar = explore.findViewById(R.id.explore_list_pull_bar);
        View showList = explore.findViewById(R.id.explore_show_list);
        // Both sizes are read before any drag: expanded is the sheet's full height, and single
        // (pull bar plus one row) is the height expected when a pin shows one spot.
        int expanded = sheet.getHeight();
        RecyclerView list = explore.findViewById(R.id.explore_list);
        int single = bar.getHeight() + list.getChildAt(0).getHeight();
        // the rows' pictures come, and half a second later the rows are drawn again
        ImageView picture = list.getChildAt(0).findViewById(R.id.guide_brief_item_image);
        // Waits until the first row's picture is no longer the no-photo placeholder, then idles
        // the main looper for a second so later heights do not change under the assertions.
        AppHost.waitFor("the pictures", 5000, () -> R.drawable.icon_no_photo != shadowOf(picture.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // drag the pull bar down: the sheet collapses to the bar
        MapTouch.touch(bar, MotionEvent.ACTION_DOWN, 0, 100);
        MapTouch.touch(bar, MotionEvent.ACTION_MOVE, 0, 800);
        MapTouch.touch(bar, MotionEvent.ACTION_UP, 0, 800);
        AppHost.waitFor("the collapsed sheet", 5000, () -> sheet.getHeight() == bar.getHeight());
        assertEquals(View.VISIBLE, showList.getVisibility());

        // a pin opens one row: its spot
        MapTouch.tap(map, explore.findViewById(R.id.map), pin("Longshan Temple").getPosition());
        // The adapter still counts 6 rows, but only Longshan Temple is on screen, and the sheet is
        // one row high.
        assertSoon(single + " px, 6: Longshan Temple", () -> sheet.getHeight() + " px, " + rows(R.id.explore_list));

        showList.performClick();
        // The show-list button restores the height recorded before the drag.
        AppHost.waitFor("the expanded sheet", 5000, () -> sheet.getHeight() == expanded);
        child(R.id.explore_list, "Longshan Temple", R.id.guide_brief_item_title).performClick();
        Intent guide = AppHost.nextStarted(explore, 5000);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(102, guide.getIntExtra("com.cctips.digtaiwan.extra.ID", -1));
    }

    @Test
    public void withoutNetworkTheListFillsTheScreenAndScrollingKeepsItsRows() throws Exception {
        AppHost.Started started = AppHost.startToHome();
        manager = started.manager;
        // Both the server and the reported network go down before the tab is tapped, so Explore
        // starts offline.
        AppHost.stopServer();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        started.home.findViewById(R.id.tab_explore_layout).performClick();
        AppHost.returnResult(manager, started.homeIntent, started.home);
        openExplore(null);

        assertRows(R.id.explore_list, "6: Shilin Night Market, Longshan Temple, National Palace Museum, Raohe Street Night Market, Taipei 101 Mall");
        // Offline, the map is hidden but keeps its layout height, the no-network notice shows, and
        // the pull bar is hidden.
        assertEquals(View.INVISIBLE, explore.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, explore.findViewById(R.id.explore_no_network).getVisibility());
        assertEquals(View.INVISIBLE, explore.findViewById(R.id.explore_list_pull_bar).getVisibility());
        // the list takes the place of the map, not 70 % of it
        assertTrue(explore.findViewById(R.id.explore_list_layout).getHeight() > explore.findViewById(R.id.map).getHeight() * 3 / 4);

        RecyclerView list = explore.findViewById(R.id.explore_list);
        // Scrolling 300 px moves Shilin Night Market off screen and brings Yongkang Beef Noodles
        // on, while the count stays 6.
        list.smoothScrollBy(0, 300);
        AppHost.waitFor("the scroll to stop", 5000, () -> RecyclerView.SCROLL_STATE_IDLE == list.getScrollState());
        assertEquals("6: Longshan Temple, National Palace Museum, Raohe Street Night Market, Taipei 101 Mall, Yongkang Beef Noodles",
                rows(R.id.explore_list));
    }
}
