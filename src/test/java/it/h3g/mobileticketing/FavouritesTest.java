package it.h3g.mobileticketing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.PreferitiFragment;
import it.h3g.mobileticketing.fragments.PreferitiParcheggiSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiSostaConRicaricaSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiZtlSelectedFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioAfterSceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.fragments.PreferitiTrasportiUrbaniSelectedFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.network.api.RestApiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites: the star on the service screens, the third tab's list and the selected cards. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private String baseUrl;
    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.newProcess();
        // A closed port on 127.0.0.1: the app falls back to its bundled catalogue at once.
        baseUrl = RestApiManager.mBaseUrl;
        RestApiManager.mBaseUrl = "http://127.0.0.1:1/";
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", 0).edit()
                .putBoolean("privacy_checked", true).putBoolean("manage_sms", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // SmsManager.getDefault() outlives a test: forget the SMS of the ones before.
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
        main = startMain();
    }

    @After
    public void tearDown() {
        RestApiManager.mBaseUrl = baseUrl;
    }

    /** A later start, waiting (bounded) for MainActivity and its home menu on a busy machine. */
    private static MainActivity startMain() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity a = null;
        for (long end = System.currentTimeMillis() + 60000; a == null && System.currentTimeMillis() < end; )
            a = follow(100);
        for (long end = System.currentTimeMillis() + 60000; a.findViewById(R.id.rv) == null && System.currentTimeMillis() < end; )
            AppHost.idle(100);
        return (MainActivity) a;
    }

    private static Activity follow(long ms) {
        AppHost.idle(ms);
        return AppHost.follow();
    }

    private Fragment top() {
        AppHost.idle(600);
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** The row at pos of a laid-out list. */
    private View row(int listId, int pos) {
        RecyclerView rv = main.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private int count(int listId) {
        return ((RecyclerView) main.findViewById(listId)).getAdapter().getItemCount();
    }

    /** Taps the home card at pos, then the city at cityPos, and closes a tutorial if one opens. */
    private Fragment openService(int card, int cityPos) {
        row(R.id.rv, card).findViewById(R.id.iv).performClick();
        top();
        row(R.id.rv_list_citta, cityPos).performClick();
        return closeTutorial();
    }

    /** The first visit of a service opens its tutorial a moment later: Continue closes it. */
    private Fragment closeTutorial() {
        for (int i = 0; i < 10 && main.findViewById(R.id.b_continue) == null; i++)
            top();
        main.findViewById(R.id.b_continue).performClick();
        return top();
    }

    /** Opens the first favourite from the third tab. */
    private Fragment openFirstFavourite() {
        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals(1, count(R.id.rv_preferiti));
        row(R.id.rv_preferiti, 0).performClick();
        return top();
    }

    /** Adds a plate on the plate card of a parking or ZTL screen. */
    private void addPlate(String plate) {
        main.findViewById(R.id.rl_aggiungi_targa).performClick();
        ((EditText) main.findViewById(R.id.et_targa)).setText(plate);
        main.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(300);
    }

    /** Taps buy on the card and says yes: the SMS goes out and the "sent" alert follows. */
    private void buy(View card, String to, String text) {
        card.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(300);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(to, lastSms().getDestinationAddress());
        assertEquals(text, lastSms().getText());
        assertEquals(main.getString(R.string.alert_message_sms_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Fragment favouritesTab() {
        main.findViewById(R.id.action_item3).performClick();
        return top();
    }

    private static int star(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.iv_preferiti)).getDrawable()).getCreatedFromResId();
    }

    private static void answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(button).performClick();
        AppHost.idle(300);
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void ticketFavouriteIsListedOpensItsCardBuysAndGoesWhenUnstarred() {
        assertTrue(openService(0, 0) instanceof TrasportiUrbaniFragment);
        // Genova's AMT tickets, in alphabetical order: the third is the daily ticket.
        View card = row(R.id.rv_trasporti, 2);
        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_orange_full, star(card));

        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals(1, count(R.id.rv_preferiti));
        assertEquals("Biglietto giornaliero\nGenova - AMT Genova\n5,50 €\n", AppHost.texts(row(R.id.rv_preferiti, 0)));

        row(R.id.rv_preferiti, 0).performClick();
        assertTrue(top() instanceof PreferitiTrasportiUrbaniSelectedFragment);
        assertEquals(1, count(R.id.rv_trasporti));
        card = row(R.id.rv_trasporti, 0);
        assertTrue(AppHost.texts(card).startsWith("Biglietto giornaliero\n"));
        assertEquals(R.drawable.star_orange_full, star(card));

        buy(card, "4899001", "AMT GIORNO");

        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_orange, star(card));
        main.onBackPressed();
        assertTrue(top() instanceof PreferitiFragment);
        assertEquals(0, count(R.id.rv_preferiti));
    }

    @Test
    public void parkingFavouriteOpensItsCardAndBuysWithAPlate() {
        assertTrue(openService(1, 1) instanceof ParcheggiFragment);
        // Savona Sosta: the short stay of its single zone Mameli.
        row(R.id.rv_parcheggi, 0).findViewById(R.id.iv_preferiti).performClick();
        assertTrue(openFirstFavourite() instanceof PreferitiParcheggiSelectedFragment);
        View card = row(R.id.rv_parcheggi, 0);
        assertTrue(AppHost.texts(card).startsWith("Sosta breve - 30 minuti\n"));
        assertEquals(R.drawable.star_azure_full, star(card));
        addPlate("ab123cd");
        buy(row(R.id.rv_parcheggi, 0), "4899008", "SV AB123CD Mameli");
    }

    @Test
    public void ztlFavouriteOpensItsCardAndBuysWithAPlate() {
        assertTrue(openService(2, 0) instanceof ZtlFragment);
        row(R.id.rv_ztl, 0).findViewById(R.id.iv_preferiti).performClick();
        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals("Accesso 2 ore\nGenova - ZTL Genova Centro\n3,00 €\n", AppHost.texts(row(R.id.rv_preferiti, 0)));
        assertTrue(openFirstFavourite() instanceof PreferitiZtlSelectedFragment);
        assertEquals(1, count(R.id.rv_ztl));
        assertTrue(AppHost.texts(row(R.id.rv_ztl, 0)).startsWith("Accesso 2 ore\n"));
        addPlate("ab123cd");
        buy(row(R.id.rv_ztl, 0), "4899004", "ZTL AB123CD 2H");
    }

    @Test
    public void rechargingFavouriteOpensItsStationAndBuysWithoutAPlate() {
        row(R.id.rv, 3).findViewById(R.id.iv).performClick();
        assertTrue(closeTutorial() instanceof SostaConRicaricaFragment);
        // The station picked from the suggestions fills the card.
        AutoCompleteTextView actv = main.findViewById(R.id.actv);
        actv.setText("GE002");
        actv.getOnItemClickListener().onItemClick(null, null, 1, 1);
        main.findViewById(R.id.iv_preferiti).performClick();
        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals("GE002\nDuferco\n2,00 €\n", AppHost.texts(row(R.id.rv_preferiti, 0)));
        assertTrue(openFirstFavourite() instanceof PreferitiSostaConRicaricaSelectedFragment);
        View card = main.findViewById(R.id.sosta_con_ricarica_card_layout);
        assertEquals(R.drawable.star_light_green_full, star(card));
        // No plate is stored: recharging needs none.
        buy(card, "4899005", "RICARICA GE002 1H");
    }

    @Test
    public void ticketFavouriteBuysItsOwnItemNotTheServicesFirst() {
        // Savona has two bus services; Bus Riviera's first ticket asks for a code, its second does not.
        row(R.id.rv, 0).findViewById(R.id.iv).performClick();
        top();
        row(R.id.rv_list_citta, 1).performClick();
        assertTrue(top() instanceof SceltaServizioAfterSceltaCittaFragment);
        row(R.id.rv_list_citta, 1).performClick();
        assertTrue(closeTutorial() instanceof TrasportiUrbaniFragment);
        View card = row(R.id.rv_trasporti, 1);
        assertTrue(AppHost.texts(card).startsWith("Biglietto urbano 60 minuti\n"));
        card.findViewById(R.id.iv_preferiti).performClick();
        assertTrue(openFirstFavourite() instanceof PreferitiTrasportiUrbaniSelectedFragment);
        buy(row(R.id.rv_trasporti, 0), "4899007", "RIVIERA URB");
    }
}
