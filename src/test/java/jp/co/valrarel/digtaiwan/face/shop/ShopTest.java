/*
 * Tests of the shop tab: rows of category and subcategory buttons, a paged product list, and a
 * keyword search. All data comes from the test server, which AppHost stops and starts to simulate
 * losing the network. ProductTest uses openShop, count and the static started and shopIntent
 * fields as well. clearData resets the shop's static data before each test, and the server is
 * started again after each test, since several tests stop it. Races are staged by holding the
 * Utilities class lock while tapping or typing, so a request the shop has started cannot go out
 * until the lock is released.
 */
package jp.co.valrarel.digtaiwan.face.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;
import jp.co.valrarel.digtaiwan.utility.Utilities;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Before
    public void newProcess() {
        ShopActivity.clearData(); // static, as it would be in a new process
    }

    @After
    public void serverBack() throws Exception {
        // Several tests stop the server; starting it again keeps the next test online.
        AppHost.startServer();
    }

    /**
     * Filled by openShop or startToHome, and also read by ProductTest: the running Manager, Home
     * and Home's intent.
     */
    static AppHost.Started started;
    /**
     * Intent of the current shop screen. It is needed to return the shop's result to Manager when
     * a tab is tapped.
     */
    static Intent shopIntent;

    /** Taps the shop tab of a tab screen; Manager opens the shop. */
    private static ShopActivity shopTab(Activity tab, Intent tabIntent) {
        tab.findViewById(R.id.tab_shop_layout).performClick();
        // The tab ends with a result code, which Manager answers by starting the shop.
        AppHost.returnResult(started.manager, tabIntent, tab);
        shopIntent = AppHost.nextStarted(started.manager, 10000);
        return AppHost.open(shopIntent, ShopActivity.class).get();
    }

    /** Starts the app and opens the shop from Home, once it shows its first page. */
    static ShopActivity openShop() throws Exception {
        started = AppHost.startToHome();
        ShopActivity shop = shopTab(started.home, started.homeIntent);
        // The shop is ready once the product list has at least one row.
        AppHost.waitFor("the first page", 30000, () -> 0 < count(shop, R.id.shop_content));
        return shop;
    }

    static int count(ShopActivity shop, int list) {
        return ((RecyclerView) shop.findViewById(list)).getAdapter().getItemCount();
    }

    /** The texts of the views with the given id in the laid-out rows of a list. */
    private static List<String> texts(ShopActivity shop, int list, int id) {
        RecyclerView view = shop.findViewById(list);
        List<String> texts = new ArrayList<>();
        // Only children that are laid out are read, unlike count, which uses getItemCount. Rows
        // scrolled off screen are left out.
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps the button with the given text in a row of category buttons. */
    private static void tap(ShopActivity shop, int row, String name) {
        RecyclerView view = shop.findViewById(row);
        // Searches only the buttons that are laid out. A name that is unknown or off screen fails
        // the test with an AssertionError.
        for (int i = 0; i < view.getChildCount(); i++) {
            Button button = view.getChildAt(i).findViewById(R.id.travel_info_button);
            if (name.equals(button.getText().toString())) {
                button.performClick();
                AppHost.pass(300);
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** Drags the product list to its end, as a finger does. */
    private static void scrollToEnd(ShopActivity shop) {
        ((RecyclerView) shop.findViewById(R.id.shop_content)).scrollBy(0, 1000000);
        // The 300 ms pass lets the list react to the scroll and ask for the next page.
        AppHost.pass(300);
    }

    @Test
    public void browseShowsTheCategoriesAndTheActiveCategorysProducts() throws Exception {
        ShopActivity shop = openShop();

        assertEquals(List.of("Food and drink", "Crafts"), texts(shop, R.id.shop_category_buttons, R.id.travel_info_button));
        assertEquals(List.of("Pineapple cakes", "Tea"), texts(shop, R.id.shop_subcategory_buttons, R.id.travel_info_button));
        // Pineapple cakes, the active subcategory, has three products.
        assertEquals(3, count(shop, R.id.shop_content));
        assertEquals("Pineapple cake gift box", texts(shop, R.id.shop_content, R.id.product_item_title).get(0));
        assertEquals("NT$ 420", texts(shop, R.id.shop_content, R.id.product_item_price).get(0));
        RecyclerView cards = shop.findViewById(R.id.shop_content);
        // Pictures load after the texts, so the test waits for the first row's image.
        AppHost.waitFor("the pictures", 30000, () -> null != ((ImageView) cards.getChildAt(0).findViewById(R.id.product_item_image)).getDrawable());

        // Home and back, offline: the new shop page shows what was loaded.
        shop.findViewById(R.id.tab_home_layout).performClick();
        AppHost.returnResult(started.manager, shopIntent, shop);
        Intent homeIntent = AppHost.nextStarted(started.manager, 10000);
        HomeActivity home = AppHost.open(homeIntent, HomeActivity.class).get();
        // The server stops only after Home has opened, so the new shop page can only show data
        // kept from the first load.
        AppHost.stopServer();
        ShopActivity again = shopTab(home, homeIntent);
        assertEquals(List.of("Pineapple cakes", "Tea"), texts(again, R.id.shop_subcategory_buttons, R.id.travel_info_button));
        assertEquals(3, count(again, R.id.shop_content));
    }

    @Test
    public void withoutNetworkTheShopAsksAgainUntilItLoads() throws Exception {
        started = AppHost.startToHome();
        // With no server from the start, the first load fails.
        AppHost.stopServer();
        ShopActivity shop = shopTab(started.home, started.homeIntent);
        AppHost.pass(3000);
        // Three seconds later the progress view still shows, because the shop keeps asking instead
        // of giving up.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.progress).getVisibility());
        AppHost.startServer();
        // Once the server is back, the first page arrives without any further tap.
        AppHost.waitFor("the first page", 30000, () -> 3 == count(shop, R.id.shop_content));
    }

    @Test
    public void switchingCategoryLoadsItsFirstPageAndScrollingLoadsTheNext() throws Exception {
        ShopActivity shop = openShop();

        synchronized (Utilities.class) { // the first page is still on its way when Tea is tapped again
            tap(shop, R.id.shop_subcategory_buttons, "Tea"); // 45 products: 30 a page
            tap(shop, R.id.shop_subcategory_buttons, "Pineapple cakes");
            tap(shop, R.id.shop_subcategory_buttons, "Tea");
        }
        // Tea has 45 products at 30 per page. The first page holds 30, and scrolling to the end
        // brings the other 15, giving 30 + 15 = 45. The last Tea tap wins over the earlier taps
        // made while the lock was held.
        AppHost.waitFor("the tea page", 30000, () -> 30 == count(shop, R.id.shop_content));
        assertEquals("High mountain oolong 150 g", texts(shop, R.id.shop_content, R.id.product_item_title).get(0));
        scrollToEnd(shop);
        AppHost.waitFor("the next page", 30000, () -> 45 == count(shop, R.id.shop_content));

        // Pineapple cakes was loaded before, so it appears without any wait.
        tap(shop, R.id.shop_subcategory_buttons, "Pineapple cakes"); // loaded before: shown at once
        assertEquals(3, count(shop, R.id.shop_content));

        tap(shop, R.id.shop_category_buttons, "Crafts"); // a main category: its subcategories' products
        assertEquals(List.of("Ceramics", "Textiles"), texts(shop, R.id.shop_subcategory_buttons, R.id.travel_info_button));
        // Crafts shows the products of both its subcategories, four in total.
        AppHost.waitFor("the crafts page", 30000, () -> 4 == count(shop, R.id.shop_content));
    }

    @Test
    public void aPageFollowsTheCategoryItWasAskedForAndAFailedPageIsAskedForAgain() throws Exception {
        ShopActivity shop = openShop();
        RecyclerView products = shop.findViewById(R.id.shop_content);

        tap(shop, R.id.shop_subcategory_buttons, "Tea");
        AppHost.waitFor("the tea page", 30000, () -> 30 == count(shop, R.id.shop_content));
        AppHost.stopServer(); // the next page fails
        scrollToEnd(shop);
        // Three seconds give the failed request time to come back.
        AppHost.pass(3000);
        AppHost.startServer();
        products.scrollBy(0, -100); // the next scroll asks again
        AppHost.waitFor("the next page", 30000, () -> 45 == count(shop, R.id.shop_content));

        tap(shop, R.id.shop_category_buttons, "Food and drink");
        AppHost.waitFor("the food page", 30000, () -> 30 == count(shop, R.id.shop_content));
        products.scrollBy(0, 1000000); // asks for the next page...
        tap(shop, R.id.shop_subcategory_buttons, "Pineapple cakes"); // ...which comes after this
        AppHost.pass(2000);
        // Pineapple cakes still has its 3 products, so the food page that arrived later did not
        // land in it.
        assertEquals(3, count(shop, R.id.shop_content));
        tap(shop, R.id.shop_category_buttons, "Food and drink");
        // Food and drink shows 30 on its first page plus 18 from the page asked for before the
        // switch: 30 + 18 = 48.
        AppHost.waitFor("both food pages", 30000, () -> 48 == count(shop, R.id.shop_content));
    }

    @Test
    public void aMainCategoryActiveLastIsSelectedAndShownAgainLater() throws Exception {
        started = AppHost.startToHome();
        // Offline, so only the reply sent below fills the shop.
        AppHost.stopServer();
        ShopActivity shop = shopTab(started.home, started.homeIntent);
        // The shop's reply, here with a main category without subcategories active last.
        String reply = "{\"cate_list\": ["
                + "{\"category_id\": 40, \"parent_id\": 0, \"name_ml\": \"Food and drink\", \"display_status\": \"\"},"
                + "{\"category_id\": 41, \"parent_id\": 40, \"name_ml\": \"Pineapple cakes\", \"display_status\": \"active\"},"
                + "{\"category_id\": 60, \"parent_id\": 0, \"name_ml\": \"Gifts\", \"display_status\": \"active\"}],"
                + " \"prod_list\": [{\"id\": \"P900\", \"name\": \"Gift card\", \"desc\": \"For any shop.\", \"price_info\": \"NT$ 500\","
                + " \"url\": \"https://content.example/digtw6/content/html/product/P900.html\", \"url_external\": \"\","
                + " \"pic_filename\": \"product/cake.png\", \"rating\": 4.0}]}";
        // The shop's handler is read by reflection and given a message with what 0x901 and the
        // reply JSON, as if the request had returned.
        Handler handler = ReflectionHelpers.getField(shop, "mHandler");
        handler.obtainMessage(0x901, reply).sendToTarget();
        AppHost.pass(300);
        Button gifts = ((RecyclerView) shop.findViewById(R.id.shop_category_buttons)).getChildAt(1).findViewById(R.id.travel_info_button);
        assertEquals("Gifts", gifts.getText().toString());
        // Gifts, a main category with no subcategories, was active last, so it is drawn in the
        // selected colour or01.
        assertEquals(shop.getColor(R.color.or01), gifts.getCurrentTextColor()); // shown selected

        // Home and back: the new shop page shows the same selection.
        shop.findViewById(R.id.tab_home_layout).performClick();
        AppHost.returnResult(started.manager, shopIntent, shop);
        Intent homeIntent = AppHost.nextStarted(started.manager, 10000);
        ShopActivity again = shopTab(AppHost.open(homeIntent, HomeActivity.class).get(), homeIntent);
        AppHost.pass(300);
        // Gifts' product comes back from kept data even though the server is still off.
        assertEquals(List.of("Gift card"), texts(again, R.id.shop_content, R.id.product_item_title));
    }

    /**
     * Appends one character at a time so each change reaches the text watchers, as typing does.
     */
    private static void type(EditText edit, String text) {
        for (char c : text.toCharArray()) {
            edit.getText().append(c);
        }
    }

    private static void erase(EditText edit, int n) {
        for (int i = 0; i < n; i++) {
            // Deletes the last character n times. n must not be larger than the text length.
            edit.getText().delete(edit.length() - 1, edit.length());
        }
    }

    @Test
    public void searchAsksTheServerFromTwoCharactersAndNarrowsWhatItLoaded() throws Exception {
        ShopActivity shop = openShop();
        // The left navigation area opens the search bar.
        shop.findViewById(R.id.navigation_left_area).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.search_layout).getVisibility());
        EditText edit = shop.findViewById(R.id.search_text);

        type(edit, "t");
        AppHost.pass(1500);
        // One character does not start a search, so the result list stays hidden.
        assertEquals(View.GONE, shop.findViewById(R.id.shop_search_list).getVisibility());
        type(edit, "ea");
        // From two characters the server is asked: "tea" matches 47 products.
        AppHost.waitFor("the results", 30000, () -> 47 == count(shop, R.id.shop_search_list));

        AppHost.stopServer(); // a longer keyword narrows the results here
        type(edit, "p");
        AppHost.pass(1500);
        // "teap" narrows the 47 loaded results to the single one whose title contains it, with no
        // server involved.
        assertEquals(List.of("Yingge clay teapot"), texts(shop, R.id.shop_search_list, R.id.product_search_result_item_title));

        AppHost.startServer(); // another word, typed quickly, is searched
        // Erasing four characters removes all of "teap", leaving the field empty.
        erase(edit, 4);
        type(edit, "cake");
        AppHost.waitFor("the cakes", 30000, () -> 3 == count(shop, R.id.shop_search_list));
        ((RecyclerView) shop.findViewById(R.id.shop_search_list)).getChildAt(0).performClick();
        // The first cake result is P100, and tapping it opens that product.
        assertEquals("P100", AppHost.nextStarted(shop, 10000).getStringExtra("com.cctips.digtaiwan.extra.ID"));

        edit.setText("tea & brown"); // the keyword reaches the server whole
        AppHost.waitFor("the kit", 30000, () -> List.of("Bubble tea kit").equals(texts(shop, R.id.shop_search_list, R.id.product_search_result_item_title)));

        shop.findViewById(R.id.search_close).performClick();
        AppHost.pass(1500);
        // Closing the search hides the bar and empties the result list.
        assertEquals(View.GONE, shop.findViewById(R.id.search_layout).getVisibility());
        assertEquals(0, count(shop, R.id.shop_search_list));
    }

    /** Lets the typing pause long enough for the search to start, but no longer. */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void aKeywordChangedWhileASearchIsOutIsSearchedItself() throws Exception {
        ShopActivity shop = openShop();
        shop.findViewById(R.id.navigation_left_area).performClick();
        EditText edit = shop.findViewById(R.id.search_text);

        type(edit, "tea");
        // Each search request first calls Utilities.getUniqueID, so while its lock is held here
        // the request stays out.
        synchronized (Utilities.class) {
            // The tea search starts, but its request is held back by the lock.
            pause();
            erase(edit, 3);
            type(edit, "cake"); // before the tea results are back
            pause();
        }
        // Once the lock is freed, the cake results stay even a second later, so the late tea
        // results did not replace them.
        AppHost.waitFor("the cakes", 10000, () -> 3 == count(shop, R.id.shop_search_list));
        AppHost.pass(1000);
        assertEquals(3, count(shop, R.id.shop_search_list));

        erase(edit, 4);
        type(edit, "tea");
        synchronized (Utilities.class) {
            pause();
            type(edit, "pot"); // longer, but the shown cakes are not the results of "tea"
            pause();
        }
        // Although "teapot" is longer, it is searched on the server, because the cakes shown are
        // not results of "tea" to narrow.
        AppHost.waitFor("the teapot", 10000, () -> List.of("Yingge clay teapot").equals(texts(shop, R.id.shop_search_list, R.id.product_search_result_item_title)));

        // Home and back: the results shown again are searched anew for another word.
        shop.findViewById(R.id.tab_home_layout).performClick();
        AppHost.returnResult(started.manager, shopIntent, shop);
        Intent homeIntent = AppHost.nextStarted(started.manager, 10000);
        ShopActivity again = shopTab(AppHost.open(homeIntent, HomeActivity.class).get(), homeIntent);
        // Typing on the new shop page starts a new search for "cake" instead of narrowing the
        // results kept from before.
        type(again.findViewById(R.id.search_text), "cake");
        AppHost.waitFor("the cakes again", 10000, () -> 3 == count(again, R.id.shop_search_list));
    }
}
