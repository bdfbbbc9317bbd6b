/*
 * Drives MainActivity through the Genova parking and ZTL flows with Robolectric. Each test opens a
 * service from a home card with openService, adds a plate, fills a card's zone through its dialog,
 * buys, and then checks the SMS sent and the rows DBHelper stored. A local BackendServer is
 * started in setUp and handed back in tearDown. Tests that need a changed catalogue stop it and
 * start another over a temporary folder, so the backend field is reassigned. The static helpers
 * find rows and cards by their shown text, click the first view that has a click listener, and
 * idle the main looper so dialogs and toasts are up before the asserts.
 */
package it.h3g.mobileticketing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.support.v7.widget.SearchView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.h3g.mobileticketing.fragments.MenuFragment;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParcheggiZtlTest {
    /**
     * The backend the app talks to. Tests that serve a changed catalogue stop it and put a new one
     * here, so tearDown always hands back the one in use.
     */
    private BackendServer backend;

    /** The catalogue backend, on 127.0.0.1: it serves the bundled catalogue. */
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        backend = AppHost.startBackend();
    }

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards; each replaced
     * backend gets its own folder from it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AppHost.restoreBackend(backend);
    }

    /** Clicks the row of rv that shows text (on its view that has a click listener). */
    static void clickRow(RecyclerView rv, String text) {
        // Delegates with 500 ms of looper time after the click.
        clickRow(rv, text, 500);
    }

    /** Clicks the row of rv that shows text, then runs the main looper for about ms, if any. */
    static void clickRow(RecyclerView rv, String text, long ms) {
        // Only rows attached as children of rv are searched, so the row must be laid out. The wait
        // covers the list's first binding, and the AssertionError lists every text shown when no
        // row contains text.
        AppHost.waitFor(() -> rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (AppHost.texts(row).contains(text)) {
                // The listener may sit on a child rather than on the row's root, so the click goes
                // to the first view with one, in depth-first order.
                View c = clickable(row);
                c.performClick();
                // With ms of 0 nothing runs on the looper, so the caller sees the state just after
                // the click, before any delayed callback.
                if (ms > 0)
                    AppHost.idle(ms);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + AppHost.texts(rv));
    }

    /**
     * Depth-first, pre-order search: v itself if it has a click listener, otherwise the first such
     * view among its descendants in child order, or null when there is none.
     */
    static View clickable(View v) {
        if (v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null)
                    return c;
            }
        return null;
    }

    /**
     * Opens the service of a city from the home card launch, past its first-time tutorial; service
     * names the service to choose when the city has more than one of that type.
     */
    static MainActivity openService(String launch, String city, String service, int listId) {
        // Steps through the home card, the city row and, when service is given, the service row,
        // each clicked in the same rv_list_citta list.
        MainActivity main = AppHost.startMain();
        AppHost.tapHomeCard(main, launch);
        clickRow(main.findViewById(R.id.rv_list_citta), city);
        if (service != null) {
            // The wait is for the service name to show anywhere in the window; the row is then
            // clicked in the rv_list_citta list.
            AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(service));
            clickRow(main.findViewById(R.id.rv_list_citta), service);
        }
        // The tutorial's continue button comes up after a delay, so the code waits for it instead
        // of looking it up at once.
        AppHost.waitFor(() -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        // Done only when the screen with listId is up and the continue button is gone; the extra
        // idle lets the list bind its cards.
        AppHost.waitFor(() -> main.findViewById(listId) != null && main.findViewById(R.id.b_continue) == null);
        AppHost.idle(300);
        return main;
    }

    /** The card of rv whose title is title. */
    static View card(RecyclerView rv, String title) {
        // Walks every adapter position rather than only the attached children, and matches
        // tv_title exactly, so a title must be given in full.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View c = AppHost.row(rv, i);
            if (((TextView) c.findViewById(R.id.tv_title)).getText().toString().equals(title))
                return c;
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Clicks the row of the city or service list that opens screen, and goes back as soon as the
     * screen is there: before the 350 ms after which its first-time tutorial opens.
     */
    static void openAndLeaveAtOnce(MainActivity main, String row, Class<?> screen) {
        // There is no idle after the click. The next line commits the row's transaction at once,
        // and the screen is checked and left before the looper reaches the tutorial's 350 ms
        // delay.
        clickRow(main.findViewById(R.id.rv_list_citta), row, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.isInstance(AppHost.top(main)));
        main.onBackPressed();
        // 600 ms runs the looper past the 350 ms tutorial delay, so any callback still queued by
        // the left screen runs now, after that screen is gone.
        AppHost.idle(600);
        assertFalse(screen.isInstance(AppHost.top(main)));
    }

    /** A Genova parking item without zones. */
    static final String NO_ZONE = "{\"id\":205,\"service\":2,\"description\":\"Sosta libera\",\"name\":\"Libera\",\"currency\":\"€\","
            + "\"duration\":{\"type\":\"fromPurchaseTime\",\"description\":\"1 ora\",\"interval\":3600}}";

    /** Serves, in place of the bundled catalogue, one whose Genova Parcheggi also has the item without zones. */
    void serveParkingWithoutZoneItem() throws Exception {
        // Appends NO_ZONE to the items of service 2 in the bundled catalogue JSON.
        JSONObject services = AppHost.bundledServices();
        AppHost.service(services, 2).getJSONArray("items").put(new JSONObject(NO_ZONE));
        // The running backend is stopped, and a new one serves the changed JSON from a fresh
        // temporary folder. The field now holds it, so tearDown restores that one.
        backend.stop();
        backend = AppHost.startBackend(tmp.newFolder(), services);
    }

    /**
     * The drawable resource id the star image was created from, compared with R.drawable values
     * such as star_azure and star_azure_full.
     */
    static int star(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.iv_preferiti)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The latest alert dialog created, which can be one already dismissed; a test that needs it
     * closed checks isShowing.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Adds the first plate with the plate card's form. */
    static void addFirstPlate(MainActivity main, String plate, String description) {
        // A null description, as some tests pass, is handed to setText as it is and leaves the
        // field empty.
        View form = main.findViewById(R.id.rl_aggiungi_targa);
        form.findViewById(R.id.iv).performClick();
        type(form, R.id.et_targa, plate);
        type(form, R.id.et_description, description);
        form.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(300);
    }

    /** Types a bay in the V zone dialog of card and presses OK. */
    static void enterBay(View card, String bay) {
        // ll_zone opens the card's zone dialog. For a bay card it holds the EditText et and the OK
        // button b_ok, each read from the latest dialog.
        card.findViewById(R.id.ll_zone).performClick();
        AppHost.idle(200);
        ((EditText) dialog().findViewById(R.id.et)).setText(bay);
        dialog().findViewById(R.id.b_ok).performClick();
        AppHost.idle(200);
    }

    static String zone(View card) {
        return ((TextView) card.findViewById(R.id.tv_zone)).getText().toString();
    }

    static String price(View card) {
        return ((TextView) card.findViewById(R.id.tv_price2)).getText().toString();
    }

    /** Taps buy, answers yes to the purchase question, and gives the SMS it sent. */
    static ShadowSmsManager.TextSmsParams buy(View card) {
        SmsHost.manageSms();
        // Compared by identity below, so buy fails unless this purchase recorded a new SMS entry.
        Object before = SmsHost.lastSent();
        card.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        ShadowSmsManager.TextSmsParams sent = SmsHost.lastSent();
        assertNotSame(before, sent);
        return sent;
    }

    /**
     * The plate is shown upper-cased with its description capitalised. Bay b7 becomes B007 (letter
     * upper-cased, number padded to three digits) and sets the 1,80 € price. The star and the
     * purchase both keep item 204 with that bay text.
     */
    @Test
    public void parkingBayZoneBuysWithPlateAndStar() {
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        addFirstPlate(main, "ab123cd", "casa MIA");
        View mine = main.findViewById(R.id.rl_mia_targa);
        assertEquals(View.VISIBLE, mine.getVisibility());
        assertEquals("AB123CD\nCasa mia\n", AppHost.texts(mine));

        View stallo = card(main.findViewById(R.id.rv_parcheggi), "Sosta su stallo numerato - 1 ora");
        // Before a bay is entered, the card shows the prompt and no price.
        assertEquals("Inserisci stallo", zone(stallo));
        assertEquals("", price(stallo));
        enterBay(stallo, "b7");
        assertEquals("B007", zone(stallo));
        assertEquals("1,80 €", price(stallo));
        // A valid bay closes the dialog.
        assertFalse(dialog().isShowing());

        stallo.findViewById(R.id.iv_preferiti).performClick();
        // The favourite is keyed by item 204, zone id 10211 and the bay text.
        assertTrue(DBHelper.getInstance(main).isInFavourite(204, 10211, "B007"));

        ShadowSmsManager.TextSmsParams sms = buy(stallo);
        assertEquals("4899002", sms.getDestinationAddress());
        // The SMS text is the keyword, the plate and the bay, sent to the item's number.
        assertEquals("STALLO AB123CD B007", sms.getText());
        DBHelper.Acquisti bought = DBHelper.getInstance(main).getAllPurchasedServices().get(0);
        assertEquals(204, bought.getServiceItemId());
        assertEquals("B007", bought.getZoneText());
        assertEquals("AB123CD", bought.getTarga());
        assertEquals("4899002", bought.getTelephone());
    }

    /**
     * Each bad bay opens an alert and leaves the prompt in place. b121 is one past B120, the top
     * of the B range accepted below. "a" has no number, and the last entry is empty.
     */
    @Test
    public void bayOutOfRangeOrUnknownZoneShowsErrorAlert() {
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        View stallo = card(main.findViewById(R.id.rv_parcheggi), "Sosta su stallo numerato - 1 ora");
        String error = main.getString(R.string.alert_message_zone_validation_error_message);
        for (String bay : new String[]{"b121", "c0", "d5", "a", ""}) {
            enterBay(stallo, bay);
            // The bay is the assertion message, so a failure names the case.
            assertEquals(bay, error, shadowOf(dialog()).getMessage());
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Inserisci stallo", zone(stallo));
        }
        // The range ends are accepted; the letter picks the zone's own range.
        enterBay(stallo, "A50");
        assertEquals("A050", zone(stallo));
        enterBay(stallo, "b120");
        assertEquals("B120", zone(stallo));
    }

    /**
     * Zones are listed in the order 1, 2, 3, and picking position 1 sets Zona 2 - Foce at 2,00 €.
     * Buying with no plate shows an alert and sends nothing. Once a plate is added, the SMS ends
     * with Z2 and zone id 10202 is stored.
     */
    @Test
    public void zoneListIsOrderedAndBuyWithoutPlateIsRefused() {
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        View zone = card(main.findViewById(R.id.rv_parcheggi), "Sosta oraria per zona - 1 ora");
        zone.findViewById(R.id.ll_zone).performClick();
        AppHost.idle(200);
        ListView lv = dialog().findViewById(R.id.lv_zone);
        assertEquals("Zona 1 - Centro storico", lv.getItemAtPosition(0));
        assertEquals("Zona 2 - Foce", lv.getItemAtPosition(1));
        assertEquals("Zona 3 - Sampierdarena", lv.getItemAtPosition(2));
        // performItemClick at position 1 selects the second zone; OK then applies it to the card.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        dialog().findViewById(R.id.b_ok).performClick();
        AppHost.idle(200);
        assertEquals("Zona 2 - Foce", zone(zone));
        assertEquals("2,00 €", price(zone));

        Object before = SmsHost.lastSent();
        zone.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        assertEquals(main.getString(R.string.alert_message_no_vehicles_inserted), shadowOf(dialog()).getMessage());
        // Still the same object as before the tap, so no SMS was recorded.
        assertSame(before, SmsHost.lastSent());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        addFirstPlate(main, "ab123cd", null);
        assertEquals("SOSTA AB123CD Z2", buy(zone).getText());
        assertEquals(10202, DBHelper.getInstance(main).getAllPurchasedServices().get(0).getZoneId());
    }

    /**
     * The item with a plate-dependent price shows a text in place of a price. After a second plate
     * is added from the plate list and chosen with its radio button, the ZTL SMS carries that
     * plate and not the first one.
     */
    @Test
    public void ztlBuySendsPreferredPlate() {
        MainActivity main = openService("openZtl", "Genova", null, R.id.rv_ztl);
        RecyclerView rv = main.findViewById(R.id.rv_ztl);
        assertEquals("Dipende dalla targa", price(card(rv, "Accesso ospiti residenti")));
        assertEquals("5,00 €", price(card(rv, "Accesso giornaliero")));

        card(rv, "Accesso giornaliero").findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        assertEquals(main.getString(R.string.alert_message_no_vehicles_inserted), shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        addFirstPlate(main, "ab123cd", "");
        // A second plate from the plate list's own add row, then chosen as the preferred one.
        main.findViewById(R.id.rl_mia_targa).performClick();
        AppHost.idle(200);
        RecyclerView plates = main.findViewById(R.id.rv_targhe);
        // Position 1 of the plate list is its add row here, after the one plate already stored;
        // once the new plate is saved, position 1 holds it, as checked below.
        View add = AppHost.row(plates, 1);
        add.findViewById(R.id.iv).performClick();
        type(add, R.id.et_targa, "ZZ999ZZ");
        type(add, R.id.et_description, "Furgone");
        add.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(300);
        assertEquals(2, DBHelper.getInstance(main).getAllVehicles().size());
        main.findViewById(R.id.rl_mia_targa).performClick();
        AppHost.idle(200);
        assertEquals("ZZ999ZZ\nFurgone\n", AppHost.texts(AppHost.row(plates, 1)));
        // rb_select on the new plate makes it the preferred one; the header then shows it.
        AppHost.row(plates, 1).findViewById(R.id.rb_select).performClick();
        AppHost.idle(200);
        assertEquals("ZZ999ZZ\nFurgone\n", AppHost.texts(main.findViewById(R.id.rl_mia_targa)));

        ShadowSmsManager.TextSmsParams sms = buy(card(rv, "Accesso giornaliero"));
        assertEquals("4899004", sms.getDestinationAddress());
        // The SMS carries the preferred plate, ZZ999ZZ, followed by G.
        assertEquals("ZTL ZZ999ZZ G", sms.getText());
        assertEquals("ZZ999ZZ", DBHelper.getInstance(main).getAllPurchasedServices().get(0).getTarga());
    }
    @Test
    public void firstZoneAndStreetListZonesBuy() {
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        addFirstPlate(main, "ab123cd", null);
        RecyclerView rv = main.findViewById(R.id.rv_parcheggi);
        // typez N: no zone to choose, the first zone is the one bought.
        View blue = card(rv, "Sosta Blu Area Centro - 1 ora");
        assertEquals(View.GONE, blue.findViewById(R.id.ll_zone).getVisibility());
        assertEquals("SOSTA AB123CD Centro", buy(blue).getText());

        // typez A: the street is picked from the autocomplete's suggestions.
        View street = card(rv, "Sosta per via - 2 ore");
        street.findViewById(R.id.ll_zone).performClick();
        AppHost.idle(200);
        AutoCompleteTextView actv = dialog().findViewById(R.id.actv);
        // The autocomplete's adapter holds 5 streets.
        assertEquals(5, actv.getAdapter().getCount());
        actv.setText("Via Balbi");
        // No dropdown is shown, so the item click listener is called directly, with position and
        // id 1 and null views. The text is set first, as a user's pick would leave it.
        actv.getOnItemClickListener().onItemClick(null, null, 1, 1);
        dialog().findViewById(R.id.b_ok).performClick();
        AppHost.idle(200);
        assertEquals("Via Balbi", zone(street));
        assertEquals("3,50 €", price(street));
        // The SMS ends with V02 for Via Balbi rather than with the street's name.
        assertEquals("SOSTA2H AB123CD V02", buy(street).getText());
        // Index 1 holds the street purchase, the second one made in this test.
        assertEquals(10206, DBHelper.getInstance(main).getAllPurchasedServices().get(1).getZoneId());
    }

    /**
     * Taps a row and goes back before the tutorial opens, once for parking and once for ZTL.
     * Uncaught exceptions reach the default handler, which collects them here, and the list must
     * stay empty.
     */
    @Test
    public void leavingParkingOrZtlBeforeItsTutorialOpensKeepsTheAppRunning() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaced for the test and restored in finally even when a step fails, so later tests
        // keep the runner's handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity main = AppHost.startMain();
            AppHost.tapHomeCard(main, "openParking");
            clickRow(main.findViewById(R.id.rv_list_citta), "Genova");
            openAndLeaveAtOnce(main, "Genova Parcheggi", ParcheggiFragment.class);
            // Backs out through the stacked list screens until the home menu is on top.
            while (!(AppHost.top(main) instanceof MenuFragment)) {
                main.onBackPressed();
                AppHost.idle(100);
            }
            AppHost.tapHomeCard(main, "openZtl");
            // ZTL has no service choice, so the city row opens ZtlFragment itself.
            openAndLeaveAtOnce(main, "Genova", ZtlFragment.class);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print the collected crashes.
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * For an item without zones, the star shows a toast and stores no favourite. Buy shows an
     * alert with the same text, sends no SMS and leaves the button clickable.
     */
    @Test
    public void itemWithoutZoneIsNotAvailableToStarOrBuy() throws Exception {
        serveParkingWithoutZoneItem();
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        addFirstPlate(main, "ab123cd", null);
        View free = card(main.findViewById(R.id.rv_parcheggi), "Sosta libera");
        String notAvailable = main.getString(R.string.alert_message_biglietto_non_disponibile);

        free.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
        // getAllFavourites gives null, not an empty list, when nothing is stored.
        assertNull(DBHelper.getInstance(main).getAllFavourites());

        Object before = SmsHost.lastSent();
        free.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        assertEquals(notAvailable, shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(free.findViewById(R.id.b_acquista).isClickable());
        assertSame(before, SmsHost.lastSent());
    }

    /**
     * The blue item's card, once starred, is rebound to the zone-list item by a second search. It
     * must then show the empty star and the prompt, and buy gives a toast and starts no activity.
     */
    @Test
    public void searchRebindsACardWithoutTheStarOrZoneOfItsLastRow() throws Exception {
        serveParkingWithoutZoneItem();   // a fifth item: the search shows
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        addFirstPlate(main, "ab123cd", null);
        RecyclerView rv = main.findViewById(R.id.rv_parcheggi);
        SearchView sv = main.findViewById(R.id.sv);
        // With submit false the query filters as set, without a submit.
        sv.setQuery("blu", false);
        // The count is waited for before the row is read.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        View blue = AppHost.row(rv, 0);
        blue.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_azure_full, star(blue));

        // The same card, now for the zone-list item: no star, no zone, and buy asks for the zone.
        sv.setQuery("oraria", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        View zone = AppHost.row(rv, 0);
        // The recycler view reuses the same view for the new item.
        assertSame(blue, zone);
        assertEquals(R.drawable.star_azure, star(zone));
        assertEquals("Inserisci stallo", zone(zone));
        zone.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        assertEquals(main.getString(R.string.alert_message_no_zona_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        assertTrue(zone.findViewById(R.id.b_acquista).isClickable());
    }

    /**
     * With the backend down, the app runs on the bundled catalogue; a changed backend is then
     * started. Buy first asks for an update, whose reload brings 5 items, and the search must then
     * run over those 5.
     */
    @Test
    public void searchAfterASyncRunsOverTheSyncedItems() throws Exception {
        backend.stop();
        backend = null;
        AppHost.backendUnreachable();   // the bundled catalogue, not up to date
        MainActivity main = openService("openParking", "Genova", "Genova Parcheggi", R.id.rv_parcheggi);
        RecyclerView rv = main.findViewById(R.id.rv_parcheggi);
        // Kept from before the reload, to check afterwards that it is still clickable.
        View buy = card(rv, "Sosta Blu Area Centro - 1 ora").findViewById(R.id.b_acquista);

        // The backend's catalogue has two other blue areas in place of the Centro one.
        JSONObject services = AppHost.bundledServices();
        JSONArray items = AppHost.service(services, 2).getJSONArray("items");
        // Copies of item 0, the Centro area, with ids 205 and 206, descriptions Sosta Blu Area 205
        // and 206, and first zone ids 20500 and 20600.
        for (int id : new int[]{205, 206}) {
            JSONObject item = new JSONObject(items.getJSONObject(0).toString()).put("id", id).put("description", "Sosta Blu Area " + id);
            item.getJSONObject("zone").getJSONArray("zones").getJSONObject(0).put("id", id * 100);
            items.put(item);
        }
        // Removing item 0 drops Centro: the 4 bundled items, plus 2, minus 1, give the 5 the
        // reload waits for.
        items.remove(0);
        backend = AppHost.startBackend(tmp.newFolder(), services);

        buy.performClick();
        AppHost.idle(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // update first
        AppHost.waitFor("the reload", () -> rv.getAdapter().getItemCount() == 5);
        assertTrue(buy.isClickable());
        SearchView sv = main.findViewById(R.id.sv);
        sv.setQuery("blu", false);
        // Waits for the count to change, then expects 2, the two new blue areas, with Centro gone.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() != 5);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(AppHost.texts(rv).contains("Sosta Blu Area 205"));
        sv.setQuery("", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() != 2);
        // An empty query lists the 5 synced items again.
        assertEquals(5, rv.getAdapter().getItemCount());
    }
}
