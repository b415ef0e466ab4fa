/*
 * Tests of the product page. The page can be opened from a shop row, a favourite or a guide spot.
 * It loads the product's HTML in a WebView whose client turns app-scheme links into article or
 * spot screens and other links into VIEW intents, and it offers buy, share and favourite buttons.
 * ShopActivity.clearData runs before each test, so the shop data starts empty as in a new process.
 * A link tap is simulated by calling the WebView client's shouldOverrideUrlLoading with a
 * hand-built request. Going back is simulated by pause and resume, or by returning the page's
 * result with AppHost.returnResult.
 */
package jp.co.valrarel.digtaiwan.face.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.WebActivity;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.user.FavoriteActivity;
import jp.co.valrarel.digtaiwan.face.user.UserActivity;
import jp.co.valrarel.digtaiwan.service.DigService;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Key of the extra carrying the spot id as an int, and the product id as a string.
     */
    private static final String ID = "com.cctips.digtaiwan.extra.ID";

    @Before
    public void newProcess() {
        // Shop data is static and would otherwise carry over between tests run in the same JVM.
        ShopActivity.clearData();
    }

    /** Scrolls a list to the row at the given position and taps the view with the given id in it. */
    private static void tapRow(Activity activity, int list, int row, int id) {
        RecyclerView view = activity.findViewById(list);
        // Scrolls first so a far row gets bound, then lets 300 ms pass for the layout before the
        // row is looked up.
        view.scrollToPosition(row);
        AppHost.pass(300);
        view.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
    }

    private static WebResourceRequest link(String url) {
        // A request as the WebView reports it for a user's tap on a main-frame GET link with no
        // redirect.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /** Follows a link of the page, as a tap on it does. */
    private static boolean follow(ProductActivity product, String url) {
        WebView web = product.findViewById(R.id.product_web);
        // True means the app handled the link itself and the WebView does not load it in place.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(url));
    }

    @Test
    public void aProductOpensItsPageWhoseLinksOpenAnArticleOrASpot() throws Exception {
        ShopActivity shop = ShopTest.openShop();
        tapRow(shop, R.id.shop_content, 0, R.id.product_item_layout);
        ActivityController<ProductActivity> page = AppHost.open(AppHost.nextStarted(shop, 10000), ProductActivity.class);
        ProductActivity product = page.get();
        WebView web = product.findViewById(R.id.product_web);
        assertEquals("https://content.example/digtw6/content/html/product/P100.html", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; the page then
        // hides its progress view.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, product.findViewById(R.id.progress).getVisibility());

        // article_id 1 is an in-app article. It opens WebActivity with an article URL built from
        // the id.
        assertTrue(follow(product, "digtaiwan://?article_id=1"));
        Intent article = AppHost.nextStarted(product, 10000);
        assertEquals(WebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://content.example/digtw6/content/html/article/1.html", article.getStringExtra("com.cctips.digtaiwan.extra.URL"));
        page.pause().resume(); // back from the article
        // Article 3 has an outside link, so it is opened as a VIEW intent carrying that link.
        assertTrue(follow(product, "digtaiwan://?article_id=3")); // an outside article
        assertEquals(Uri.parse("https://www.example.com/taiwan-tourism"), shadowOf(product).getNextStartedActivity().getData());
        page.pause().resume();
        // A plain https link is also sent to a browser instead of being loaded in place.
        assertTrue(follow(product, "https://shop.example/about"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(product).getNextStartedActivity().getAction());
        page.pause().resume();

        // guide_id 101 opens the guide spot and passes 101 as an int extra.
        assertTrue(follow(product, "digtaiwan://?guide_id=101"));
        Intent spot = AppHost.nextStarted(product, 10000);
        assertEquals(101, spot.getIntExtra(ID, -1));
        // The spot lists the products sold there; each opens its page.
        GuideActivity guide = AppHost.open(spot, GuideActivity.class).get();
        // Spot 101 sells three products. Tapping the third one opens P109's page.
        AppHost.waitFor("the spot's products", 30000, () -> 3 == ((RecyclerView) guide.findViewById(R.id.guide_content)).getAdapter().getItemCount());
        tapRow(guide, R.id.guide_content, 2, R.id.guide_item_product);
        ProductActivity other = AppHost.open(AppHost.nextStarted(guide, 10000), ProductActivity.class).get();
        assertEquals("https://content.example/digtw6/content/html/product/P109.html",
                shadowOf((WebView) other.findViewById(R.id.product_web)).getLastLoadedUrl());
    }

    @Test
    public void theFavouriteButtonDoesNothingWhileTheServiceIsGone() throws Exception {
        // Only the app start is needed here; the product page is opened directly with the extras a
        // shop row would give.
        AppHost.startToHome();
        Application application = RuntimeEnvironment.getApplication();
        String extra = "com.cctips.digtaiwan.extra.";
        ProductActivity product = AppHost.open(new Intent(application, ProductActivity.class).putExtra(extra + "ID", "P100")
                .putExtra(extra + "TITLE", "Pineapple cake gift box").putExtra(extra + "URL", "product/P100.html")
                .putExtra(extra + "URL_EXTERNAL", ""), ProductActivity.class).get();
        AppHost.pass(300);
        // The service dies: the system tells the page's connection, the last one bound.
        List<ServiceConnection> bound = shadowOf(application).getBoundServiceConnections();
        // The last connection bound is taken to be the product page's. Telling it the service
        // disconnected leaves the page with no service.
        bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(application, DigService.class));
        ImageButton favour = product.findViewById(R.id.product_favor);
        favour.performClick();
        // The icon is still the outline one, so the tap changed nothing.
        assertEquals(R.drawable.icon_like_line, shadowOf(favour.getDrawable()).getCreatedFromResId());
    }

    /** Opens the product page the screen asked for, and keeps the intent that opened it. */
    private static ActivityController<ProductActivity> open(Activity from, Intent[] started) {
        started[0] = AppHost.nextStarted(from, 10000);
        return AppHost.open(started[0], ProductActivity.class);
    }

    @Test
    public void buyOrShareAProductAndFavouriteItThenTakeItBackInFavourites() throws Exception {
        ShopActivity shop = ShopTest.openShop();
        // A one-element array that open fills, used as an out parameter.
        Intent[] started = new Intent[1];
        tapRow(shop, R.id.shop_content, 1, R.id.product_item_layout); // P101 has no buy URL
        ActivityController<ProductActivity> page = open(shop, started);
        ProductActivity product = page.get();
        // P101 has no buy URL, so the buy button is invisible but still takes up its space.
        assertEquals(View.INVISIBLE, product.findViewById(R.id.product_buy).getVisibility());
        product.findViewById(R.id.product_share).performClick();
        // Sharing goes through a chooser; the actual send intent is wrapped in EXTRA_INTENT.
        Intent share = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Sun cake six-pack", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://content.example/digtw6/content/html/product/P101.html", share.getStringExtra(Intent.EXTRA_TEXT));
        page.pause().resume(); // back from sharing
        product.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Back ends the page, and its result returns to the shop together with the intent that
        // opened it.
        AppHost.returnResult(shop, started[0], product);

        tapRow(shop, R.id.shop_content, 0, R.id.product_item_layout);
        page = open(shop, started);
        product = page.get();
        product.findViewById(R.id.product_buy).performClick();
        assertEquals(Uri.parse("https://shop.example/buy/P100"), shadowOf(product).getNextStartedActivity().getData());
        page.pause().resume(); // back from the shop's site
        product.findViewById(R.id.product_favor).performClick();
        // After the tap the orange icon shows that P100 is now a favourite.
        assertEquals(R.drawable.icon_like_orange, shadowOf(((ImageButton) product.findViewById(R.id.product_favor)).getDrawable()).getCreatedFromResId());
        product.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppHost.returnResult(shop, started[0], product);

        // User tab → Favourites → products: the product is listed, and its page takes it back.
        shop.findViewById(R.id.tab_user_layout).performClick();
        // The user tab ends the shop. Manager and the shop's intent come from the static fields
        // ShopTest.openShop filled.
        AppHost.returnResult(ShopTest.started.manager, ShopTest.shopIntent, shop);
        UserActivity user = AppHost.open(AppHost.nextStarted(ShopTest.started.manager, 10000), UserActivity.class).get();
        user.findViewById(R.id.user_favorite_button).performClick();
        FavoriteActivity favourites = AppHost.open(AppHost.nextStarted(user, 10000), FavoriteActivity.class).get();
        favourites.findViewById(R.id.favorite_product).performClick();
        AppHost.pass(300);
        RecyclerView list = favourites.findViewById(R.id.favorite_list);
        // Only P100 was made a favourite, so the list has exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        tapRow(favourites, R.id.favorite_list, 0, R.id.product_item_layout);
        product = open(favourites, started).get();
        product.findViewById(R.id.product_favor).performClick();
        product.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        AppHost.returnResult(favourites, started[0], product);
        // Coming back from a page that removed the favourite refreshes the list, which is now
        // empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
