/*
 * Robolectric tests of where the app gets its home layout, info and service catalogue: a local
 * BackendServer whose files the tests write, the copy a previous run saved, or the bundled raw
 * resources when offline or unreachable. Each test begins in a new process through AppHost with
 * the backend unreachable, so only tests that call serve() ever reach a server. serve() writes
 * info, services and home into a temporary folder and points RestApiManager at it, and rewrite()
 * edits those files before the app starts. Helpers drive the UI from the splash to MainActivity's
 * home, then through the ticket card to the city list, whose row texts the tests compare.
 */
package it.h3g.mobileticketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.contentmanager.HomeContentManager;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.SceltaCittaFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.WebViewTutorialFragment;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.Utils;
import it.ixretro.model.welcomeapp.ServiceItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue from the backend stand-in, the saved and bundled fallbacks, privacy, refresh before buying. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** A ticketing service in a city the bundled catalogue lacks. */
    private static final String TORINO = "{\"id\":11,\"name\":\"GTT Torino\",\"city\":\"Torino\",\"type\":\"ticketing\","
            + "\"code\":\"TO-TKT-01\",\"icon\":\"\",\"info\":\"info_gtt.html\",\"sms\":\"4899011\",\"sender\":\"GTT\",\"lat\":45.07,\"lon\":7.68,"
            + "\"items\":[{\"id\":1101,\"service\":11,\"description\":\"Biglietto urbano\",\"name\":\"Urbano\",\"currency\":\"€\","
            + "\"duration\":{\"type\":\"fromPurchaseTime\",\"description\":\"90 minuti\",\"interval\":5400},"
            + "\"zone\":{\"name\":\"Urbana\",\"typez\":\"\",\"zones\":[{\"id\":110101,\"name\":\"Urbana\",\"smstext\":\"GTT 90\",\"price\":1.9,\"order\":1}]}}]}";

    /**
     * JUnit gives each test its own folder and deletes it afterwards, and every serve() call takes
     * a new one from it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by serve(); tests that stop the server null this before tearDown passes it to
     * AppHost.restoreBackend.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A new process state, then an unreachable backend, so a test that never calls serve()
        // sees only bundled or saved data.
        AppHost.newProcess();
        AppHost.backendUnreachable();
    }

    @After
    public void tearDown() {
        AppHost.restoreBackend(backend);
    }

    /**
     * Reads a raw resource as text; serve() edits these bundled files rather than writing a
     * catalogue from scratch.
     */
    private String raw(int id) {
        return Utils.readJsonFile(app.getResources().openRawResource(id));
    }

    /** Starts the stand-in serving the bundled catalogue plus Torino, with a home of the ticket button only. */
    private File serve() throws Exception {
        File dir = tmp.newFolder();
        backend = new BackendServer(0, dir.toPath());
        // The assets base points at this server, so the privacy page loads from baseUrl +
        // "assets/privacy.html" when a backend runs.
        JSONObject info = new JSONObject(raw(R.raw.info)).put("assets", backend.baseUrl() + "assets/");
        JSONObject services = new JSONObject(raw(R.raw.services));
        // Torino goes after the bundled services, so the served ticket city list grows from
        // Genova, Savona to Genova, Savona, Torino.
        services.getJSONArray("services").put(new JSONObject(TORINO));
        JSONObject home = new JSONObject(raw(R.raw.home));
        JSONArray elements = new JSONArray();
        // Keeps banners and any element whose JSON names openTicket; the tests expect two elements
        // left, of which the home list shows one card.
        for (int i = 0; i < home.getJSONArray("elements").length(); i++) {
            JSONObject e = home.getJSONArray("elements").getJSONObject(i);
            if (e.getString("mode").equals("BANNER") || e.toString().contains("\"openTicket\""))
                elements.put(e);
        }
        home.put("elements", elements);
        Files.write(dir.toPath().resolve("info.json"), info.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(dir.toPath().resolve("services.json"), services.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(dir.toPath().resolve("home.json"), home.toString().getBytes(StandardCharsets.UTF_8));
        // Set after the files exist, so the app's first request already finds all three.
        RestApiManager.mBaseUrl = backend.baseUrl();
        return dir;
    }

    /** Changes a file that the stand-in serves from dir. */
    private static void rewrite(File dir, String name, java.util.function.Consumer<JSONObject> change) throws Exception {
        // Parses the file, lets the caller change the object in place and writes it back; callers
        // pass the folder serve() returned, before starting the app.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(dir.toPath().resolve(name)), StandardCharsets.UTF_8));
        change.accept(json);
        Files.write(dir.toPath().resolve(name), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null when the view is missing, is not a RecyclerView or has no adapter yet, so callers'
     * getAdapter() never reads an unready list.
     */
    private static RecyclerView rv(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null ? (RecyclerView) v : null;
    }

    /** Starts the app as the launcher does; returns the splash when it shows the privacy page, else MainActivity with its home. */
    private Activity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for either outcome of the splash: another activity started, or the privacy WebView
        // shown; the wv check then picks which one returns.
        AppHost.waitFor("splash", () -> shadowOf(splash).peekNextStartedActivity() != null || splash.findViewById(R.id.wv) != null);
        if (splash.findViewById(R.id.wv) != null)
            return splash;
        // No privacy page: follows the started activity and opens its home.
        return home(AppHost.follow());
    }

    private static Activity home(Activity main) {
        AppHost.home((MainActivity) main);
        return main;
    }

    /** Home, then the ticket button: the city list of ticketing services. */
    private static String ticketCities(Activity main) {
        AppHost.tapHomeCard((MainActivity) main, "openTicket");
        Fragment f = fragment(main, SceltaCittaFragment.class);
        // The list fills after the fragment resumes, so at least one row must exist; texts() joins
        // the rows, compared as lines each ending in a newline.
        AppHost.waitFor("cities", () -> ((RecyclerView) f.getView().findViewById(R.id.rv_list_citta)).getChildCount() > 0);
        return AppHost.texts(f.getView().findViewById(R.id.rv_list_citta));
    }

    private static Fragment fragment(Activity main, Class<?> cls) {
        android.support.v4.app.FragmentManager fm = ((MainActivity) main).getSupportFragmentManager();
        // Fragments are found by their class name as tag, and only a resumed one counts, so the
        // caller can read its view at once.
        AppHost.waitFor(cls.getSimpleName(), () -> fm.findFragmentByTag(cls.getName()) != null
                && fm.findFragmentByTag(cls.getName()).isResumed());
        return fm.findFragmentByTag(cls.getName());
    }

    @Test
    public void startAgainstBackendShowsServedCities() throws Exception {
        serve();
        Activity main = AppHost.startMain();
        // One home card from the filtered home, three ticket cities once Torino is served, and the
        // data-updated flag set by the successful sync.
        assertEquals(1, rv(main, R.id.rv).getAdapter().getItemCount());
        assertEquals("Genova\nSavona\nTorino\n", ticketCities(main));
        assertTrue(((GoQuickApplication) app).isDataUpdated());
    }

    @Test
    public void backendDownUsesSavedCatalogue() throws Exception {
        serve();
        AppHost.startMain();
        // The first run saved the served catalogue; with the server stopped the next start can
        // only read that copy.
        backend.stop();
        backend = null;

        AppHost.newProcess();
        Activity main = start();
        // The saved home (one button) and the saved services (with Torino).
        assertEquals(1, rv(main, R.id.rv).getAdapter().getItemCount());
        assertEquals("Genova\nSavona\nTorino\n", ticketCities(main));
        // Read back and saved again, the catalogue keeps the zones that give prices and SMS texts.
        for (ServiceItem item : ServicesContentManager.getServiceForTypeNameAndCity(app, "ticketing", "AMT Genova", "Genova").getItems())
            assertNotNull(item.getZone().getZones().get(0).getSmstext());
    }

    @Test
    public void itemWithoutDurationIsSavedWithTheWholeCatalogue() throws Exception {
        // Removes duration from the last service's first item, which is Torino's only ticket, id
        // 1101.
        rewrite(serve(), "services.json", s -> {
            JSONArray list = s.optJSONArray("services");
            list.optJSONObject(list.length() - 1).optJSONArray("items").optJSONObject(0).remove("duration");
        });
        Activity main = AppHost.startMain();
        assertEquals("Genova\nSavona\nTorino\n", ticketCities(main));
        // Price 1.9 is Torino's zone price, read back by id, so the item without duration was
        // stored along with the rest.
        assertEquals(1.9, ServicesContentManager.getServiceItemForId(app, 1101L).getZone().getZones().get(0).getPrice(), 0.001);
    }

    @Test
    public void offlineTermsWithoutAddressOpenAnEmptyPage() throws Exception {
        // The saved info then has no tec key, the address the terms page would load.
        rewrite(serve(), "info.json", info -> info.remove("tec"));
        MainActivity main = AppHost.startMain();
        SettingsTest.setOnline(false);
        // Row 3 of the settings opens the terms; offline and with no address, the WebView never
        // loads a URL.
        Fragment terms = SettingsTest.openRow(main, 3);
        assertTrue(terms instanceof it.h3g.mobileticketing.fragments.WebViewFragment);
        assertNull(shadowOf(SettingsTest.webView(terms)).getLastLoadedUrl());
    }

    @Test
    public void savedCatalogueWhoseFirstServiceHasNoTicketsIsUsedOffline() throws Exception {
        rewrite(serve(), "services.json", s -> {
            // Removes from the front until the first service has no items; the saved copy must
            // still be read offline with all three cities.
            JSONArray items = s.optJSONArray("services").optJSONObject(0).optJSONArray("items");
            while (items.length() > 0)
                items.remove(0);
        });
        AppHost.startMain();
        backend.stop();
        backend = null;

        AppHost.newProcess();
        assertEquals("Genova\nSavona\nTorino\n", ticketCities(start()));
    }

    @Test
    public void offlineFirstStartUsesBundledCatalogueAndPrivacyPage() {
        // No active network, so the first start uses bundled data and the privacy page from the
        // app's own assets.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = start();
        WebView wv = splash.findViewById(R.id.wv);
        assertEquals("file:///android_asset/privacy.html", shadowOf(wv).getLastLoadedUrl());
        // Accept is taken only after the page reports it has loaded.
        StartTest.pageLoaded(wv);
        splash.findViewById(R.id.b_accept_privacy).performClick();
        AppHost.waitFor("main", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity main = home(AppHost.follow());

        // The bundled home shows seven cards and two ticket cities, and the data stays marked as
        // not updated.
        assertEquals(7, rv(main, R.id.rv).getAdapter().getItemCount());
        assertEquals("Genova\nSavona\n", ticketCities(main));
        assertFalse(((GoQuickApplication) app).isDataUpdated());
    }

    @Test
    public void privacyPageIsShownOnce() throws Exception {
        serve();
        SplashActivity splash = (SplashActivity) start();
        WebView wv = splash.findViewById(R.id.wv);
        // With a backend the page comes from the served assets URL that serve() wrote into info.
        assertEquals(backend.baseUrl() + "assets/privacy.html", shadowOf(wv).getLastLoadedUrl());
        // Accept does nothing before the page has loaded.
        splash.findViewById(R.id.b_accept_privacy).performClick();
        // A second of idle time after the early Accept: still no activity started.
        AppHost.idle(1000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        StartTest.pageLoaded(wv);
        splash.findViewById(R.id.b_accept_privacy).performClick();
        AppHost.waitFor("main", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(AppHost.follow() instanceof MainActivity);

        // A new process goes straight to MainActivity, since the acceptance was stored.
        AppHost.newProcess();
        assertTrue(start() instanceof MainActivity);
    }

    @Test
    public void buyWithBundledDataAsksToUpdateThenSyncsFromBackend() throws Exception {
        // No serve(): bundled data only, so a purchase first asks to update.
        Activity main = AppHost.startMain();
        assertFalse(((GoQuickApplication) app).isDataUpdated());
        assertEquals("Genova\nSavona\n", ticketCities(main));
        RecyclerView cities = fragment(main, SceltaCittaFragment.class).getView().findViewById(R.id.rv_list_citta);
        // Row 0 is Genova, the first city in the bundled list.
        cities.getChildAt(0).performClick();
        // The service's first opening shows its tutorial over the tickets.
        fragment(main, WebViewTutorialFragment.class).getView().findViewById(R.id.b_continue).performClick();
        RecyclerView items = fragment(main, TrasportiUrbaniFragment.class).getView().findViewById(R.id.rv_trasporti);
        AppHost.waitFor("tickets", () -> items.getChildCount() > 0);
        View buy = items.getChildAt(0).findViewById(R.id.b_acquista);

        // No: nothing is bought, the button works again.
        buy.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_message_update_required), shadowOf(ask).getMessage().toString());
        // Negative answer: the button is clickable again and no SMS activity starts.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(200);
        assertTrue(buy.isClickable());
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());

        // Yes, with the backend back: home, info and services come from it, then the buy goes on.
        serve();
        // serve() runs before this second tap, so the sync started by the positive answer reaches
        // the backend.
        buy.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("sync", () -> ((GoQuickApplication) app).isDataUpdated());
        assertTrue(ServicesContentManager.getAllCityServices(app).contains("Torino"));
        // Two elements, the served home's banner and ticket button, instead of the bundled home.
        assertEquals(2, HomeContentManager.getHome().getElements().size());
        AppHost.waitFor("sms app", () -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
        Intent sms = shadowOf((android.app.Application) app).getNextStartedActivity();
        // The purchase ends in an intent whose data is an sms: URI and whose sms_body extra holds
        // the ticket's SMS text.
        assertEquals("sms:4899001", sms.getDataString());
        assertEquals("AMT 100", sms.getStringExtra("sms_body"));
    }

    @Test
    public void twoTicketsBoughtWhileTheDataUpdateRunsAreEachBought() throws Exception {
        Activity main = AppHost.startMain();
        ticketCities(main);
        fragment(main, SceltaCittaFragment.class).getView().<RecyclerView>findViewById(R.id.rv_list_citta).getChildAt(0).performClick();
        fragment(main, WebViewTutorialFragment.class).getView().findViewById(R.id.b_continue).performClick();
        RecyclerView items = fragment(main, TrasportiUrbaniFragment.class).getView().findViewById(R.id.rv_trasporti);
        AppHost.waitFor("tickets", () -> items.getChildCount() > 0);

        // Yes to the update for the first ticket; back closes its progress; then the second ticket.
        serve();
        // The first ticket's update starts; back closes its progress dialog while the update goes
        // on, then the second ticket is confirmed too.
        AppHost.row(items, 0).findViewById(R.id.b_acquista).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppHost.row(items, 1).findViewById(R.id.b_acquista).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each ticket is bought once its update ends.
        android.app.Application a = (android.app.Application) app;
        // A set, since the two purchases may finish in either order; two distinct bodies from two
        // started activities mean each ticket was bought once.
        Set<String> bodies = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            AppHost.waitFor("sms app", () -> shadowOf(a).peekNextStartedActivity() != null);
            bodies.add(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
        }
        assertEquals(new HashSet<>(Arrays.asList("AMT 100", "AMT 24H")), bodies);
    }
}
