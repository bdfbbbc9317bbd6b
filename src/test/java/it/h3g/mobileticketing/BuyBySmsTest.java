/*
 * Drives SMS purchases end to end under Robolectric, from a later start of the app to the reply
 * that confirms a purchase. Before each test, setUp clears the app's static state and the recorded
 * SMS, then starts a local backend serving the bundled catalogue. The static helpers walk the
 * screens in order: allowSms answers the start's prompt, openTickets reaches the ticket list, buy
 * taps Acquista and confirms, and purchases and confirmed read what DBHelper stored. SmsHost
 * records what the app sends and delivers sent reports and replies, and the tests check those
 * along with dialogs, toasts and log tags.
 */
package it.h3g.mobileticketing;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.h3g.mobileticketing.fragments.SostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying by SMS from the app's start: bus tickets (TrasportiUrbaniFragment), recharging bays
 * (SostaConRicaricaFragment), the SMS sent, and the reply SMS that confirms the purchase. The
 * catalogue comes from the backend stand-in on 127.0.0.1, so the data counts as up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyBySmsTest {

    /**
     * The backend of the current test. A test may stop it and replace it, or set it to null, and
     * tearDown stops whatever it holds last.
     */
    private BackendServer backend;

    /**
     * Folders for a changed catalogue handed to AppHost.startBackend; JUnit deletes them after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Static state goes first, so that singletons and listeners left by an earlier test are
        // gone before this test touches the app.
        AppHost.newProcess();
        // Without this, an SMS from an earlier test could make checks like
        // assertNull(SmsHost.lastSent()) fail.
        SmsHost.clear();
        // The backend must be running and set as the app's base URL before startMain, so the
        // catalogue the app loads at start comes from it.
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // Accepts null, as left by searchAfterASyncRunsOverTheSyncedTickets if it fails between
        // stopping and restarting. Without this call, RestApiManager.mBaseUrl would keep this
        // test's port into the next test.
        AppHost.restoreBackend(backend);
    }

    /**
     * Matches by contains on the row's visible texts, so "Genova" finds any row that shows the
     * word.
     */
    static View rowWithText(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Only rows that are already bound are searched; a row with a null holder, for example
            // one scrolled off, is skipped rather than scrolled to as AppHost.row would do.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && AppHost.texts(h.itemView).contains(text))
                return h.itemView;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The start's SMS prompt: the user taps SI' and the system grants the three SMS permissions. */
    static void allowSms(MainActivity main) {
        // The prompt can appear after startMain returns, so the main looper runs until a dialog
        // exists.
        AppHost.waitFor("the SMS prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Robolectric does not answer a permission request by itself. The test grants exactly the
        // permissions the app asked for, then calls the result back by hand with request code 1.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for each
        // permission.
        int[] granted = new int[asked.length];
        main.onRequestPermissionsResult(1, asked, granted);
        AppHost.idle(100);
    }

    /** Home, then a city (and its service when the city has more than one), past the tutorial. */
    static TrasportiUrbaniFragment openTickets(MainActivity main, String city, String service) {
        AppHost.tapHomeCard(main, "openTicket");
        rowWithText(main.findViewById(R.id.rv_list_citta), city).performClick();
        AppHost.idle(300);
        // A city with more than one service lists its services in the same rv_list_citta, so the
        // second tap searches that list again.
        if (service != null) {
            rowWithText(main.findViewById(R.id.rv_list_citta), service).performClick();
            AppHost.idle(300);
        }
        // The first-time tutorial opens after a delay, so the looper runs until its continue
        // button exists.
        AppHost.waitFor(() -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        AppHost.idle(300);
        // Searches every fragment of the manager and returns the first TrasportiUrbaniFragment
        // found.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TrasportiUrbaniFragment)
                return (TrasportiUrbaniFragment) f;
        throw new AssertionError("no TrasportiUrbaniFragment");
    }

    /**
     * Taps what opens screen, and goes back as soon as the screen is there: before the 350 ms
     * after which its first-time tutorial opens.
     */
    static void openAndLeaveAtOnce(MainActivity main, View tap, Class<?> screen) {
        tap.performClick();
        // Commits the fragment change at once without running the looper, so the back press lands
        // before the tutorial's delayed task can run.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.isInstance(AppHost.top(main)));
        main.onBackPressed();
        // 600 ms outlasts the tutorial's 350 ms delay, so a task that still fires after the screen
        // has gone gets its chance to crash here.
        AppHost.idle(600);
        assertFalse(screen.isInstance(AppHost.top(main)));
    }

    static int star(View row) {
        // Compares as the resource id the star's drawable was created from, which tests match
        // against R.drawable.star_orange or star_orange_full.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_preferiti)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog latestDialog() {
        // Only the newest AlertDialog is returned, so callers read it right after the tap that
        // opens it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText(AlertDialog d) {
        return AppHost.texts(d.getWindow().getDecorView());
    }

    /** Taps Acquista on the row, then Sì on the confirm dialog. */
    static void buy(View row) {
        row.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(100);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    static List<DBHelper.Acquisti> purchases() {
        List<DBHelper.Acquisti> list = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAllPurchasedServices();
        // Stands in an empty list for the null that the database call can return, so isEmpty and
        // get(0) work on it.
        return list != null ? list : java.util.Collections.emptyList();
    }

    static boolean confirmed(DBHelper.Acquisti a) {
        // Reads the purchase from the database again by id, because a was read before the reply
        // arrived and would still show the old state.
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getPurchasedService(a.getId()).getConfirmed();
    }

    static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        // One message per line, so that contains finds an event name or a purchase id logged under
        // the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void busTicketBoughtBySmsConfirmedByTheReply() throws Exception {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        View row = rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti");
        assertTrue(AppHost.texts(row).contains("2,00 €"));
        row.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(100);
        // The confirm dialog names the number and the SMS text before anything is sent.
        assertTrue(dialogText(latestDialog()).contains("al numero 4899001 con il testo \"AMT 100\""));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // After the positive button, a new dialog confirms that the SMS went out.
        assertTrue(dialogText(latestDialog()).contains("SMS inviato"));
        assertEquals("4899001", SmsHost.lastSent().getDestinationAddress());
        assertEquals("AMT 100", SmsHost.lastSent().getText());
        // The purchase itself is logged under the analytics tag, separately from the reply that
        // comes later.
        assertTrue(logs("FirebaseAnalytics").contains("buy_ticket_android"));

        // The unconfirmed purchase; the radio reports the SMS sent and the receiver gets its id.
        DBHelper.Acquisti a = purchases().get(0);
        assertEquals(1, purchases().size());
        assertEquals(101, a.getServiceItemId());
        assertEquals("4899001", a.getTelephone());
        assertFalse(confirmed(a));
        // Fires the radio's sent report for the last SMS; the receiver logs the purchase id that
        // the report's intent carries.
        SmsHost.reportSent();
        assertTrue(logs("SMSSentBroadcastReceive").contains("purchaseId " + a.getId()));

        // The reply from the service's number (+39 prefix) with the purchase day confirms it.
        SmsHost.receive("+394899001", "AMT Genova: biglietto 100 minuti del " + a.getDateAsString() + " ore 10:00");
        // The sender matches only once the +39 prefix is set aside, and the text carries the
        // purchase day, so the stored purchase is now confirmed.
        assertTrue(confirmed(a));
        assertTrue(logs("FirebaseAnalytics").contains("buy_ticket_response"));
    }

    @Test
    public void replyWithoutDateConfirmsNothingThenBySenderName() {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        buy(rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti"));
        DBHelper.Acquisti a = purchases().get(0);

        // The first reply carries no date, so it confirms nothing.
        SmsHost.receive("AMTGenova", "Biglietto AMT 100 valido 100 minuti");
        assertFalse(confirmed(a));
        // The second reply comes from a sender name, not a number, with the date written with
        // dashes in place of slashes, as d-m-y for d/m/y, and it still confirms.
        SmsHost.receive("AMTGenova", "Biglietto AMT 100 del " + a.getDateAsString().replace('/', '-'));
        assertTrue(confirmed(a));
    }

    @Test
    public void replyWithTheDateGluedToAWordConfirmsTheSendersOnlyPurchase() {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        buy(rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti"));
        DBHelper.Acquisti a = purchases().get(0);

        // The date follows "dal:" with no space. The sender has this single purchase, which the
        // reply confirms.
        SmsHost.receive("4899001", "AMT Genova: biglietto 100 minuti valido dal:" + a.getDateAsString());
        assertTrue(confirmed(a));
    }

    @Test
    public void twoSmsEachReportTheirOwnPurchaseAndAFailureShowsOneAlert() throws Exception {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        buy(rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti"));
        buy(rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti"));
        // The two ids are sorted with min and max, so the test does not depend on the order in
        // which purchases() returns them.
        long first = Math.min(purchases().get(0).getId(), purchases().get(1).getId());
        long second = Math.max(purchases().get(0).getId(), purchases().get(1).getId());

        // The second SMS's report carries the second purchase, and one receiver handles it.
        SmsHost.reportSent();
        assertTrue(logs("SMSSentBroadcastReceive").contains("purchaseId " + second));
        assertFalse(logs("SMSSentBroadcastReceive").contains("purchaseId " + first));
        // Buying twice must leave a single receiver for incoming SMS, not one per purchase.
        assertEquals(1, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION)).count());

        // The radio reports a failure with its own code: the purchase error shows, once.
        String error = main.getString(R.string.alert_errore_acquisto);
        // Counting every dialog shown, not just the latest, proves the failure gives one alert and
        // not one per pending purchase.
        SmsHost.reportFailed(main, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppHost.texts(d.getWindow().getDecorView()).contains(error)).count());
    }

    @Test
    public void codeTicketAsksTheCodeAndRefusesAnEmptyOne() {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Savona", "Bus Riviera").getView();
        View buy = rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto extraurbano a tratta")
                .findViewById(R.id.b_acquista);
        // Annulla, or back, closes the code dialog: the buy button works again.
        buy.performClick();
        AppHost.idle(100);
        latestDialog().findViewById(R.id.b_annulla).performClick();
        AppHost.idle(100);
        // Each way out of the code dialog makes the buy button clickable again; if not, later taps
        // would do nothing.
        assertTrue(buy.isClickable());
        buy.performClick();
        AppHost.idle(100);
        latestDialog().onBackPressed();
        AppHost.idle(100);
        assertTrue(buy.isClickable());

        buy.performClick();
        AppHost.idle(100);
        AlertDialog codeDialog = latestDialog();
        // An empty code gives a toast, leaves the dialog open and sends no SMS.
        codeDialog.findViewById(R.id.b_ok).performClick();
        AppHost.idle(100);
        assertEquals("Inserisci il codice", ShadowToast.getTextOfLatestToast());
        assertTrue(codeDialog.isShowing());
        assertNull(SmsHost.lastSent());

        ((EditText) codeDialog.findViewById(R.id.et)).setText("4521");
        codeDialog.findViewById(R.id.b_ok).performClick();
        AppHost.idle(100);
        assertTrue(dialogText(latestDialog()).contains("Vuoi procedere con l'acquisto?"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals("4899007", SmsHost.lastSent().getDestinationAddress());
        assertEquals("RIVIERA 4521", SmsHost.lastSent().getText());
        // The code dialog closes only after the SMS has been sent.
        assertFalse(codeDialog.isShowing());
        assertEquals(701, purchases().get(0).getServiceItemId());
    }

    @Test
    public void rechargingBayTypedPickedAndBought() {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        AppHost.tapHomeCard(main, "openParkingRecharge");
        AppHost.waitFor(() -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        AppHost.idle(300);
        AutoCompleteTextView actv = main.findViewById(R.id.actv);
        // Typing filters the bays of the catalogue; the list is built off the main thread, so the
        // looper runs until it holds four entries.
        actv.setText("GE00");
        AppHost.waitFor(() -> actv.getAdapter().getCount() == 4);
        assertEquals("GE002", actv.getAdapter().getItem(1));
        actv.showDropDown();
        AppHost.idle(100);
        assertTrue(actv.isPopupShowing());
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);   // the user taps GE002
        AppHost.idle(100);
        View card = main.findViewById(R.id.sosta_con_ricarica_card_layout);
        assertEquals("GE002", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(AppHost.texts(card).contains("2,00"));

        // buy works on the card because the card holds its own b_acquista.
        buy(card);
        assertEquals("4899005", SmsHost.lastSent().getDestinationAddress());
        assertEquals("RICARICA GE002 1H", SmsHost.lastSent().getText());
        assertEquals(10502, purchases().get(0).getZoneId());
    }

    @Test
    public void ticketScreenHeaderSearchStarAndSmsAppWhenNotManaged() {
        MainActivity main = AppHost.startMain();
        // The negative answer leaves SMS unmanaged, so buying later opens the SMS app instead of
        // sending from the app.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // SMS not managed
        AppHost.idle(100);
        View screen = openTickets(main, "Genova", null).getView();
        ShadowApplication app = shadowOf(main.getApplication());

        screen.findViewById(R.id.iv_telefono).performClick();
        assertEquals("tel:0109990001", app.getNextStartedActivity().getDataString());
        screen.findViewById(R.id.iv_mail).performClick();
        // The mail icon starts a chooser, so the mail intent sits in its EXTRA_INTENT.
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@amt-genova.example", mail.getData().getSchemeSpecificPart());
        // The logo text is set later, so the looper runs until it shows.
        AppHost.waitFor(() -> "AMT Genova".equals(((TextView) screen.findViewById(R.id.tv_logo)).getText().toString()));

        // Five tickets: the search shows; "notturno" leaves one.
        SearchView sv = screen.findViewById(R.id.sv);
        assertEquals(View.VISIBLE, sv.getVisibility());
        RecyclerView rv = screen.findViewById(R.id.rv_trasporti);
        sv.setQuery("notturno", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        AppHost.idle(100);
        View row = rowWithText(rv, "Biglietto notturno");
        // Starring the filtered row stores the favourite with the ids given in the isInFavourite
        // check.
        row.findViewById(R.id.iv_preferiti).performClick();
        assertTrue(DBHelper.getInstance(main).isInFavourite(105, 10105, null));

        // Not managed: the SMS app opens with the number and the text; nothing is recorded.
        row.findViewById(R.id.b_acquista).performClick();
        Intent sms = app.getNextStartedActivity();
        assertEquals("sms:4899001", sms.getDataString());
        assertEquals("AMT NOTTE", sms.getStringExtra("sms_body"));
        // With SMS unmanaged the app records no purchase, so no reply can confirm one later.
        assertTrue(purchases().isEmpty());

        // The search cleared, the cards are bound again: only the night ticket's star is full.
        sv.setQuery("", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 5; i++) {
            // AppHost.row scrolls each card into view so it is bound again. The star must come
            // from the stored favourites, not from what a reused view last showed; the card texts
            // are the failure message.
            View card = AppHost.row(rv, i);
            boolean night = AppHost.texts(card).contains("notturno");
            assertEquals(AppHost.texts(card), night ? R.drawable.star_orange_full : R.drawable.star_orange, star(card));
        }

        // The site icon opens a WebView inside MainActivity, and the check reads the URL it last
        // loaded.
        screen.findViewById(R.id.iv_sito).performClick();
        AppHost.idle(300);
        WebView wv = main.findViewById(R.id.wv);
        assertEquals("https://www.amt-genova.example/", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void leavingTicketsOrRechargingBeforeTheTutorialOpensKeepsTheAppRunning() {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that reach the default handler, so a crash from a tutorial that
        // opens on a screen already left shows up as a non-empty list at the end. The old handler
        // comes back in finally even when a step fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity main = AppHost.startMain();
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            RecyclerView home = AppHost.home(main);
            // The recharge card is found by its launch tag here rather than with tapHomeCard,
            // because tapHomeCard waits for the new screen and then idles 500 ms, long enough for
            // the tutorial to open.
            for (int i = 0; i < home.getAdapter().getItemCount(); i++) {
                View card = AppHost.row(home, i).findViewById(R.id.iv);
                if ("openParkingRecharge".equals(card.getTag(R.string.action_launch))) {
                    openAndLeaveAtOnce(main, card, SostaConRicaricaFragment.class);
                    break;
                }
            }
            AppHost.tapHomeCard(main, "openTicket");
            openAndLeaveAtOnce(main, rowWithText(main.findViewById(R.id.rv_list_citta), "Genova"), TrasportiUrbaniFragment.class);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void ticketWithoutZoneOrServiceWithoutSmsNumberIsNotBoughtAndTheUserIsTold() throws Exception {
        JSONObject services = AppHost.bundledServices();
        // The changed catalogue takes away service 1's SMS number and adds an item without a zone.
        // The backend restarts on it before the app starts, so the app loads this catalogue.
        JSONObject amt = AppHost.service(services, 1).put("sms", "");
        amt.getJSONArray("items").put(new JSONObject("{\"id\":106,\"service\":1,\"description\":\"Biglietto omaggio\","
                + "\"name\":\"Omaggio\",\"currency\":\"€\",\"duration\":{\"type\":\"fromPurchaseTime\",\"description\":\"60 minuti\",\"interval\":3600}}"));
        backend.stop();
        backend = AppHost.startBackend(tmp.newFolder(), services);
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        RecyclerView rv = screen.findViewById(R.id.rv_trasporti);
        SearchView sv = screen.findViewById(R.id.sv);
        String notAvailable = main.getString(R.string.alert_message_biglietto_non_disponibile);

        // A ticket without zones is listed; its star and its buy button say it is not available.
        sv.setQuery("omaggio", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        View free = AppHost.row(rv, 0);
        free.findViewById(R.id.iv_preferiti).performClick();
        // For a ticket without zones, the star shows the "not available" toast instead of storing
        // a favourite.
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
        free.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(100);
        assertEquals(notAvailable, shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Dismissing the "not available" dialog makes the buy button clickable again.
        assertTrue(free.findViewById(R.id.b_acquista).isClickable());

        // The service has no SMS number: buying says so, and the button works again.
        sv.setQuery("100 minuti", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        View buy = AppHost.row(rv, 0).findViewById(R.id.b_acquista);
        buy.performClick();
        AppHost.idle(100);
        // Without an SMS number, buying stops at a toast: nothing is sent and no purchase is
        // stored.
        assertEquals(main.getString(R.string.alert_message_no_dati_sms), ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isClickable());
        assertNull(SmsHost.lastSent());
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void searchAfterASyncRunsOverTheSyncedTickets() throws Exception {
        backend.stop();
        backend = null;
        // Nothing answers at the start, so the app keeps the bundled catalogue and treats it as
        // out of date; buying then asks to update first.
        AppHost.backendUnreachable();   // the bundled catalogue, not up to date
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Genova", null).getView();
        RecyclerView rv = screen.findViewById(R.id.rv_trasporti);
        View buy = rowWithText(rv, "Biglietto 100 minuti").findViewById(R.id.b_acquista);

        // The backend's catalogue sells a 75 and a 90 minute ticket in place of the 100 minute one.
        JSONObject services = AppHost.bundledServices();
        JSONArray items = AppHost.service(services, 1).getJSONArray("items");
        for (int minutes : new int[]{75, 90}) {
            // Each new item copies the first item and changes its id, its description and its
            // first zone's id.
            JSONObject item = new JSONObject(items.getJSONObject(0).toString()).put("id", 100 + minutes)
                    .put("description", "Biglietto " + minutes + " minuti");
            item.getJSONObject("zone").getJSONArray("zones").getJSONObject(0).put("id", 10100 + minutes);
            items.put(item);
        }
        // The catalogue gains two items and loses one: the five Genova tickets become six, which
        // is the count the reload waits for.
        items.remove(0);
        backend = AppHost.startBackend(tmp.newFolder(), services);

        buy.performClick();
        AppHost.idle(100);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // update first
        AppHost.waitFor("the reload", () -> rv.getAdapter().getItemCount() == 6);
        // After the update the button works again, as it did before the dialog.
        assertTrue(buy.isClickable());
        SearchView sv = screen.findViewById(R.id.sv);
        sv.setQuery("minuti", false);
        // Waiting for the count to change and then checking it exactly shows the filter ran over
        // the reloaded list: only the 75 and 90 minute tickets match.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() != 6);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertFalse(AppHost.texts(rv).contains("100 minuti"));
        sv.setQuery("", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() != 2);
        // Clearing the query brings back all six synced tickets, not the five that were listed
        // before the sync.
        assertEquals(6, rv.getAdapter().getItemCount());
    }
}
