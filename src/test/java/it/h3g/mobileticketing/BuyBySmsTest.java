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
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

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

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        SmsHost.clear();
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        AppHost.restoreBackend(backend);
    }

    static View rowWithText(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && AppHost.texts(h.itemView).contains(text))
                return h.itemView;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The start's SMS prompt: the user taps SI' and the system grants the three SMS permissions. */
    static void allowSms(MainActivity main) {
        AppHost.waitFor("the SMS prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        main.onRequestPermissionsResult(1, asked, granted);
        AppHost.idle(100);
    }

    /** Home, then a city (and its service when the city has more than one), past the tutorial. */
    static TrasportiUrbaniFragment openTickets(MainActivity main, String city, String service) {
        AppHost.tapHomeCard(main, "openTicket");
        rowWithText(main.findViewById(R.id.rv_list_citta), city).performClick();
        AppHost.idle(300);
        if (service != null) {
            rowWithText(main.findViewById(R.id.rv_list_citta), service).performClick();
            AppHost.idle(300);
        }
        AppHost.waitFor(() -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        AppHost.idle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TrasportiUrbaniFragment)
                return (TrasportiUrbaniFragment) f;
        throw new AssertionError("no TrasportiUrbaniFragment");
    }

    static AlertDialog latestDialog() {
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
        return list != null ? list : java.util.Collections.emptyList();
    }

    static boolean confirmed(DBHelper.Acquisti a) {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getPurchasedService(a.getId()).getConfirmed();
    }

    static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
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
        assertTrue(dialogText(latestDialog()).contains("al numero 4899001 con il testo \"AMT 100\""));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(dialogText(latestDialog()).contains("SMS inviato"));
        assertEquals("4899001", SmsHost.lastSent().getDestinationAddress());
        assertEquals("AMT 100", SmsHost.lastSent().getText());
        assertTrue(logs("FirebaseAnalytics").contains("buy_ticket_android"));

        // The unconfirmed purchase; the radio reports the SMS sent and the receiver gets its id.
        DBHelper.Acquisti a = purchases().get(0);
        assertEquals(1, purchases().size());
        assertEquals(101, a.getServiceItemId());
        assertEquals("4899001", a.getTelephone());
        assertFalse(confirmed(a));
        SmsHost.reportSent();
        assertTrue(logs("SMSSentBroadcastReceive").contains("purchaseId " + a.getId()));

        // The reply from the service's number (+39 prefix) with the purchase day confirms it.
        SmsHost.receive("+394899001", "AMT Genova: biglietto 100 minuti del " + a.getDateAsString() + " ore 10:00");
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

        SmsHost.receive("AMTGenova", "Biglietto AMT 100 valido 100 minuti");
        assertFalse(confirmed(a));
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
        long first = Math.min(purchases().get(0).getId(), purchases().get(1).getId());
        long second = Math.max(purchases().get(0).getId(), purchases().get(1).getId());

        // The second SMS's report carries the second purchase, and one receiver handles it.
        SmsHost.reportSent();
        assertTrue(logs("SMSSentBroadcastReceive").contains("purchaseId " + second));
        assertFalse(logs("SMSSentBroadcastReceive").contains("purchaseId " + first));
        assertEquals(1, shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION)).count());

        // The radio reports a failure with its own code: the purchase error shows, once.
        String error = main.getString(R.string.alert_errore_acquisto);
        SmsHost.reportFailed(main, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppHost.texts(d.getWindow().getDecorView()).contains(error)).count());
    }

    @Test
    public void codeTicketAsksTheCodeAndRefusesAnEmptyOne() {
        MainActivity main = AppHost.startMain();
        allowSms(main);
        View screen = openTickets(main, "Savona", "Bus Riviera").getView();
        rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto extraurbano a tratta")
                .findViewById(R.id.b_acquista).performClick();
        AppHost.idle(100);
        AlertDialog codeDialog = latestDialog();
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

        buy(card);
        assertEquals("4899005", SmsHost.lastSent().getDestinationAddress());
        assertEquals("RICARICA GE002 1H", SmsHost.lastSent().getText());
        assertEquals(10502, purchases().get(0).getZoneId());
    }

    @Test
    public void ticketScreenHeaderSearchStarAndSmsAppWhenNotManaged() {
        MainActivity main = AppHost.startMain();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // SMS not managed
        AppHost.idle(100);
        View screen = openTickets(main, "Genova", null).getView();
        ShadowApplication app = shadowOf(main.getApplication());

        screen.findViewById(R.id.iv_telefono).performClick();
        assertEquals("tel:0109990001", app.getNextStartedActivity().getDataString());
        screen.findViewById(R.id.iv_mail).performClick();
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@amt-genova.example", mail.getData().getSchemeSpecificPart());
        AppHost.waitFor(() -> "AMT Genova".equals(((TextView) screen.findViewById(R.id.tv_logo)).getText().toString()));

        // Five tickets: the search shows; "notturno" leaves one.
        SearchView sv = screen.findViewById(R.id.sv);
        assertEquals(View.VISIBLE, sv.getVisibility());
        RecyclerView rv = screen.findViewById(R.id.rv_trasporti);
        sv.setQuery("notturno", false);
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        AppHost.idle(100);
        View row = rowWithText(rv, "Biglietto notturno");
        row.findViewById(R.id.iv_preferiti).performClick();
        assertTrue(DBHelper.getInstance(main).isInFavourite(105, 10105, null));

        // Not managed: the SMS app opens with the number and the text; nothing is recorded.
        row.findViewById(R.id.b_acquista).performClick();
        Intent sms = app.getNextStartedActivity();
        assertEquals("sms:4899001", sms.getDataString());
        assertEquals("AMT NOTTE", sms.getStringExtra("sms_body"));
        assertTrue(purchases().isEmpty());

        screen.findViewById(R.id.iv_sito).performClick();
        AppHost.idle(300);
        WebView wv = main.findViewById(R.id.wv);
        assertEquals("https://www.amt-genova.example/", shadowOf(wv).getLastLoadedUrl());
    }
}
