/*
 * Checks, under Robolectric, how the web screen opened from Home handles links in its page.
 * openFromHome taps a Home button and opens the WebActivity that tap started, keeping it in web.
 * follow and started both read that field, so each test calls openFromHome first. follow hands a
 * URL to the WebView's client as the WebView would, and started takes the resulting Intent and
 * answers it as a back press, so one test can try several links in a row.
 */
package jp.co.valrarel.digtaiwan.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.face.guide.GuideActivity;
import jp.co.valrarel.digtaiwan.face.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Null until openFromHome sets it; started() reads this screen's queue of started activities.
     */
    private WebActivity web;

    /** Opens the page Home's "Night market manners" button opens. */
    private WebView openFromHome() throws Exception {
        HomeActivity home = AppHost.startToHome().home;
        home.findViewById(R.id.home_travel_helper_button_2).performClick();
        web = AppHost.open(AppHost.nextStarted(home, 5000), WebActivity.class).get();
        return web.findViewById(R.id.web);
    }

    /** Follows a link in the page as the WebView does; true when the app took it over. */
    private boolean follow(WebView view, String url) {
        // Only getUrl() is asked of the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Every method of the proxy returns the parsed Uri, so the client may call nothing but
        // getUrl(). True means the app handled the link; false leaves the WebView to load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    /** The screen the link started, handed back as closed with back. */
    private Intent started() {
        // Takes the oldest queued Intent, so each link that starts a screen needs its own
        // started() call before the next one is checked.
        Intent intent = shadowOf(web).getNextStartedActivity();
        // RESULT_CANCELED with no data is what a back press hands the web screen.
        shadowOf(web).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return intent;
    }

    @Test
    public void thePageShowsItsTitleAndUrlAndItsLinksOpenWhatTheyName() throws Exception {
        WebView view = openFromHome();
        assertEquals("Night market manners", ((TextView) web.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals("https://pages.content-host.example/digtw6/content/html/article/2.html", shadowOf(view).getLastLoadedUrl());

        // Phone links become ACTION_DIAL and web links ACTION_VIEW, each carrying the link
        // unchanged as its data.
        assertTrue(follow(view, "tel:0228812021"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:0228812021", intent.getDataString());
        assertTrue(follow(view, "https://www.example.com/night-markets"));
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/night-markets", intent.getDataString());

        // In the app's own scheme, article_id=1 opens another web screen with title and URL
        // extras, while article_id=3 starts a screen whose data is an outside web address.
        assertTrue(follow(view, "digtaiwan://?article_id=1"));
        intent = started();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Getting around with an EasyCard", intent.getStringExtra("com.cctips.digtaiwan.extra.TITLE"));
        assertEquals("https://assets.example/digtw6/content/html/article/1.html", intent.getStringExtra("com.cctips.digtaiwan.extra.URL"));
        assertTrue(follow(view, "digtaiwan://?article_id=3"));
        assertEquals("https://www.example.com/taiwan-tourism", started().getDataString());

        assertTrue(follow(view, "digtaiwan://?guide_id=101"));
        GuideActivity guide = AppHost.open(started(), GuideActivity.class).get();
        assertEquals("Shilin Night Market", ((TextView) guide.findViewById(R.id.guide_map_location_title)).getText().toString());
    }

    @Test
    public void aPhoneOrWebLinkNoInstalledAppTakesOpensNothingAndTheNextLinkStillWorks() throws Exception {
        WebView view = openFromHome();
        // no dialer and no browser: with checkActivities on, only the app's own screens resolve
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(view, "tel:0228812021"));
        assertTrue(follow(view, "https://www.example.com/night-markets"));
        assertFalse(web.isFinishing());

        assertTrue(follow(view, "digtaiwan://?guide_id=101"));
        // This holds only if the two failed starts left nothing queued ahead of the guide screen.
        assertEquals(GuideActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkTheAppCannotResolveIsLeftToThePage() throws Exception {
        WebView view = openFromHome();
        // An unknown article id and a non-numeric guide id return false, so the page handles them.
        // A link with neither key is claimed but starts nothing, and the empty queue shows none of
        // the three started a screen.
        assertFalse(follow(view, "digtaiwan://?article_id=99"));
        assertFalse(follow(view, "digtaiwan://?guide_id=abc"));
        assertTrue(follow(view, "digtaiwan://?page=1"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
