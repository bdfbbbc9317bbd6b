package it.h3g.mobileticketing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites: the star on the service screens, the third tab's list and the selected cards. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // The backend out of reach: the app falls back to its bundled catalogue at once.
        AppHost.backendUnreachable();
        SmsHost.manageSms();
        SmsHost.clear();
        main = AppHost.startMain();
    }

    @After
    public void tearDown() {
        // Paired with backendUnreachable in setUp; as an @After it runs even when a test fails.
        AppHost.restoreBackend(null);
    }

    private Fragment top() {
        // Fragment transactions commit later, so idle before reading the top screen.
        AppHost.idle(600);
        return AppHost.top(main);
    }

    /** The row at pos of a list. */
    private View row(int listId, int pos) {
        return AppHost.row(main.findViewById(listId), pos);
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
        AppHost.waitFor("the tutorial", () -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        return top();
    }

    /** Opens the first favourite from the third tab. */
    private Fragment openFirstFavourite() {
        assertTrue(favouritesTab() instanceof PreferitiFragment);
        // Callers must have starred exactly one item before using this.
        assertEquals(1, count(R.id.rv_preferiti));
        row(R.id.rv_preferiti, 0).performClick();
        return top();
    }

    /** Adds a plate on the plate card of a parking or ZTL screen. */
    private void addPlate(String plate) {
        main.findViewById(R.id.rl_aggiungi_targa).performClick();
        ((EditText) main.findViewById(R.id.et_targa)).setText(plate);
        main.findViewById(R.id.b_aggiungi).performClick();
        // Lets the added plate reach the card before it is read again.
        AppHost.idle(300);
    }

    /** Taps buy on the card and says yes: the SMS goes out and the "sent" alert follows. */
    private void buy(View card, String to, String text) {
        card.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(300);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The confirmation's yes sends the SMS; its address and body are checked exactly.
        assertEquals(to, SmsHost.lastSent().getDestinationAddress());
        assertEquals(text, SmsHost.lastSent().getText());
        // The latest dialog is now the sent alert, which a later step may have to dismiss.
        assertEquals(main.getString(R.string.alert_message_sms_sent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Fragment favouritesTab() {
        main.findViewById(R.id.action_item3).performClick();
        return top();
    }

    private static int star(View card) {
        // The resource the star was made from: the full drawable means starred, the outline one
        // not.
        return shadowOf(((ImageView) card.findViewById(R.id.iv_preferiti)).getDrawable()).getCreatedFromResId();
    }

    /** The items of the catalogue's service at pos. */
    private static JSONArray items(JSONObject catalogue, int pos) throws JSONException {
        // pos indexes the catalogue's services array; these tests use 0 for city tickets, 3 for
        // ZTL and 4 for recharging.
        return catalogue.getJSONArray("services").getJSONObject(pos).getJSONArray("items");
    }

    /** Opens the recharging service and stars the station picked from the suggestions. */
    private void starStation(String station) {
        row(R.id.rv, 3).findViewById(R.id.iv).performClick();
        assertTrue(closeTutorial() instanceof SostaConRicaricaFragment);
        AutoCompleteTextView actv = main.findViewById(R.id.actv);
        actv.setText(station);
        // Picks suggestion 1 straight through the listener with no parent or view, so the listener
        // must act on the position alone.
        actv.getOnItemClickListener().onItemClick(null, null, 1, 1);
        main.findViewById(R.id.iv_preferiti).performClick();
    }

    private static void answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(button).performClick();
        AppHost.idle(300);
    }


    @Test
    public void ticketFavouriteIsListedOpensItsCardBuysAndGoesWhenUnstarred() {
        assertTrue(openService(0, 0) instanceof TrasportiUrbaniFragment);
        // Genova's AMT tickets, in alphabetical order: the third is the daily ticket.
        View card = row(R.id.rv_trasporti, 2);
        // The star fills at once, with no screen change.
        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_orange_full, star(card));

        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals(1, count(R.id.rv_preferiti));
        // Name, then city and service, then the price with a decimal comma and the euro sign.
        assertEquals("Biglietto giornaliero\nGenova - AMT Genova\n5,50 €\n", AppHost.texts(row(R.id.rv_preferiti, 0)));

        row(R.id.rv_preferiti, 0).performClick();
        assertTrue(top() instanceof PreferitiTrasportiUrbaniSelectedFragment);
        // The selected screen shows only the starred item, not the whole service.
        assertEquals(1, count(R.id.rv_trasporti));
        card = row(R.id.rv_trasporti, 0);
        assertTrue(AppHost.texts(card).startsWith("Biglietto giornaliero\n"));
        assertEquals(R.drawable.star_orange_full, star(card));

        buy(card, "4899001", "AMT GIORNO");

        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_orange, star(card));
        main.onBackPressed();
        assertTrue(top() instanceof PreferitiFragment);
        // Unstarring on the selected card removes the favourite from the list shown after back.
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
        // Typed in lower case; the SMS below carries it upper-cased, AB123CD.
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

        // A second plate from the plate list's own add row.
        answer(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.rl_mia_targa).performClick();
        // Row 0 is the plate just added, so the add row is at 1.
        View add = row(R.id.rv_targhe, 1);
        add.findViewById(R.id.iv).performClick();
        ((EditText) add.findViewById(R.id.et_targa)).setText("ZZ999ZZ");
        add.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(300);
        // One plate from addPlate and one from this add row.
        assertEquals(2, DBHelper.getInstance(main).getAllVehicles().size());
    }

    @Test
    public void ztlFavouriteOpensWithAPreferredPlateWhenItsServiceIsNotFound() throws Exception {
        assertTrue(openService(2, 0) instanceof ZtlFragment);
        row(R.id.rv_ztl, 0).findViewById(R.id.iv_preferiti).performClick();
        addPlate("ab123cd");
        // The new catalogue spells the type in capitals, as the favourites list allows.
        JSONObject catalogue = AppHost.bundledServices();
        catalogue.getJSONArray("services").getJSONObject(3).put("type", "ZTL");
        AppHost.storeServices(main, catalogue);
        // The favourite must still open its selected screen when its service is not matched.
        assertTrue(openFirstFavourite() instanceof PreferitiZtlSelectedFragment);
    }

    @Test
    public void parkingFavouriteOfALaterZoneRecordsThatZone() {
        // Genova's services, the second Genova Parcheggi: its hourly stay has three zones, the
        // third in the list (Sampierdarena) not the product's first.
        row(R.id.rv, 1).findViewById(R.id.iv).performClick();
        top();
        row(R.id.rv_list_citta, 0).performClick();
        assertTrue(top() instanceof SceltaServizioAfterSceltaCittaFragment);
        row(R.id.rv_list_citta, 1).performClick();
        assertTrue(closeTutorial() instanceof ParcheggiFragment);
        View card = ParcheggiZtlTest.card(main.findViewById(R.id.rv_parcheggi), "Sosta oraria per zona - 1 ora");
        card.findViewById(R.id.ll_zone).performClick();
        AppHost.idle(200);
        ListView lv = ParcheggiZtlTest.dialog().findViewById(R.id.lv_zone);
        // Position 2 picks the third zone in the dialog's list.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        ParcheggiZtlTest.dialog().findViewById(R.id.b_ok).performClick();
        AppHost.idle(200);
        card.findViewById(R.id.iv_preferiti).performClick();
        assertTrue(openFirstFavourite() instanceof PreferitiParcheggiSelectedFragment);
        addPlate("ab123cd");
        buy(row(R.id.rv_parcheggi, 0), "4899002", "SOSTA AB123CD Z3");
        // The purchase keeps the picked zone's id, not the product's first zone; Z3 in the SMS
        // shows the same choice.
        assertEquals(10204, DBHelper.getInstance(main).getAllPurchasedServices().get(0).getZoneId());
    }

    @Test
    public void rechargingFavouriteOpensItsStationAndBuysWithoutAPlate() {
        // The station picked from the suggestions fills the card.
        starStation("GE002");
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
        // The favourite keeps the item it was starred on: the service's first item would need a
        // code and send another SMS.
        buy(row(R.id.rv_trasporti, 0), "4899007", "RIVIERA URB");
    }

    @Test
    public void rechargingFavouriteBuysPastItemsWithoutZonesAndOpensWithoutItsService() throws Exception {
        starStation("GE002");
        // The new catalogue's fast charging item has no zones.
        JSONObject catalogue = AppHost.bundledServices();
        // The second recharging item loses its zone array; the favourite still sends the same SMS
        // as before.
        items(catalogue, 4).getJSONObject(1).remove("zone");
        AppHost.storeServices(main, catalogue);
        assertTrue(openFirstFavourite() instanceof PreferitiSostaConRicaricaSelectedFragment);
        buy(main.findViewById(R.id.sosta_con_ricarica_card_layout), "4899005", "RICARICA GE002 1H");
        main.onBackPressed();

        // The service is renamed: its card opens empty, and the star still removes the favourite.
        catalogue.getJSONArray("services").getJSONObject(4).put("name", "Duferco Energia");
        AppHost.storeServices(main, catalogue);
        assertTrue(openFirstFavourite() instanceof PreferitiSostaConRicaricaSelectedFragment);
        View card = main.findViewById(R.id.sosta_con_ricarica_card_layout);
        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_light_green, star(card));
        main.onBackPressed();
        assertTrue(top() instanceof PreferitiFragment);
        assertEquals(0, count(R.id.rv_preferiti));
    }

    @Test
    public void favouriteOfAnItemGoneFromTheCatalogueIsListedAndOpensNothing() throws Exception {
        assertTrue(openService(0, 0) instanceof TrasportiUrbaniFragment);
        row(R.id.rv_trasporti, 2).findViewById(R.id.iv_preferiti).performClick();
        // The new catalogue no longer has the daily ticket.
        JSONObject catalogue = AppHost.bundledServices();
        // Catalogue order is not the screen's: the daily ticket is item 1 here but row 2 on
        // screen. A new id is enough to lose the match.
        items(catalogue, 0).getJSONObject(1).put("id", 199);
        AppHost.storeServices(main, catalogue);
        assertTrue(favouritesTab() instanceof PreferitiFragment);
        assertEquals(1, count(R.id.rv_preferiti));
        row(R.id.rv_preferiti, 0).performClick();
        // Tapping an unmatched favourite leaves the list on top.
        assertTrue(top() instanceof PreferitiFragment);
    }
}
