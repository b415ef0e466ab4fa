/*
 * Drives the spot screen under Robolectric through the app host the other screen tests use. Each
 * test reaches Home, opens a spot from its carousel or by id, and then checks what the screen
 * shows and which intents it starts. The static helpers share one controller field, which each
 * call to open sets, so later pause and resume calls act on the spot opened last. Rows are read by
 * scrolling the content list to a position first, because a row needs a layout before its view
 * holder can be found. The @After hook starts the server again because several tests stop it.
 */
package jp.co.valrarel.digtaiwan.face.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.shop.ProductActivity;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;

/**
 * Robolectric gives each test method a fresh application, so the preferences, permissions and
 * package-manager shadows a test changes are not seen by the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Intent extra key under which the spot id travels as an int, such as 101 for the first
     * carousel picture; the product screen's intent carries its product id under the same key as a
     * String, such as P100.
     */
    static final String ID = "com.cctips.digtaiwan.extra.ID";

    /**
     * Application context used for shared preferences, the package-manager shadow, the
     * connectivity shadow and local broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void serverBack() throws Exception {
        // The offline tests call AppHost.stopServer; starting the server after every test keeps a
        // stopped server from carrying over into the next one.
        AppHost.startServer();
    }

    /** Manager → Home → the first carousel picture, which is guide 101, as a user taps it. */
    static GuideActivity fromHome() throws Exception {
        AppHost.Started started = AppHost.startToHome();
        RecyclerView carousel = started.home.findViewById(R.id.home_carousel);
        // The holder for position 0 exists only once the carousel has been laid out, since
        // findViewHolderForAdapterPosition returns null for rows without a layout, so Home must
        // already be drawn here.
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picture_image).performClick();
        // The intent Home itself built is captured and reused, so the extras the guide receives
        // are exactly the ones Home sets.
        Intent intent = AppHost.nextStarted(started.home, 5000);
        // -1 is only the fallback when the extra is missing, so a failure here tells a missing id
        // apart from a wrong one.
        assertEquals(101, intent.getIntExtra(ID, -1));
        GuideActivity guide = open(intent);
        // Row 0 of the content list is the spot, so a count above 1 means at least one product row
        // has arrived from the server; the tests that read products rely on this wait.
        AppHost.waitFor("the products", 30000, () -> content(guide).getAdapter().getItemCount() > 1);
        return guide;
    }

    /**
     * Holds the guide opened last by open(). It is static because the helpers are static, and each
     * open overwrites it, so after a nearby spot is opened it no longer points at the first guide;
     * the location test pauses and resumes through it.
     */
    private static ActivityController<GuideActivity> controller;

    /** Opens the spot the app asked for and lets it bind to the service. */
    static GuideActivity open(Intent intent) {
        controller = AppHost.open(intent, GuideActivity.class);
        GuideActivity guide = controller.get();
        AppHost.pass(300);
        return guide;
    }

    static RecyclerView content(GuideActivity guide) {
        return guide.findViewById(R.id.guide_content);
    }

    /** The row at the position of the guide's list (0 = the spot, then its products), scrolled into view. */
    static View row(GuideActivity guide, int position) {
        // Scrolling first matters because a RecyclerView only has holders for rows that have a
        // layout; without it, a product further down gives a null holder and the line below
        // throws.
        content(guide).scrollToPosition(position);
        // The pass lets the scroll turn into a layout before the holder is looked up.
        AppHost.pass(200);
        return content(guide).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        // A wrong id fails fast: the cast throws if the view is not a TextView, and the call
        // throws if the parent has no view with that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the information row inflated into the container. */
    static String info(View header, int container) {
        // Each travel-information field is a container holding an inflated row, and the value sits
        // in that row's guide_travel_info_content, so the same inner id is read under each
        // container.
        return text(header.findViewById(container), R.id.guide_travel_info_content);
    }

    /** Whether the image view shows a picture. */
    static boolean shown(View view) {
        // Only a BitmapDrawable that holds a non-null bitmap counts, so any other drawable reads
        // as not shown; this is how the tests tell a loaded picture from an empty image view.
        return ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && null != ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    static int icon(View view) {
        // Robolectric's drawable shadow records the resource id a drawable was created from, so
        // icons such as icon_like_white and icon_like_white_line are told apart by id rather than
        // by pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static GoogleMap map(Activity activity, int id) {
        // getMapAsync answers through a callback, and a lambda cannot assign a local variable, so
        // the map is caught in a one-element array; if the callback has not run by the end of the
        // pass, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        AppHost.pass(100);
        return map[0];
    }

    static boolean shows(GoogleMap map, double latitude, double longitude) {
        // Both coordinates must lie between the south-west and north-east corners of the visible
        // region, inclusive; the map test needs the spot at 25.088,121.5241 and the user at
        // 25.0478,121.517 to pass this together.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        return bounds.southwest.latitude <= latitude && latitude <= bounds.northeast.latitude
                && bounds.southwest.longitude <= longitude && longitude <= bounds.northeast.longitude;
    }

    private static void here(Activity activity, double latitude, double longitude) {
        // Seeds the shadow LocationManager's last known GPS fix, which the map tests expect the
        // screen to take as the user's position.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Installs an app that takes ACTION_VIEW for the scheme; with checkActivities on, nothing else does. */
    private void install(String pkg, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit startActivity only matches filters that include CATEGORY_DEFAULT, so without
        // it the installed app would not take the view intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Covers every header field of spot 101, its two picture, station and nearby lists, the two
     * product rows after it, and the title the navigation bar takes on scrolling.
     */
    @Test
    public void readsTheSpotWithItsPicturesStationsNearbySpotsAndProducts() throws Exception {
        GuideActivity guide = fromHome();
        View header = row(guide, 0);

        assertEquals("Shilin Night Market", text(header, R.id.guide_item_name));
        assertEquals("4.5", text(header, R.id.guide_item_rating));
        assertTrue(text(header, R.id.guide_item_description).startsWith("Spread around the old Shilin market hall"));
        assertEquals("士林夜市", info(header, R.id.guide_item_travel_information_name));
        assertEquals("16:00-24:00", info(header, R.id.guide_item_travel_information_hour));
        assertEquals("02-2700-0101", info(header, R.id.guide_item_travel_information_telephone));
        assertEquals("臺北市士林區基河路101號", info(header, R.id.guide_item_travel_information_address));
        assertEquals("https://www.example.com/shilin-night-market", info(header, R.id.guide_item_travel_information_url));
        assertEquals("Credit cards not accepted", info(header, R.id.guide_item_travel_information_credit_card));
        assertEquals("Free entry; snacks NT$50-150", info(header, R.id.guide_item_travel_information_price));
        assertEquals("5 min walk from MRT Jiantan Station, exit 1", info(header, R.id.guide_item_travel_information_route));
        assertEquals("Text and photos: stand-in data", info(header, R.id.guide_item_travel_information_copyright));

        RecyclerView pictures = header.findViewById(R.id.guide_item_pictures);
        // The picture list fills in asynchronously, so the wait needs both the count of 2 and a
        // decoded bitmap on the first child before the checks below run.
        AppHost.waitFor("both pictures", 30000, () -> 2 == pictures.getAdapter().getItemCount()
                && shown(pictures.getChildAt(0).findViewById(R.id.picture_image)));

        RecyclerView stations = header.findViewById(R.id.guide_item_railway_information_railway);
        // getChildCount counts children that have a layout rather than adapter items, so this
        // checks that both stations are actually drawn, each with a distance text such as 360m.
        assertEquals(2, stations.getChildCount());
        assertEquals("Jiantan Station", text(stations.getChildAt(0), R.id.guide_travel_info_content));
        assertEquals("360m", text(stations.getChildAt(0), R.id.guide_travel_info_distance));

        RecyclerView nearby = header.findViewById(R.id.guide_item_nearby);
        // The adapter count is used here, since the nearby list may lay out fewer children than it
        // holds.
        assertEquals(3, nearby.getAdapter().getItemCount());
        assertEquals("National Palace Museum", text(nearby.getChildAt(0), R.id.guide_nearby_item_name));
        // Spot 101 has no related spots, so that list is hidden; spot 105 in the related-spot test
        // shows it filled.
        assertEquals(View.GONE, header.findViewById(R.id.guide_item_sub_guide).getVisibility());

        // the products the server sells at this spot
        assertEquals(3, content(guide).getAdapter().getItemCount());
        // row() runs inside the wait, so each poll finds the holder bound at that moment rather
        // than a view captured before the image arrived.
        AppHost.waitFor("the product's picture", 30000, () -> shown(row(guide, 1).findViewById(R.id.product_item_image)));
        View product = row(guide, 1);
        assertEquals("Pineapple cake gift box", text(product, R.id.product_item_title));
        assertEquals("NT$ 420", text(product, R.id.product_item_price));
        assertEquals("Bubble tea kit", text(row(guide, 2), R.id.product_item_title));

        // past half the picture the bar turns white and shows the name
        content(guide).scrollToPosition(0);
        // Scrolling back to 0 gives a known start, so the 150-pixel scrollBy below is measured
        // from the top of the header.
        AppHost.pass(200);
        content(guide).scrollBy(0, 150);
        AppHost.pass(200);
        assertEquals("Shilin Night Market", text(guide.findViewById(R.id.navigation_bar), R.id.navigation_title));
    }

    @Test
    public void aPictureDownloadLeavesTheSpotsPictureListWhereItWas() throws Exception {
        GuideActivity guide = fromHome();
        RecyclerView pictures = row(guide, 0).findViewById(R.id.guide_item_pictures);
        AppHost.waitFor("both pictures", 30000, () -> 2 == pictures.getAdapter().getItemCount());
        // The extra pass lets the list finish its first layout, so the position checked later
        // comes from the scroll to 1 and not from the loading.
        AppHost.pass(700);
        pictures.scrollToPosition(1);
        AppHost.pass(200);

        // A finished-download broadcast must not rebuild the picture list back to its first item,
        // so position 1 is still the first visible one afterwards.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.cctips.digtaiwan.action.DOWNLOADED"));
        AppHost.pass(700);
        assertEquals(1, ((LinearLayoutManager) pictures.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void favouriteIsAddedTakenBackAndReadAgainAfterAnotherScreen() throws Exception {
        GuideActivity guide = fromHome();
        // Favourites are stored in APP_DATA as a bracketed, comma-separated list of spot ids;
        // seeding it with 105 shows that a tap appends 101 at the end and a second tap removes
        // only 101.
        Utilities.setValueToSharedPreferences(context, "APP_DATA", "favorite_spot", "[105]");
        View heart = guide.findViewById(R.id.navigation_right_area);

        heart.performClick();
        assertEquals("[105,101]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_spot"));
        assertEquals(R.drawable.icon_like_white, icon(guide.findViewById(R.id.navigation_right)));
        heart.performClick();
        assertEquals("[105]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_spot"));
        assertEquals(R.drawable.icon_like_white_line, icon(guide.findViewById(R.id.navigation_right)));

        // favoured again, then taken back on the same spot opened from a nearby spot
        heart.performClick();
        // Nearby item 0 of spot 101 opens the museum, and the museum's own nearby item 0 opens
        // spot 101 again, so the third screen is a second instance of the first spot.
        RecyclerView nearby = row(guide, 0).findViewById(R.id.guide_item_nearby);
        nearby.getChildAt(0).findViewById(R.id.guide_nearby_item).performClick();
        Intent museumIntent = AppHost.nextStarted(guide, 5000);
        GuideActivity museum = open(museumIntent);
        RecyclerView museumNearby = row(museum, 0).findViewById(R.id.guide_item_nearby);
        museumNearby.getChildAt(0).findViewById(R.id.guide_nearby_item).performClick();
        Intent againIntent = AppHost.nextStarted(museum, 5000);
        GuideActivity again = open(againIntent);
        // The new instance reads the favourite the first screen stored, so its heart starts
        // filled.
        assertEquals(R.drawable.icon_like_white, icon(again.findViewById(R.id.navigation_right)));
        again.findViewById(R.id.navigation_right_area).performClick();
        again.findViewById(R.id.navigation_left_area).performClick();
        // The screens are closed by their back areas and each result is handed to the screen
        // below, in reverse order of opening, so the first guide sees the change only when it
        // comes back to the front.
        AppHost.returnResult(museum, againIntent, again);
        museum.findViewById(R.id.navigation_left_area).performClick();
        AppHost.returnResult(guide, museumIntent, museum);

        assertEquals("[105]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_spot"));
        // The first guide shows the outline heart again, so the removal made two screens above is
        // read back on return; the next tap adds 101 once more.
        assertEquals(R.drawable.icon_like_white_line, icon(guide.findViewById(R.id.navigation_right)));
        heart.performClick();
        assertEquals("[105,101]", Utilities.getStringFromSharedPreferences(context, "APP_DATA", "favorite_spot"));
    }

    @Test
    public void shareSendsTheSpotsLinkThroughAChooser() throws Exception {
        GuideActivity guide = fromHome();
        row(guide, 0).findViewById(R.id.guide_item_share_button).performClick();

        // Robolectric records started activities instead of launching them, so the chooser is
        // taken from the shadow's queue and the real share intent is unwrapped from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Shilin Night Market", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the spot name, and the text is a link that ends in the spot id, 101.
        assertEquals("https://share.digtaiwan.example/digtaiwan/en/taiwan/detail/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callTheFirstNumberOpenTheWebsiteAndGetDirectionsWithTheBrowserWhenNoMapsAppTakesThem() throws Exception {
        // Nearby item 1 of spot 101 leads to the spot whose telephone row holds two numbers, which
        // is the case this test needs.
        GuideActivity shilin = fromHome();
        ((RecyclerView) row(shilin, 0).findViewById(R.id.guide_item_nearby)).getChildAt(1)
                .findViewById(R.id.guide_nearby_item).performClick();
        GuideActivity guide = open(AppHost.nextStarted(shilin, 5000));
        View header = row(guide, 0);
        View phone = header.findViewById(R.id.guide_item_travel_information_telephone);
        assertEquals("02-2700-0102, 02-2700-0112", text(phone, R.id.guide_travel_info_content));

        phone.findViewById(R.id.guide_travel_info).performClick();
        Intent dial = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the first of the comma-separated numbers is dialled, with its dashes removed:
        // 02-2700-0102 becomes tel:0227000102.
        assertEquals("tel:0227000102", dial.getDataString());
        // The screen gets a cancelled result for the dial, as when the user comes back from the
        // dialer, before the next row is tapped.
        shadowOf(guide).receiveResult(dial, Activity.RESULT_CANCELED, null);
        AppHost.pass(100);

        header.findViewById(R.id.guide_item_travel_information_url).findViewById(R.id.guide_travel_info).performClick();
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/longshan-temple", web.getDataString());

        // no dialer and no browser: the rows open nothing, and taps are still taken
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.findViewById(R.id.guide_travel_info).performClick();
        header.findViewById(R.id.guide_item_travel_information_url).findViewById(R.id.guide_travel_info).performClick();
        View goNow = header.findViewById(R.id.guide_item_travel_information_address).findViewById(R.id.guide_travel_info_go_now_button);
        goNow.performClick();
        // Null shows that none of the three taps started anything, including Go now, which has
        // neither a maps app nor a browser to turn to.
        assertNull(shadowOf(guide).getNextStartedActivity());

        // only a browser is installed: the same place as a web search
        install("org.example.browser", "https");
        goNow.performClick();
        Intent search = shadowOf(guide).getNextStartedActivity();
        // With no maps app, the address falls back to an https web map search for the spot's
        // coordinates, 25.0372,121.4999, which the installed browser takes.
        assertEquals("https://www.google.com/maps/search/?api=1&query=25.0372,121.4999", search.getDataString());
        shadowOf(guide).receiveResult(search, Activity.RESULT_OK, null);
        AppHost.pass(100);
        // An OK result coming back from the browser must not close the spot screen.
        assertFalse(guide.isFinishing());

        install("com.google.android.apps.maps", "google.navigation");
        goNow.performClick();
        Intent navigation = shadowOf(guide).getNextStartedActivity();
        // Once an app handles the google.navigation scheme, the same button sends a transit
        // navigation intent to the same coordinates, bound to that app's package.
        assertEquals("google.navigation:q=25.0372,121.4999&mode=transit", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void theSpotOnTheMapWithMyPositionAndWithoutNetworkTheOfflineMap() throws Exception {
        GuideActivity guide = fromHome();
        // About 4.5 km from the spot at 25.088,121.5241 (0.04 degrees of latitude), well inside
        // the 80 km limit.
        here(guide, 25.0478, 121.517);
        View showMap = row(guide, 0).findViewById(R.id.guide_item_travel_information_address)
                .findViewById(R.id.guide_travel_info_show_map_button);

        showMap.performClick();
        AppHost.pass(500);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_map_location_layout).getVisibility());
        GoogleMap map = map(guide, R.id.map);
        // Both places must fit in the visible region, and a zoom below 15 shows that the camera
        // widened past the zoom used when it stays on the spot alone.
        assertTrue(shows(map, 25.088, 121.5241));
        assertTrue(shows(map, 25.0478, 121.517));
        assertTrue(map.getCameraPosition().zoom < 15);

        // more than 80 km away: the map stays on the spot
        guide.findViewById(R.id.guide_map_location_close).performClick();
        // About 2.5 degrees of latitude further south, roughly 270 km away, so the camera centres
        // on the spot at a zoom of exactly 15.
        here(guide, 22.6273, 120.3014);
        showMap.performClick();
        AppHost.pass(500);
        assertEquals(25.088, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        guide.findViewById(R.id.guide_map_location_close).performClick();
        assertEquals(View.GONE, guide.findViewById(R.id.guide_map_location).getVisibility());
        // Both the server and the active network are taken away, so the screen finds no connection
        // at all.
        AppHost.stopServer();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        showMap.performClick();
        ImageView offline = guide.findViewById(R.id.guide_map_location_offline_map);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // The offline map is a picture and not a GoogleMap; shown() checks that it holds a decoded
        // bitmap and is not merely visible.
        assertTrue(shown(offline));
    }

    @Test
    public void locationIsAskedForOnceThenTheSettingsAndGpsOffIsPutOff() throws Exception {
        GuideActivity guide = fromHome();
        here(guide, 25.0478, 121.517);
        // With the permission denied, the Show map tap requests it, and Robolectric records the
        // request instead of showing a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        View showMap = row(guide, 0).findViewById(R.id.guide_item_travel_information_address)
                .findViewById(R.id.guide_travel_info_show_map_button);

        // the system prompt pauses the screen; the denial is kept and the settings are offered
        showMap.performClick();
        AppHost.pass(500);
        String[] asked = shadowOf(guide).getLastRequestedPermission().requestedPermissions;
        // an interrupted prompt answers with empty arrays first
        guide.onRequestPermissionsResult(0, new String[0], new int[0]);
        // The real answer arrives while the screen is paused, and the screen resumes only
        // afterwards; the denial has to survive this order.
        controller.pause();
        guide.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        controller.resume();
        AppHost.pass(500);
        // The denial is stored as denied_location in APP_SETTINGS, and dialog DG202 is shown; its
        // right button opens this app's page in the system settings.
        assertTrue(Utilities.getBooleanFromSharedPreferences(context, "APP_SETTINGS", "denied_location"));
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG202, dialog.getDialogType());
        dialog.findViewById(R.id.dialog_button_right).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());

        // allowed there: back on the map, both places are shown
        controller.pause();
        // The grant is given while the screen is paused, as happens in the settings screen, so it
        // is the resume that has to bring the user's position onto the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.resume();
        AppHost.pass(500);
        assertTrue(shows(map(guide, R.id.map), 25.0478, 121.517));

        // GPS off: put off, and no more lookups until the next start
        guide.findViewById(R.id.guide_map_location_close).performClick();
        // With the permission granted but the GPS provider off, Show map leads to dialog DG203,
        // and its left button puts the lookup off.
        shadowOf((LocationManager) guide.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        showMap.performClick();
        AppHost.pass(500);
        dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG203, dialog.getDialogType());
        dialog.findViewById(R.id.dialog_button_left).performClick();
        guide.findViewById(R.id.guide_map_location_close).performClick();
        showMap.performClick();
        AppHost.pass(500);
        // The latest dialog is still the DG203 one, so no second dialog was made, while the map
        // panel still opens without the user's position.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_map_location).getVisibility());
    }

    @Test
    public void aNearbyStationShowsItsPanelNearbySpotsAndDirections() throws Exception {
        GuideActivity guide = fromHome();
        RecyclerView stations = row(guide, 0).findViewById(R.id.guide_item_railway_information_railway);
        View address = guide.findViewById(R.id.guide_station_address);

        // Station row 0 opens the station panel with its own map, which must still include the
        // spot's point at 25.088,121.5241.
        stations.getChildAt(0).performClick();
        AppHost.pass(500);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_station_layout).getVisibility());
        assertEquals("Jiantan Station", text(guide.findViewById(R.id.guide_station_layout), R.id.guide_station_title));
        assertEquals("臺北市士林區中山北路五段65號", text(address, R.id.guide_travel_info_content));
        RecyclerView nearby = guide.findViewById(R.id.guide_station_nearby);
        assertEquals(1, nearby.getAdapter().getItemCount());
        assertTrue(shows(map(guide, R.id.station_map), 25.088, 121.5241));

        // another station replaces the panel's address row and its list
        guide.findViewById(R.id.guide_station_close).performClick();
        stations.getChildAt(1).performClick();
        AppHost.pass(500);
        assertEquals("Shilin Station", text(guide.findViewById(R.id.guide_station_layout), R.id.guide_station_title));
        // The address container holds exactly one row after the second station, so each station
        // replaces the inflated row instead of adding another below it.
        assertEquals(1, ((android.view.ViewGroup) address).getChildCount());
        assertEquals("臺北市士林區福德路1號", text(address, R.id.guide_travel_info_content));
        // The same nearby list instance is reused, and its adapter now holds the second station's
        // two spots.
        assertEquals(2, nearby.getAdapter().getItemCount());

        address.findViewById(R.id.guide_travel_info_google_map).performClick();
        Intent navigation = shadowOf(guide).getNextStartedActivity();
        // Directions go to the station's coordinates and not to the spot's.
        assertEquals("google.navigation:q=25.0935,121.5262&mode=transit", navigation.getDataString());
        shadowOf(guide).receiveResult(navigation, Activity.RESULT_CANCELED, null);
        AppHost.pass(100);

        nearby.getChildAt(1).findViewById(R.id.guide_nearby_item).performClick();
        Intent museum = AppHost.nextStarted(guide, 5000);
        // Item 1 of the second station's nearby list is spot 103.
        assertEquals(103, museum.getIntExtra(ID, -1));
    }

    @Test
    public void opensARelatedSpotANearbySpotAndAProductAndPassesResultsUp() throws Exception {
        AppHost.Started started = AppHost.startToHome();
        // Explore opens a spot with its id only
        GuideActivity mall = open(new Intent(started.home, GuideActivity.class).putExtra(ID, 105));
        AppHost.waitFor("the products", 30000, () -> content(mall).getAdapter().getItemCount() > 1);
        View header = row(mall, 0);
        // Spot 105 lists the cards it accepts as one comma-joined string in its card row.
        assertEquals("American Express, Diners Club, JCB, Mastercard, Visa, UnionPay",
                info(header, R.id.guide_item_travel_information_credit_card));

        RecyclerView related = header.findViewById(R.id.guide_item_sub_guide);
        assertEquals("Yongkang Beef Noodles", text(related.getChildAt(0), R.id.guide_brief_item_title));
        related.getChildAt(0).findViewById(R.id.guide_brief_item).performClick();
        Intent noodlesIntent = AppHost.nextStarted(mall, 5000);
        GuideActivity noodles = open(noodlesIntent);
        assertEquals("Yongkang Beef Noodles", text(row(noodles, 0), R.id.guide_item_name));
        noodles.findViewById(R.id.navigation_left_area).performClick();
        AppHost.returnResult(mall, noodlesIntent, noodles);
        // Coming back by the related spot's back area does not close the screen below it.
        assertFalse(mall.isFinishing());

        row(mall, 1).findViewById(R.id.guide_item_product).performClick();
        Intent product = AppHost.nextStarted(mall, 5000);
        // The product id travels as a String under the same ID key, alongside the title, the page
        // URL and the external buy URL.
        assertEquals("P100", product.getStringExtra(ID));
        assertEquals("Pineapple cake gift box", product.getStringExtra("com.cctips.digtaiwan.extra.TITLE"));
        assertEquals("https://content.example/digtw6/content/html/product/P100.html", product.getStringExtra("com.cctips.digtaiwan.extra.URL"));
        assertEquals("https://shop.example/buy/P100", product.getStringExtra("com.cctips.digtaiwan.extra.URL_EXTERNAL"));
        ProductActivity page = AppHost.open(product, ProductActivity.class).get();
        // The product screen accepts the intent as built and stays open.
        assertFalse(page.isFinishing());
        shadowOf(mall).receiveResult(product, Activity.RESULT_CANCELED, null);
        AppHost.pass(100);

        RecyclerView nearby = row(mall, 0).findViewById(R.id.guide_item_nearby);
        nearby.getChildAt(0).findViewById(R.id.guide_nearby_item).performClick();
        Intent raoheIntent = AppHost.nextStarted(mall, 5000);
        assertEquals(104, raoheIntent.getIntExtra(ID, -1));
        GuideActivity raohe = open(raoheIntent);
        // a screen above that quits hands its code down and this one closes too
        raohe.setResult(2706);
        raohe.finish();
        AppHost.returnResult(mall, raoheIntent, raohe);
        assertTrue(mall.isFinishing());
        // The mall screen finishes with the same result code it received, 2706, as its own result.
        assertEquals(2706, shadowOf(mall).getResultCode());
    }

    @Test
    public void starsColourUpToTheOneTapped() throws Exception {
        GuideActivity guide = fromHome();
        View header = row(guide, 0);
        int[] stars = {R.id.guide_item_ranking_star_button_1, R.id.guide_item_ranking_star_button_2,
                R.id.guide_item_ranking_star_button_3, R.id.guide_item_ranking_star_button_4, R.id.guide_item_ranking_star_button_5};

        // Star 3 (index 2) is tapped, so indexes 0 to 2 take the colour icon and indexes 3 and 4
        // stay white; a later tap on star 1 turns star 2 white, so the rating can also be lowered.
        header.findViewById(stars[2]).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 3 ? R.drawable.icon_bigstar_color : R.drawable.icon_bigstar_white, icon(header.findViewById(stars[i])));
        }
        header.findViewById(stars[0]).performClick();
        assertEquals(R.drawable.icon_bigstar_white, icon(header.findViewById(stars[1])));
    }
}
