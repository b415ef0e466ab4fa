/*
 * Tests the currency exchange screen opened from Home's first travel-helper button. The tests
 * cover conversion both ways at the fetched rate, the cap on digits, behaviour without a server,
 * and changing the foreign currency through the list screen. openExchange captures Home's intent
 * once and then reuses it, so each later exchange screen is a new instance built from the same
 * extras. Amounts are typed one key at a time, so the screen reacts as it does to a user.
 */
package jp.co.valrarel.digtaiwan.face.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.valrarel.digtaiwan.AppHost;
import jp.co.valrarel.digtaiwan.R;
import jp.co.valrarel.digtaiwan.utility.Utilities;
import jp.co.valrarel.digtaiwan.view.Dialog;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    /**
     * Set by each test before openExchange, which clicks this Home's button.
     */
    private HomeActivity home;
    /**
     * Cached after the first click; the offline test assigns it directly, so openExchange reuses
     * that intent instead of clicking again.
     */
    private Intent exchangeIntent;

    @After
    public void serverBack() throws Exception {
        AppHost.startServer();
    }

    /** Opens the exchange screen as Home's Currency button does, and waits for its rates. */
    private ActivityController<CurrencyExchangeActivity> openExchange() {
        if (null == exchangeIntent) {
            home.findViewById(R.id.home_travel_helper_button_1).performClick();
            exchangeIntent = AppHost.nextStarted(home, 5000);
        }
        ActivityController<CurrencyExchangeActivity> exchange = AppHost.open(exchangeIntent, CurrencyExchangeActivity.class);
        // The progress view turning GONE signals that a rate is in place, which every later assert
        // depends on.
        AppHost.waitFor("the rates", 30000, () -> View.GONE == exchange.get().findViewById(R.id.progress).getVisibility());
        return exchange;
    }

    static String text(CurrencyExchangeActivity exchange, int id) {
        return ((TextView) exchange.findViewById(id)).getText().toString();
    }

    /** Empties the field, then types the digits into it one key at a time, as a user does. */
    static void type(CurrencyExchangeActivity exchange, int id, String digits) {
        EditText field = exchange.findViewById(id);
        field.requestFocus();
        field.setText("");
        for (char digit : digits.toCharArray()) {
            // Inserting at the cursor fires the text watchers once per digit, so a key that breaks
            // the limit is undone on its own and not the whole entry.
            field.getText().insert(field.getSelectionStart(), String.valueOf(digit));
        }
    }

    @Test
    public void amountsConvertBothWaysAtTheFetchedRateAndLongOnesAreRefused() throws Exception {
        home = AppHost.startToHome().home;
        CurrencyExchangeActivity exchange = openExchange().get();
        assertEquals("USD", text(exchange, R.id.currency_exchange_bottom_unit));
        assertTrue(text(exchange, R.id.currency_exchange_info_2).startsWith("1 USD = 32.4500 "));

        // 50 / 32.45 = 1.54 and 2 x 32.45 = 64.9: the results are truncated
        type(exchange, R.id.currency_exchange_top_value, "50");
        assertEquals("1", text(exchange, R.id.currency_exchange_bottom_value));
        type(exchange, R.id.currency_exchange_bottom_value, "2");
        assertEquals("64", text(exchange, R.id.currency_exchange_top_value));
        // an 11th digit, or a result of 11 digits: the key is undone
        type(exchange, R.id.currency_exchange_top_value, "12345678901");
        assertEquals("1234567890", text(exchange, R.id.currency_exchange_top_value));
        // 1234567890 / 32.45 = 38045235.7, truncated to 38045235.
        assertEquals("38045235", text(exchange, R.id.currency_exchange_bottom_value));
        type(exchange, R.id.currency_exchange_bottom_value, "1000000000");
        // The tenth 0 would make 1000000000 x 32.45 = 32450000000, 11 digits, so that key is
        // undone, and 100000000 x 32.45 = 3245000000 fits in 10 digits.
        assertEquals("100000000", text(exchange, R.id.currency_exchange_bottom_value));
        assertEquals("3245000000", text(exchange, R.id.currency_exchange_top_value));
        // the bottom amount is made the same text as the top one: it still converts
        type(exchange, R.id.currency_exchange_top_value, "1");
        // 1 / 32.45 = 0.03, truncated to 0.
        assertEquals("0", text(exchange, R.id.currency_exchange_bottom_value));
        EditText bottom = exchange.findViewById(R.id.currency_exchange_bottom_value);
        bottom.requestFocus();
        bottom.getText().replace(0, 1, "1");
        // After the edit, 1 x 32.45 = 32.45, truncated to 32.
        assertEquals("32", text(exchange, R.id.currency_exchange_top_value));
    }

    @Test
    public void withoutNetworkTheStoredRatesAreUsedOrDg002ClosesTheScreen() throws Exception {
        home = AppHost.startToHome().home;
        AppHost.stopServer();
        home.findViewById(R.id.home_travel_helper_button_1).performClick();
        exchangeIntent = AppHost.nextStarted(home, 5000);
        CurrencyExchangeActivity none = AppHost.open(exchangeIntent, CurrencyExchangeActivity.class).get();
        AppHost.waitFor("the error dialog", 30000, () -> null != ShadowDialog.getLatestDialog());
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        assertEquals(Dialog.DIALOG_TYPE.DG002, dialog.getDialogType());
        ((Button) dialog.findViewById(R.id.dialog_button_left)).performClick();
        // The left button of DG002 closes only the exchange screen, and Home stays open.
        assertTrue(none.isFinishing());
        assertFalse(home.isFinishing());

        AppHost.startServer();
        // This run fetches while the server is up and leaves the rates stored for the offline run
        // after it.
        openExchange();
        AppHost.stopServer();
        CurrencyExchangeActivity stored = openExchange().get();
        type(stored, R.id.currency_exchange_bottom_value, "10");
        // 10 x 32.45 = 324.5 at the stored rate, truncated to 324.
        assertEquals("324", text(stored, R.id.currency_exchange_top_value));
    }

    @Test
    public void aCurrencyPickedInTheListIsKeptAndFetched() throws Exception {
        home = AppHost.startToHome().home;
        ActivityController<CurrencyExchangeActivity> exchange = openExchange();
        exchange.get().findViewById(R.id.currency_exchange_bottom_unit).performClick();
        Intent started = AppHost.nextStarted(exchange.get(), 5000);
        // The list is given the current selection as the code US, and row 1 is expected to be
        // checked for it.
        assertEquals("US", started.getStringExtra("com.cctips.digtaiwan.extra.CODE"));
        // Paused before the list opens and resumed only after its result is delivered, as when the
        // list covers the exchange screen.
        exchange.pause();
        CurrencyListActivity list = AppHost.open(started, CurrencyListActivity.class).get();
        RecyclerView rows = list.findViewById(R.id.currency_list);
        assertEquals(4, rows.getAdapter().getItemCount());
        AppHost.pass(300);
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.currency_check).getVisibility());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.pass(100);
        AppHost.returnResult(exchange.get(), started, list);
        exchange.resume();
        AppHost.waitFor("the new rates", 30000, () -> "JPY".equals(text(exchange.get(), R.id.currency_exchange_bottom_unit)));
        // The pick is saved as JP under curr_pref, and the bottom unit reads JPY once the new rate
        // has been fetched.
        assertEquals("JP", Utilities.getStringFromSharedPreferences(home, "APP_DATA", "curr_pref"));
        type(exchange.get(), R.id.currency_exchange_bottom_value, "1000");
        // 1000 at the newly fetched rate gives 208 after truncation.
        assertEquals("208", text(exchange.get(), R.id.currency_exchange_top_value));
    }
}
