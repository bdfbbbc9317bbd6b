/*
 * Robolectric tests of the city list reached from a home card or from the home search: a tapped
 * city opens a service screen when it has one matching service, else a choice of services. The
 * tests also cover search filtering and the sort sheet, which orders cities by name or by distance
 * and saves the choice. Every test starts a new process on the bundled catalogue; startMain marks
 * tutorials as seen first, so taps land on service screens. Rows are read through their tv_text
 * views in on-screen order, and location is faked through the shadow LocationManager's last known
 * network fix.
 */
package it.h3g.mobileticketing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.SceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioAfterSceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a city from a home card (SceltaCittaFragment), then a service. Bundled catalogue. */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {

    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** A later start, the services' tutorials seen before. */
    private void startMain() {
        // Marks service ids 1 to 10 as having shown their tutorial, so opening a service skips the
        // tutorial; this must run before the app starts.
        for (long id = 1; id <= 10; id++)
            DBHelper.getInstance(RuntimeEnvironment.getApplication()).setIsTutorialShown(id, true);
        main = AppHost.startMain();
    }

    private RecyclerView list() {
        // Reads the list of whichever fragment is on top, so callers must be on a city or service
        // list.
        return AppHost.top(main).getView().findViewById(R.id.rv_list_citta);
    }

    /** The rows' texts shown, in order, separated by commas. */
    private String rows() {
        // Only attached child views are read, so the string holds the rows on screen, e.g.
        // "Genova,Savona".
        RecyclerView rv = list();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            sb.append(i > 0 ? "," : "").append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_text)).getText());
        return sb.toString();
    }

    private void tapRow(String text) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_text)).getText())) {
                rv.getChildAt(i).performClick();
                AppHost.idle(300);
                return;
            }
        // The message lists the rows present, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private int iconOf(String row) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (row.contentEquals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_text)).getText()))
                return shadowOf(((ImageView) rv.getChildAt(i).findViewById(R.id.iv_icona)).getDrawable()).getCreatedFromResId();
        throw new AssertionError("no row " + row);
    }

    private void search(String text) {
        ((SearchView) AppHost.top(main).getView().findViewById(R.id.sv)).setQuery(text, false);
        AppHost.idle(300);
    }

    /** Opens the sort sheet with the filter icon and taps one of its rows. */
    private void sortBy(int rowId) {
        AppHost.top(main).getView().findViewById(R.id.iv_filter).performClick();
        AppHost.idle(200);
        // The sort sheet is the latest dialog, and its rows are found in it by id.
        ShadowDialog.getLatestDialog().findViewById(rowId).performClick();
        AppHost.idle(300);
    }

    private int savedOrder() {
        // -1 means no order was ever saved; the tests expect 0 after alphabetical and 1 after
        // proximity.
        return main.getSharedPreferences("3Mobility", Context.MODE_PRIVATE).getInt("order_cities_proximity", -1);
    }

    private static void setLocation(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /**
     * Grants both location permissions, enables the network provider and stores the localizzami
     * setting, so a test can vary the setting alone.
     */
    private static void locationReady(boolean localizzami) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).setNotificheImpostazioni("localizzami", localizzami);
    }

    @Test
    public void cityWithOneServiceOpensItsScreen() {
        startMain();
        AppHost.tapHomeCard(main, "openTicket");
        assertTrue(AppHost.top(main) instanceof SceltaCittaFragment);
        assertEquals("Trasporti urbani", AppHost.title(main));
        assertEquals("Genova,Savona", rows());

        tapRow("Genova"); // Genova has one ticketing service
        assertTrue(AppHost.top(main) instanceof TrasportiUrbaniFragment);
        assertEquals("Genova", AppHost.title(main));
        // Title and service name identify the opened service.
        assertEquals("AMT Genova", AppHost.top(main).getArguments().getString("name"));
        // Title and name find the service: its tickets are listed.
        assertTrue(((RecyclerView) AppHost.top(main).getView().findViewById(R.id.rv_trasporti)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void cityWithSeveralServicesOpensServiceChoice() {
        startMain();
        AppHost.tapHomeCard(main, "openParking");
        assertEquals("Parcheggi", AppHost.title(main));
        tapRow("Genova"); // Genova has two parking services
        assertTrue(AppHost.top(main) instanceof SceltaServizioAfterSceltaCittaFragment);
        assertEquals("Genova", AppHost.title(main));
        // The service choice keeps the screen class that a chosen service of this card opens.
        assertEquals(ParcheggiFragment.class.getName(), AppHost.top(main).getArguments().getString("class"));
        assertTrue(rows(), rows().contains("Genova Parcheggi") && rows().contains("Porto Antico Parking"));
        // Icons follow each service's own type, not the card the list came from.
        assertEquals(R.drawable.ico_parcheggio, iconOf("Porto Antico Parking"));
        assertEquals(R.drawable.ico_ztl, iconOf("ZTL Genova Centro"));

        tapRow("Duferco"); // a type with no screen here: nothing opens
        assertTrue(AppHost.top(main) instanceof SceltaServizioAfterSceltaCittaFragment);
        tapRow("Porto Antico Parking");
        assertTrue(AppHost.top(main) instanceof ParcheggiFragment);
        assertEquals("Genova", AppHost.title(main));
        assertEquals("Porto Antico Parking", AppHost.top(main).getArguments().getString("name"));

        // Back returns to the service choice, ready for the ZTL row.
        main.onBackPressed();
        AppHost.idle(300);
        tapRow("ZTL Genova Centro");
        assertTrue(AppHost.top(main) instanceof ZtlFragment);
    }

    @Test
    public void homeCitySearchListsTheCityServices() {
        startMain();
        AppHost.home(main);
        SearchView sv = main.findViewById(R.id.sv);
        // Focusing the search field shows the home city list.
        sv.findViewById(R.id.search_src_text).requestFocus();
        AppHost.idle(300);
        RecyclerView cities = main.findViewById(R.id.rv_list_citta);
        View savona = null;
        for (int i = 0; i < cities.getChildCount(); i++)
            if ("Savona".contentEquals(((TextView) cities.getChildAt(i).findViewById(R.id.tv_text)).getText()))
                savona = cities.getChildAt(i);
        savona.performClick();
        AppHost.idle(300);

        assertTrue(AppHost.top(main) instanceof SceltaServizioFragment);
        assertEquals("Savona", AppHost.title(main));
        // Savona offers five services in the bundled catalogue.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(R.drawable.ico_bus, iconOf("Bus Riviera"));
        tapRow("Bus Riviera");
        assertTrue(AppHost.top(main) instanceof TrasportiUrbaniFragment);
        assertEquals("Savona", AppHost.title(main));
        assertEquals("Bus Riviera", AppHost.top(main).getArguments().getString("name"));
    }

    @Test
    public void searchFiltersByPrefixAndASingleMatchOpens() {
        startMain();
        AppHost.tapHomeCard(main, "openTicket");
        search("Roma"); // matches nothing
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(AppHost.top(main) instanceof SceltaCittaFragment);
        search("");
        assertEquals("Genova,Savona", rows());

        search("sa"); // one match (case-insensitive prefix): it opens by itself
        assertTrue(AppHost.top(main) instanceof SceltaServizioAfterSceltaCittaFragment);
        assertEquals("Savona", AppHost.title(main));
    }

    @Test
    public void sortsAlphabeticallyAndByProximityAndRefreshResorts() throws Exception {
        locationReady(true);
        setLocation(44.30, 8.45); // near Savona
        startMain();
        AppHost.tapHomeCard(main, "openZtl");
        assertEquals("Genova,Savona", rows());

        // Near Savona, proximity puts Savona first and saves order 1.
        sortBy(R.id.rl_proximity);
        assertEquals("Savona,Genova", rows());
        assertEquals(1, savedOrder());
        AppHost.top(main).getView().findViewById(R.id.iv_filter).performClick(); // the sheet marks the saved choice
        AppHost.idle(200);
        assertEquals(R.drawable.checked, shadowOf(ShadowDialog.getLatestDialog().findViewById(R.id.iv_proximity).getBackground()).getCreatedFromResId());
        // Tapping the sheet's background closes it without a choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_background).performClick();
        AppHost.idle(200);
        sortBy(R.id.rl_alphabetically);
        assertEquals("Genova,Savona", rows());
        assertEquals(0, savedOrder());

        // The saved order is applied when the list opens again.
        sortBy(R.id.rl_proximity);
        main.onBackPressed();
        AppHost.idle(300);
        AppHost.tapHomeCard(main, "openZtl");
        assertEquals("Savona,Genova", rows());

        // Pull to refresh sorts again by the saved order, from where the user is now.
        setLocation(44.41, 8.93); // near Genova
        SwipeRefreshLayout srl = AppHost.top(main).getView().findViewById(R.id.srl_list_citta);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // is read by reflection and called after setRefreshing(true).
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        AppHost.idle(300);
        // Now near Genova, the refresh sorts by distance again and ends refreshing.
        assertEquals("Genova,Savona", rows());
        assertTrue(!srl.isRefreshing());
    }

    @Test
    public void proximityNeedsTheSettingAndALocation() {
        locationReady(false);
        setLocation(44.30, 8.45);
        startMain();
        AppHost.tapHomeCard(main, "openTicket");

        sortBy(R.id.rl_proximity); // localizzami off: the alert, nothing saved
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_text_enable_localization), shadowOf(alert).getMessage().toString());
        // The alert shows and no order is saved.
        assertEquals(-1, savedOrder());
        assertEquals("Genova,Savona", rows());

        // localizzami on, but no known location: the toast, the list keeps its order.
        alert.dismiss();
        DBHelper.getInstance(main).setNotificheImpostazioni("localizzami", true);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // No last known fix, though the provider is enabled.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        sortBy(R.id.rl_proximity);
        assertEquals("Abilita il GPS per acquisire la posizione", ShadowToast.getTextOfLatestToast());
        assertEquals("Genova,Savona", rows());
    }
}
