package it.h3g.mobileticketing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import it.h3g.mobileticketing.fragments.PreferitiFragment;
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
        Fragment f = top();
        if (main.findViewById(R.id.b_continue) != null) {
            main.findViewById(R.id.b_continue).performClick();
            f = top();
        }
        return f;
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

        card.findViewById(R.id.b_acquista).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("4899001", lastSms().getDestinationAddress());
        assertEquals("AMT GIORNO", lastSms().getText());

        card.findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_orange, star(card));
        main.onBackPressed();
        assertTrue(top() instanceof PreferitiFragment);
        assertEquals(0, count(R.id.rv_preferiti));
    }
}
