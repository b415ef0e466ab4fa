/*
 * Tests of the travel info screen, opened from Home's travel helper info button. Category and
 * subcategory button lists filter the list of cards, and tapping a card starts its page. The
 * static helpers texts and tap read and tap rows by adapter position, and HomeTest uses them as
 * well. Each test starts from AppHost.startToHome, so the screen works on the app's real start and
 * server data.
 */
package jp.co.valrarel.digtaiwan.face.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.data.model.Card;
import jp.co.valrarel.digtaiwan.face.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class TravelInfoTest {

    /** The texts of the given view in every row the list shows. */
    static List<String> texts(RecyclerView list, int id) {
        // First lets 300 ms pass so rows bound by a tap just made are laid out. Every adapter
        // position must be laid out, or findViewHolderForAdapterPosition returns null and the loop
        // throws.
        AppHost.pass(300);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void tap(RecyclerView list, int position, int id) {
        // There is no wait here, so the caller must make sure the row is already laid out, for
        // example with texts or AppHost.pass.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void categoriesAndSubcategoriesShowTheirCardsAndACardOpensItsPage() throws Exception {
        HomeActivity home = AppHost.startToHome().home;
        home.findViewById(R.id.home_travel_helper_info).performClick();
        TravelInfoActivity info = AppHost.open(AppHost.nextStarted(home, 5000), TravelInfoActivity.class).get();
        RecyclerView categories = info.findViewById(R.id.travel_info_category_buttons);
        RecyclerView subcategories = info.findViewById(R.id.travel_info_subcategory_buttons);
        RecyclerView cards = info.findViewById(R.id.travel_info_content);

        // At the start the first category and its first subcategory are active, so only the two
        // Money cards show.
        assertEquals(List.of("Money", "Getting around"), texts(categories, R.id.travel_info_button));
        assertEquals(List.of("Currency and ATMs", "Tax refund"), texts(subcategories, R.id.travel_info_button));
        assertEquals(List.of("Changing money at the airport", "Claiming a VAT refund"), texts(cards, R.id.travel_info_item_title));
        ImageView picture = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.travel_info_item_image);
        // Card pictures arrive after the texts, so the test waits for a bitmap before going on.
        AppHost.waitFor("the card picture", 10000, () -> picture.getDrawable() instanceof BitmapDrawable);

        // Tapping the second subcategory narrows the cards to that subcategory alone.
        tap(subcategories, 1, R.id.travel_info_button);
        assertEquals(List.of("Claiming a VAT refund"), texts(cards, R.id.travel_info_item_title));
        // Switching category lists its subcategories and shows the cards of all of them, not only
        // those of its first subcategory.
        tap(categories, 1, R.id.travel_info_button);
        assertEquals(List.of("MRT and buses", "Trains"), texts(subcategories, R.id.travel_info_button));
        assertEquals(List.of("Riding the Taipei MRT", "High speed rail or local trains?"), texts(cards, R.id.travel_info_item_title));

        tap(cards, 0, R.id.travel_info_item_layout);
        AppHost.pass(200);
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // A page opened from a travel info card gets FROM 3, along with the card's title and full
        // page URL.
        assertEquals(3, page.getIntExtra("com.cctips.digtaiwan.extra.FROM", 0));
        assertEquals("Riding the Taipei MRT", page.getStringExtra("com.cctips.digtaiwan.extra.TITLE"));
        assertEquals("https://content.example/digtw6/content/html/travel/4.html", page.getStringExtra("com.cctips.digtaiwan.extra.URL"));
    }

    @Test
    public void aCardWhoseLinkNoInstalledAppTakesOpensNothingAndTheNextCardStillOpens() throws Exception {
        HomeActivity home = AppHost.startToHome().home;
        home.findViewById(R.id.home_travel_helper_info).performClick();
        TravelInfoActivity info = AppHost.open(AppHost.nextStarted(home, 5000), TravelInfoActivity.class).get();
        RecyclerView cards = info.findViewById(R.id.travel_info_content);
        AppHost.pass(300);
        // From here on, only the app's own activities resolve, so an outside link has nowhere to
        // go.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // a card linking outside on a scheme no installed app takes
        View card = cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.travel_info_item_layout);
        // The card's tag is replaced by one whose link uses an unknown scheme. The click reads the
        // card from the tag.
        card.setTag(new Card(null, "8", "Tax refund app", "", "taxrefund://claim", "travel/1.png", true));
        card.performClick();
        AppHost.pass(200);
        // The screen stays open after the link fails to resolve.
        assertFalse(info.isFinishing());

        // The next card, with its original tag, still opens a web page.
        tap(cards, 1, R.id.travel_info_item_layout);
        AppHost.pass(200);
        assertEquals(WebActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }
}
