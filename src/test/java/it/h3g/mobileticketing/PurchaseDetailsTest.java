/*
 * Buys parking, ZTL and recharging items through MainActivity, confirms each one by feeding an
 * operator SMS back, and opens its detail screen from the second tab to check the shown fields,
 * the remaining time and the ring. Each test gets a fresh process and a BackendServer serving
 * src/main/res/raw, with RestApiManager.mBaseUrl pointed at it; tearDown restores that URL and the
 * default time zone. lateEvening picks a zone where it is now 23:20, so one- and two-hour passes
 * cross midnight. left and shown recompute the expected remaining time, and assertRemaining
 * accepts the value at either end of the screen's opening. Calls run as open, addPlate, card,
 * buyAndConfirm, then openDetail.
 */
package it.h3g.mobileticketing;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screens of a parking, a ZTL and a recharging purchase, each bought and confirmed
 * through the app late in the evening and opened from the second tab; the star on a detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDetailsTest {

    /**
     * Both are captured when the test instance is built, before setUp changes them, and put back
     * in tearDown.
     */
    private final String defaultBaseUrl = RestApiManager.mBaseUrl;
    private final TimeZone defaultZone = TimeZone.getDefault();
    private BackendServer backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        SmsHost.clear();
        // Serves the files of src/main/res/raw; the app's base URL is then read from the server
        // itself.
        backend = new BackendServer(0, Paths.get("src/main/res/raw"));
        RestApiManager.mBaseUrl = backend.baseUrl();
    }

    @After
    public void tearDown() {
        RestApiManager.mBaseUrl = defaultBaseUrl;
        backend.stop();
        TimeZone.setDefault(defaultZone);
    }

    // ---- the user's part ----

    /** The device in a time zone where it is 23:20 now: a purchase of an hour or two ends after midnight. */
    private static void lateEvening() {
        // Milliseconds from the time of day of currentTimeMillis, counted in UTC, to 23:20. Java's
        // % keeps the sign, so at 23:50 UTC this is 84,000,000 - 85,800,000 = -1,800,000, a zone
        // of minus 30 minutes.
        long offset = (23 * 3600000L + 20 * 60000L - System.currentTimeMillis() % 86400000L) % 86400000L;
        // Offsets beyond 12 hours are folded by one day. At 02:00 UTC the raw 76,800,000 becomes
        // -9,600,000, minus 2 h 40 min, which is 23:20 of the day before.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset < -43200000L ? offset + 86400000L : offset), "Late"));
    }

    /** The user leaves the app with the home key and comes back to it, to the same screen. */
    private void leaveAndReturn() {
        // The shadow's private controller field, read by reflection, drives the same activity
        // instance through pause, stop, restart and resume.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().stop().restart().resume();
        AppHost.idle(200);
    }

    private static void until(java.util.function.BooleanSupplier condition) {
        // Fails with "timed out" when waitFor gives false.
        assertTrue("timed out", AppHost.waitFor(condition));
    }

    /** A later start, SMS handled by the app; the home card launch, its city and service, past the tutorial. */
    private void open(String launch, String city, String service) {
        // The manage_sms preference in 3Mobility and the three SMS permissions are set before
        // startMain, so they are in place when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", 0).edit().putBoolean("manage_sms", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        main = AppHost.startMain();
        RecyclerView home = main.findViewById(R.id.rv);
        until(() -> home.getChildCount() > 0);
        // Home cards are matched by the launch tag stored under R.string.action_launch on their
        // iv. Only attached children are searched, and the first match is clicked.
        for (int i = 0; i < home.getChildCount(); i++)
            if (launch.equals(home.getChildAt(i).findViewById(R.id.iv).getTag(R.string.action_launch))) {
                home.getChildAt(i).findViewById(R.id.iv).performClick();
                break;
            }
        // City, then service. A null entry is skipped, as for recharging (both null) and for ZTL
        // (no service).
        for (String row : new String[]{city, service})
            if (row != null) {
                // Waits for the row's text to show anywhere in the window before searching the
                // list rows.
                until(() -> AppHost.texts(main.getWindow().getDecorView()).contains(row));
                RecyclerView rv = main.findViewById(R.id.rv_list_citta);
                for (int i = 0; i < rv.getChildCount(); i++)
                    if (AppHost.texts(rv.getChildAt(i)).contains(row)) {
                        clickable(rv.getChildAt(i)).performClick();
                        break;
                    }
                AppHost.idle(300);
            }
        // The continue button showing and then being removed marks the service screen as up.
        until(() -> main.findViewById(R.id.b_continue) != null);
        main.findViewById(R.id.b_continue).performClick();
        until(() -> main.findViewById(R.id.b_continue) == null);
        AppHost.idle(300);
    }

    /**
     * This version never gives null. It returns v when it has a listener or is not a group;
     * otherwise the resolved view of the first child whose result has a listener; otherwise v
     * itself.
     */
    private static View clickable(View v) {
        if (v.hasOnClickListeners() || !(v instanceof ViewGroup))
            return v;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (clickable(((ViewGroup) v).getChildAt(i)).hasOnClickListeners())
                return clickable(((ViewGroup) v).getChildAt(i));
        return v;
    }

    /** The card of rv with this title, scrolled into view. */
    private static View card(RecyclerView rv, String title) {
        // Scrolls to each position in turn and idles so its holder is bound, stopping at the first
        // exact title match.
        for (int i = 0; ; i++) {
            rv.scrollToPosition(i);
            AppHost.idle(100);
            View c = rv.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) c.findViewById(R.id.tv_title)).getText().toString().equals(title))
                return c;
        }
    }

    /** The first plate, from the plate card's form. */
    private void addPlate(String plate, String description) {
        View form = main.findViewById(R.id.rl_aggiungi_targa);
        form.findViewById(R.id.iv).performClick();
        ((EditText) form.findViewById(R.id.et_targa)).setText(plate);
        ((EditText) form.findViewById(R.id.et_description)).setText(description);
        form.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(300);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Acquista, Sì; then the operator's reply from number, dated the day of the purchase, with its own code. */
    private DBHelper.Acquisti buyAndConfirm(View card, String number) {
        card.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        // The SMS went to the number given, and the purchase row read next is taken as this one.
        assertEquals(number, SmsHost.lastSent().getDestinationAddress());
        DBHelper.Acquisti a = ServicesContentManager.getAllPurchasedServices(main).get(0);
        // The reply carries the purchase date as dd/MM/yyyy, in the default zone set by
        // lateEvening, and the purchase id. The next line checks that receiving it marked that
        // purchase as confirmed.
        SmsHost.receive(number, "Acquisto valido, emesso il " + new SimpleDateFormat("dd/MM/yyyy").format(a.getTimeAsDate()) + " codice " + a.getId());
        assertTrue(DBHelper.getInstance(main).getPurchasedService(a.getId()).getConfirmed());
        return a;
    }

    /** Second tab, then a tap on the newest purchase's row; the times around the screen's showing. */
    private long[] openDetail() {
        return openDetail(0);
    }

    /** Second tab, then a tap on the row of the purchase at row, newest first. */
    private long[] openDetail(int row) {
        // action_item2 is the second tab, the list of purchases.
        main.findViewById(R.id.action_item2).performClick();
        until(() -> main.findViewById(R.id.smlv) != null && ((ListView) main.findViewById(R.id.smlv)).getChildCount() > row);
        ListView list = main.findViewById(R.id.smlv);
        // The times taken just before the tap and after the detail view appears bracket the moment
        // the screen computed its remaining time.
        long before = System.currentTimeMillis();
        // Position and id are both row; the list is newest first, so row 0 is the latest purchase.
        list.performItemClick(list.getChildAt(row), row, row);
        until(() -> main.findViewById(R.id.tv_tempo2) != null);
        AppHost.idle(200);
        return new long[]{before, System.currentTimeMillis()};
    }

    private List<String> texts(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids)
            out.add(((TextView) main.findViewById(id)).getText().toString());
        return out;
    }

    /**
     * Hour and minute are padded to two digits; day, month and year are not. Calendar.MONTH counts
     * from 0, hence the + 1, and all fields are read in the default zone.
     */
    private static String date(DBHelper.Acquisti a) {
        Calendar c = Calendar.getInstance();
        c.setTime(a.getTimeAsDate());
        return String.format("%02d:%02d del %d/%d/%d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * Seconds left at now: interval seconds from the purchase, or (interval 0) up to 23:59:59 of
     * its day.
     */
    private static long left(long bought, int interval, long now) {
        // With interval 3600, a purchase at 23:20:00 seen at 23:50:00 ends at 00:20:00, leaving
        // 1800 s. With interval 0, the end is 23:59:59 of the purchase day in the default zone, so
        // at 23:20:30 the time left is 2369 s.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(bought);
        if (interval > 0)
            end.add(Calendar.SECOND, interval);
        else
            end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        // set(...) keeps the purchase's milliseconds, so they are cleared for the 23:59:59 end.
        if (interval == 0)
            end.set(Calendar.MILLISECOND, 0);
        // Clamped at 0 once the end has passed; the division drops part seconds.
        return Math.max(0, (end.getTimeInMillis() - now) / 1000);
    }

    private static String shown(long s) {
        // Whole hours and minutes, with seconds dropped: 2369 s shows "39 minuti" and 3700 s shows
        // "1 ore e 1 minuti".
        return s / 3600 > 0 ? s / 3600 + " ore e " + s % 3600 / 60 + " minuti" : s % 3600 / 60 + " minuti";
    }

    /** The remaining time shown, and the ring filled for the share used, as seen at the times given. */
    private void assertRemaining(DBHelper.Acquisti a, int interval, long[] at) {
        String text = ((TextView) main.findViewById(R.id.tv_tempo2)).getText().toString();
        // A minute can turn between the tap and the screen's showing, so either value is accepted.
        List<String> expected = Arrays.asList(shown(left(a.getTime(), interval, at[0])), shown(left(a.getTime(), interval, at[1])));
        assertTrue(text + " not in " + expected, expected.contains(text));
        long s = left(a.getTime(), interval, at[1]);
        // The share used comes from the seconds left at the later time: 1800 of 3600 left gives
        // 0.5. With interval 0 the share is taken over a whole day, and 0 seconds left counts as
        // full.
        float used = s == 0 ? 1f : 1f - s / (interval > 0 ? (float) interval : 86400f);
        // The ring view's private fraction field, read by reflection, compared within 0.01.
        float fraction = ReflectionHelpers.getField(main.findViewById(R.id.iv_icona), "fraction");
        assertEquals(used, fraction, 0.01f);
    }

    private View detailCard() {
        RecyclerView rv = main.findViewById(R.id.rv);
        // The detail screen's list is waited on until it holds exactly one card.
        until(() -> rv.getChildCount() == 1);
        return rv.getChildAt(0);
    }

    private static int star(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.iv_preferiti)).getDrawable()).getCreatedFromResId();
    }

    /** Parking: a plate and the zone at pos of the zone list, bought, confirmed. */
    private DBHelper.Acquisti buyParkingZone(int pos) {
        // pos is the position in the zone dialog's list; the tests below use 1 and 2.
        open("openParking", "Genova", "Genova Parcheggi");
        addPlate("ab123cd", "casa mia");
        View card = card(main.findViewById(R.id.rv_parcheggi), "Sosta oraria per zona - 1 ora");
        card.findViewById(R.id.ll_zone).performClick();
        AppHost.idle(200);
        ListView zones = dialog().findViewById(R.id.lv_zone);
        zones.performItemClick(zones.getChildAt(pos), pos, pos);
        dialog().findViewById(R.id.b_ok).performClick();
        AppHost.idle(200);
        return buyAndConfirm(card, "4899002");
    }

    // ---- the jobs ----

    @Test
    public void parkingDetailShowsZonePlateAndRemainingTime() {
        // lateEvening comes first, so the purchase time and its one-hour end past midnight fall in
        // the Late zone.
        lateEvening();
        DBHelper.Acquisti a = buyParkingZone(1);
        long[] at = openDetail();

        assertEquals("Sosta oraria per zona - 1 ora", ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString());
        // The plate is shown upper-cased and its description capitalised.
        assertEquals(Arrays.asList("Genova", "2,00 €", "1 ora", date(a), "Zona 2 - Foce", "AB123CD", "Casa mia"),
                texts(R.id.tv_citta, R.id.tv_prezzo2, R.id.tv_durata2, R.id.tv_data2, R.id.tv_zona2, R.id.tv_targa, R.id.tv_targa2));
        assertRemaining(a, 3600, at);
        assertEquals(R.drawable.ico_parcheggio, shadowOf(main.findViewById(R.id.iv_icona).getBackground()).getCreatedFromResId());
        // The card's texts are the assertion message, so a failure shows its content.
        assertTrue(AppHost.texts(detailCard()), AppHost.texts(detailCard()).startsWith("Sosta oraria per zona - 1 ora\n"));
        // Back to the same screen, the city is still shown.
        leaveAndReturn();
        assertEquals("Genova", texts(R.id.tv_citta).get(0));
    }

    @Test
    public void ztlDetailShowsPlatePriceAndTimeToMidnight() {
        lateEvening();
        open("openZtl", "Genova", null);
        addPlate("ab123cd", "Furgone");
        // The 2-hour access is bought first and the daily one after it, so the daily one is row 0
        // and the 2-hour one is row 1.
        DBHelper.Acquisti twoHours = buyAndConfirm(card(main.findViewById(R.id.rv_ztl), "Accesso 2 ore"), "4899004");
        View card = card(main.findViewById(R.id.rv_ztl), "Accesso giornaliero");
        DBHelper.Acquisti a = buyAndConfirm(card, "4899004");
        long[] at = openDetail();

        // The daily access has no interval: its duration reads "fino a mezzanotte", and its time
        // is counted to 23:59:59.
        assertEquals(Arrays.asList("Genova", "5,00 €", "fino a mezzanotte", date(a), "AB123CD", "Furgone"),
                texts(R.id.tv_citta, R.id.tv_prezzo2, R.id.tv_durata2, R.id.tv_data2, R.id.tv_targa, R.id.tv_targa2));
        assertRemaining(a, 0, at);
        assertEquals(R.drawable.ico_ztl, shadowOf(main.findViewById(R.id.iv_icona).getBackground()).getCreatedFromResId());
        leaveAndReturn();
        assertEquals("Genova", texts(R.id.tv_citta).get(0));

        // The 2-hour access bought before ends after midnight.
        main.onBackPressed();
        AppHost.idle(300);
        // Row 1 is the 2-hour access, the older purchase.
        at = openDetail(1);
        assertEquals(Arrays.asList("2 ore", date(twoHours)), texts(R.id.tv_durata2, R.id.tv_data2));
        // 7200 s from 23:20 ends at 01:20, so the time left is counted across midnight.
        assertRemaining(twoHours, 7200, at);
    }

    @Test
    public void rechargingDetailShowsBayPriceAndRemainingTime() {
        lateEvening();
        // The recharging service is opened with no city or service row.
        open("openParkingRecharge", null, null);
        AutoCompleteTextView actv = main.findViewById(R.id.actv);
        actv.setText("GE002");
        // Typing the bay filters the suggestions; the wait is for exactly one.
        until(() -> actv.getAdapter() != null && actv.getAdapter().getCount() == 1);
        actv.showDropDown();
        AppHost.idle(100);
        // The popup's first item is clicked through its shadow, as a tap on the dropdown would do.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        AppHost.idle(100);
        DBHelper.Acquisti a = buyAndConfirm(main.findViewById(R.id.sosta_con_ricarica_card_layout), "4899005");
        assertEquals("RICARICA GE002 1H", SmsHost.lastSent().getText());
        long[] at = openDetail();

        assertEquals(Arrays.asList("Genova", "GE002", "2,00 €", "1 ora", date(a)),
                texts(R.id.tv_citta, R.id.tv_stallo2, R.id.tv_prezzo2, R.id.tv_durata2, R.id.tv_data2));
        assertRemaining(a, 3600, at);
        assertEquals(R.drawable.ico_sosta_con_ricarica, shadowOf(main.findViewById(R.id.iv_icona).getBackground()).getCreatedFromResId());
        leaveAndReturn();
        assertEquals("Genova", texts(R.id.tv_citta).get(0));
    }

    @Test
    public void starOnDetailStoresAndRemovesTheFavourite() {
        // Zona 3 - Sampierdarena (1,50 €), not the item's first zone (Zona 2 - Foce, 2,00 €).
        DBHelper.Acquisti a = buyParkingZone(2);
        openDetail();
        DBHelper db = DBHelper.getInstance(main);
        // Not a favourite yet, so the star is empty.
        assertEquals(R.drawable.star_azure, star(detailCard()));

        detailCard().findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_azure_full, star(detailCard()));
        // Stored under item 202 with the purchase's own zone id and text.
        assertTrue(db.isInFavourite(202, (int) a.getZoneId(), a.getZoneText()));
        // My purchases and the favourites list show the price of the zone bought, not the first zone's.
        main.onBackPressed();
        AppHost.idle(300);
        // Back on the purchases list, the row shows 1,50 €.
        assertEquals("1,50 €", ((TextView) ((ListView) main.findViewById(R.id.smlv)).getChildAt(0).findViewById(R.id.tv_price)).getText().toString());
        // action_item3, the third tab, lists the favourites.
        main.findViewById(R.id.action_item3).performClick();
        until(() -> main.findViewById(R.id.rv_preferiti) != null);
        assertEquals("1,50 €", ((TextView) AppHost.row(main.findViewById(R.id.rv_preferiti), 0).findViewById(R.id.tv_costo)).getText().toString());
        // Shown again from the list, the screen shows the stored favourite.
        openDetail();
        // Opened again, the screen shows the full star of the stored favourite.
        assertEquals(R.drawable.star_azure_full, star(detailCard()));

        detailCard().findViewById(R.id.iv_preferiti).performClick();
        assertEquals(R.drawable.star_azure, star(detailCard()));
        // A second tap removes the favourite.
        assertFalse(db.isInFavourite(202, (int) a.getZoneId(), a.getZoneText()));
    }
}
