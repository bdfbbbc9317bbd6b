/*
 * Robolectric tests of MainActivity's home screen: the grid of cards and the banner carousel built
 * from home data, the screen each card opens, the city search, the bottom tabs with their back
 * behaviour, and the notifications list. Each test starts from AppHost.newProcess with the backend
 * out of reach, and tearDown restores the backend. Tests that need a backend point the static
 * RestApiManager.mBaseUrl at a local JDK HttpServer, or at a BackendServer over a temporary
 * folder, before starting the activity. Screens are awaited through opened, which polls
 * AppHost.top until the expected fragment is on top and resumed.
 */
package it.h3g.mobileticketing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.*;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home menu, its cards, the city search, the bottom navigation and the notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class HomeNavigationTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards; the last test serves its
     * files from it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // With no backend, home data and services come from the app's bundled fallbacks unless a
        // test sets its own base URL.
        AppHost.backendUnreachable();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that overwrite RestApiManager.mBaseUrl.
        AppHost.restoreBackend(null);
    }

    /** A later start, from the launcher to the home menu; the SMS prompt, if shown, is answered "NO". */
    private static MainActivity startMain() {
        // Without the reset, getLatestAlertDialog could return a dialog left over from an earlier
        // start and press its button.
        ShadowAlertDialog.reset();
        MainActivity main = AppHost.startMain();
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        if (sms != null) {
            sms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Lets the dismissal finish before the caller touches the home screen.
            AppHost.idle(50);
        }
        return main;
    }

    private static Fragment opened(MainActivity main, Class<?> cls) {
        // Being on top is not enough, because a fragment can be added before it is resumed; both
        // conditions are polled together.
        AppHost.waitFor(() -> cls.isInstance(AppHost.top(main)) && AppHost.top(main).isResumed());
        return AppHost.top(main);
    }

    private static View cardImage(RecyclerView rv, int position) {
        return AppHost.row(rv, position).findViewById(R.id.iv);
    }

    private static int backArrow(MainActivity main) {
        // Returns a View visibility constant: the tests expect GONE on tab roots and VISIBLE on
        // inner screens.
        return main.getSupportActionBar().getCustomView().findViewById(R.id.iv_back).getVisibility();
    }

    private static int resId(Drawable d) {
        // A null background maps to 0, which matches no drawable id, so the waits below keep
        // polling until a background is set.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void homeMenuBuildsGridAndBannerCarouselWithFallbackImages() {
        MainActivity main = startMain();
        RecyclerView rv = main.findViewById(R.id.rv);
        RecyclerView header = main.findViewById(R.id.rv_header);

        // Seven buttons in two columns, the last (span 2) across both; two banner cards with dots.
        assertEquals(7, rv.getAdapter().getItemCount());
        GridLayoutManager glm = (GridLayoutManager) rv.getLayoutManager();
        assertEquals(2, glm.getSpanCount());
        // Positions 0 to 5 take one column each and position 6 takes both, so the seven cards fill
        // three rows of two and one full row.
        for (int i = 0; i < 6; i++)
            assertEquals(1, glm.getSpanSizeLookup().getSpanSize(i));
        assertEquals(2, glm.getSpanSizeLookup().getSpanSize(6));
        assertEquals(2, header.getAdapter().getItemCount());
        assertTrue(header.getItemDecorationAt(0) instanceof LinePagerIndicatorDecoration);
        assertEquals(0xFFF2F2F2, ((ColorDrawable) main.findViewById(R.id.fl_content).getBackground()).getColor());
        assertEquals("3Mobility", AppHost.title(main));
        assertEquals(View.GONE, backArrow(main));

        // Each card and banner shows its title from the home data.
        assertEquals("Trasporti urbani", ((TextView) AppHost.row(rv, 0).findViewById(R.id.tv)).getText().toString());
        assertEquals("Treni regionali", ((TextView) AppHost.row(rv, 6).findViewById(R.id.tv)).getText().toString());
        assertEquals("Novità GoQuick", ((TextView) AppHost.row(header, 0).findViewById(R.id.tv)).getText().toString());

        // The assets URL can't be reached: each card falls back to the drawable of its width, the
        // banner to the drawable named like its image.
        View first = cardImage(rv, 0), wide = cardImage(rv, 6), banner = cardImage(header, 0);
        // Fallback backgrounds are set asynchronously, so all three are polled together rather
        // than asserted at once.
        AppHost.waitFor(() -> resId(first.getBackground()) == R.drawable.card_1cols
                && resId(wide.getBackground()) == R.drawable.card_2cols
                && resId(banner.getBackground()) == R.drawable.banner_autopromozionale);
    }

    @Test
    public void cardActionsOpenTheirScreens() {
        MainActivity main = startMain();
        // Index i is the card position; the null at 3 skips the recharging card, which opens
        // SostaConRicaricaFragment directly and is checked after the loop.
        Class<?>[] targets = {TrasportiUrbaniFragment.class, ParcheggiFragment.class, ZtlFragment.class, null, EntertainmentFragment.class};
        String[] titles = {"Trasporti urbani", "Parcheggi", "ZTL", null, "Tempo libero"};
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] == null)
                continue;
            cardImage(AppHost.home(main), i).performClick();
            Fragment f = opened(main, SceltaCittaFragment.class);
            // The city picker receives the class of the screen it leads to in its "class"
            // argument.
            assertEquals(targets[i].getName(), f.getArguments().getString("class"));
            assertEquals(titles[i], AppHost.title(main));
            assertEquals(View.VISIBLE, backArrow(main));
            // Back returns to the home, so the next iteration taps a card there.
            main.onBackPressed();
        }

        cardImage(AppHost.home(main), 3).performClick();
        opened(main, SostaConRicaricaFragment.class);
        main.onBackPressed();

        cardImage(AppHost.home(main), 5).performClick();
        // The FAQ card opens a WebViewFragment whose URL argument ends with faq.html.
        assertTrue(opened(main, WebViewFragment.class).getArguments().getString("URL").endsWith("faq.html"));
        main.onBackPressed();

        AppHost.home(main);
        // Banner position 0 in the header opens the notification detail, not a service screen.
        cardImage(main.findViewById(R.id.rv_header), 0).performClick();
        opened(main, NotificheDetailFragment.class);
        main.onBackPressed();

        // openTrenitalia: the "no function" alert, and the home stays.
        cardImage(AppHost.home(main), 6).performClick();
        // Gives the alert time to show before its message is read.
        AppHost.idle(200);
        assertEquals(main.getString(R.string.alert_message_no_function),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppHost.top(main) instanceof MenuFragment);
    }

    @Test
    public void citySearchFiltersByPrefixOpensCityAndBacksOutToExitAlert() {
        MainActivity main = startMain();
        main.findViewById(R.id.search_mag_icon).performClick();
        View list = main.findViewById(R.id.fl_container_for_search_view);
        RecyclerView cities = main.findViewById(R.id.rv_list_citta);
        SearchView sv = main.findViewById(R.id.sv);
        // The list opens asynchronously; two children means both cities of the bundled catalogue,
        // Genova and Savona, are bound.
        AppHost.waitFor(() -> list.getVisibility() == View.VISIBLE && cities.getChildCount() == 2);
        assertEquals("Genova\nSavona\n", AppHost.texts(cities));

        // A search that matches nothing empties the list and opens nothing.
        sv.setQuery("xyz", false);
        AppHost.waitFor(() -> cities.getAdapter().getItemCount() == 0);
        // Waits a little longer so that a wrongly opened screen would have time to appear before
        // MenuFragment is asserted.
        AppHost.idle(200);
        assertTrue(AppHost.top(main) instanceof MenuFragment);

        // A single match, case aside, opens by itself.
        sv.setQuery("sAv", false);
        // "sAv" matches only Savona once case is ignored, so the city opens without a tap.
        opened(main, SceltaServizioFragment.class);
        assertEquals("Savona", AppHost.title(main));
        main.onBackPressed();

        // A tap on a row opens that city; back returns to the list still open.
        AppHost.home(main);
        // The search list is reopened, because the previous step left the home.
        main.findViewById(R.id.search_mag_icon).performClick();
        RecyclerView cities2 = main.findViewById(R.id.rv_list_citta);
        AppHost.waitFor(() -> cities2.getChildCount() == 2);
        // Adapter position 1 is Savona in the list, which reads "Genova\nSavona\n".
        cities2.findViewHolderForAdapterPosition(1).itemView.performClick();
        opened(main, SceltaServizioFragment.class);
        assertEquals("Savona", AppHost.title(main));
        main.onBackPressed();

        AppHost.home(main);
        View list2 = main.findViewById(R.id.fl_container_for_search_view);
        // After back from the city, the home shows the search list again.
        AppHost.waitFor(() -> list2.getVisibility() == View.VISIBLE);
        // The app goes to the background and comes back: the home still handles back.
        android.app.Instrumentation in = new android.app.Instrumentation();
        // The calls follow Android's order for background and return: pause, stop, restart, start,
        // resume.
        in.callActivityOnPause(main);
        in.callActivityOnStop(main);
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
        AppHost.idle(100);
        // Back hides the open list; with the search focused, back clears it and hides the list.
        main.onBackPressed();
        assertEquals(View.GONE, list2.getVisibility());
        main.findViewById(R.id.search_mag_icon).performClick();
        assertEquals(View.VISIBLE, list2.getVisibility());
        assertTrue(main.findViewById(R.id.sv).hasFocus());
        main.onBackPressed();
        assertFalse(main.findViewById(R.id.sv).hasFocus());
        assertEquals(View.GONE, list2.getVisibility());

        // Then back asks to exit; "Si" closes the app.
        main.onBackPressed();
        // The exit prompt is the latest dialog; its message is compared with R.string.exit_msg.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_msg), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The positive button finishes the activity, which isFinishing reports.
        assertTrue(main.isFinishing());
    }

    @Test
    public void bottomTabsOpenTheirRootsAndBellOpensNotifications() {
        MainActivity main = startMain();
        // The menu view is the first child of the BottomNavigationView; its children are the tab
        // items, with the home at index 0.
        BottomNavigationMenuView tabs = (BottomNavigationMenuView) ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getChildAt(0);
        Class<?>[] roots = {MieiAcquistiFragment.class, PreferitiFragment.class, ImpostazioniFragment.class};
        String[] titles = {"I Miei Acquisti", "Preferiti", "Impostazioni"};
        for (int i = 0; i < roots.length; i++) {
            // i + 1 skips the home item, so items 1 to 3 map to purchases, favourites and
            // settings.
            tabs.getChildAt(i + 1).performClick();
            opened(main, roots[i]);
            assertEquals(titles[i], AppHost.title(main));
            assertEquals(View.GONE, backArrow(main));
        }

        // A screen within the settings tab; the tab pressed again returns to its root.
        RecyclerView settings = main.findViewById(R.id.rv_impostazioni);
        // Row 1 of the settings list is bound asynchronously; its tap opens
        // ImpostazioniNotificheFragment.
        AppHost.waitFor(() -> settings.findViewHolderForAdapterPosition(1) != null);
        settings.findViewHolderForAdapterPosition(1).itemView.performClick();
        opened(main, ImpostazioniNotificheFragment.class);
        assertEquals(View.VISIBLE, backArrow(main));
        // Pressing the current tab again pops back to that tab's root.
        tabs.getChildAt(3).performClick();
        opened(main, ImpostazioniFragment.class);

        tabs.getChildAt(0).performClick();
        AppHost.home(main);
        assertEquals("3Mobility", AppHost.title(main));

        // The bell opens the notifications; a row opens its detail; the back arrow returns.
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).performClick();
        opened(main, NotificheFragment.class);
        assertEquals("Notifiche", AppHost.title(main));
        assertEquals(View.VISIBLE, backArrow(main));
        RecyclerView rows = main.findViewById(R.id.rv_notifiche);
        // The notifications list shows a single row here.
        AppHost.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        opened(main, NotificheDetailFragment.class);
        assertEquals("Dettaglio notifica", AppHost.title(main));
        // The action bar's own back arrow, not onBackPressed, returns to the list.
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_back).performClick();
        opened(main, NotificheFragment.class);
        assertEquals("Notifiche", AppHost.title(main));
    }

    @Test
    public void backChecksTheTabOfTheScreenBelow() {
        MainActivity main = startMain();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        BottomNavigationMenuView tabs = (BottomNavigationMenuView) nav.getChildAt(0);
        tabs.getChildAt(1).performClick();
        opened(main, MieiAcquistiFragment.class);
        tabs.getChildAt(2).performClick();
        opened(main, PreferitiFragment.class);
        tabs.getChildAt(3).performClick();
        opened(main, ImpostazioniFragment.class);

        // Each back pops to the previous tab's root, and the selected item follows: action_item3
        // favourites, action_item2 purchases, action_item1 home.
        main.onBackPressed();
        opened(main, PreferitiFragment.class);
        assertEquals(R.id.action_item3, nav.getSelectedItemId());
        main.onBackPressed();
        opened(main, MieiAcquistiFragment.class);
        assertEquals(R.id.action_item2, nav.getSelectedItemId());
        main.onBackPressed();
        AppHost.home(main);
        assertEquals(R.id.action_item1, nav.getSelectedItemId());
    }

    @Test
    public void servicesArrivingWhileTheCitySearchIsOpenAreListed() throws Exception {
        startMain(); // the bundled catalogue is stored: Genova, Savona
        // Android starts the app's process again at MainActivity; the backend, where Savona
        // became Torino, answers the services request late.
        byte[] services = new String(Files.readAllBytes(Paths.get("src/main/res/raw/services.json")), StandardCharsets.UTF_8)
                .replace("Savona", "Torino").getBytes(StandardCharsets.UTF_8);
        // Holds the /v2/services reply until released, so the request is still pending while the
        // search list shows the stored catalogue.
        CountDownLatch late = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests get their 404 while the services request waits on the
        // latch.
        ExecutorService pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            // Only /v2/services is answered; every other path gets 404, and the length -1 tells
            // HttpServer there is no body.
            boolean s = ex.getRequestURI().getPath().equals("/v2/services");
            try {
                if (s)
                    late.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the reply is still sent.
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(s ? 200 : 404, s ? services.length : -1);
            ex.getResponseBody().write(s ? services : new byte[0]);
            ex.close();
        });
        server.start();
        try {
            RestApiManager.mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            AppHost.newProcess();
            // Built through Robolectric directly instead of startMain, so no SMS prompt is
            // answered on this start.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.home(main);
            main.findViewById(R.id.search_mag_icon).performClick();
            RecyclerView cities = main.findViewById(R.id.rv_list_citta);
            AppHost.waitFor(() -> cities.getChildCount() == 2);
            // Before the reply is released, the list still shows the catalogue stored by the first
            // start.
            assertEquals("Genova\nSavona\n", AppHost.texts(cities));

            late.countDown();
            // After the services are loaded, the idle gives the open list time to refresh to the
            // served catalogue, where Savona is now Torino.
            AppHost.waitFor("the services", () -> ServicesContentManager.getServices() != null);
            AppHost.idle(300);
            assertEquals("Genova\nTorino\n", AppHost.texts(cities));
        } finally {
            // Counting down again lets a handler still blocked after a failed assertion finish;
            // counting down at zero has no effect.
            late.countDown();
            server.stop(0);
            pool.shutdown();
        }
    }

    @Test
    public void homeFromTheBackendIsSavedAndShownOnALaterOfflineStart() throws Exception {
        // Three columns, a banner element with no cards, and one button card spanning all three
        // columns that launches openTrenitalia.
        String home = "{\"container\":{\"columns\":3,\"state\":\"VISIBLE\",\"background\":{\"image\":\"\",\"color\":\"#FFFFFF\"}},"
                + "\"elements\":[{\"mode\":\"BANNER\",\"state\":\"VISIBLE\",\"position\":{\"row\":0,\"column\":0,\"span\":3},\"cards\":[]},{\"mode\":\"BUTTON\",\"state\":\"VISIBLE\",\"position\":{\"row\":0,\"column\":0,\"span\":3},"
                + "\"cards\":[{\"state\":\"VISIBLE\",\"background\":{\"image\":\"\",\"color\":\"#C0392B\"},"
                + "\"title\":{\"text\":\"Treni\",\"color\":\"#FFFFFF\",\"fontStyle\":\"bold\"},"
                + "\"action\":{\"mode\":\"internal\",\"launch\":\"openTrenitalia\"}}]}]}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only paths under /v1/home/ get the home JSON; other requests get 404, so the rest of
            // the app uses its fallbacks.
            byte[] body = ex.getRequestURI().getPath().startsWith("/v1/home/") ? home.getBytes(StandardCharsets.UTF_8) : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            RestApiManager.mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The first start is served by the local server.
            assertServedHome(startMain());
        } finally {
            // The server is stopped before the second start, so that start cannot fetch the home
            // and must show the saved copy.
            server.stop(0);
        }
        AppHost.newProcess();
        MainActivity main = startMain();
        assertServedHome(main);

        // The first element is a banner with no cards: the notification detail opens all the same.
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).performClick();
        RecyclerView rows = opened(main, NotificheFragment.class).getView().findViewById(R.id.rv_notifiche);
        AppHost.waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        opened(main, NotificheDetailFragment.class);
        assertEquals("Dettaglio notifica", AppHost.title(main));
    }

    private static void assertServedHome(MainActivity main) {
        RecyclerView rv = AppHost.home(main);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // The single card spans all three columns, as its position in the served JSON says.
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
        // The banner element has no cards, so the header carousel is empty.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_header)).getAdapter().getItemCount());
        cardImage(rv, 0).performClick();
        // The card's openTrenitalia action shows the "no function" alert, checked below.
        AppHost.idle(100);
        assertEquals(main.getString(R.string.alert_message_no_function),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aScrolledCardWithoutImageShowsNoneOfAnEarlierCard() throws Exception {
        // One column of twenty cards; only the first has an image, served with the catalogue.
        File dir = tmp.newFolder();
        // Port 0 and the temporary folder into which the files below are written.
        BackendServer backend = new BackendServer(0, dir.toPath());
        try {
            android.content.Context app = RuntimeEnvironment.getApplication();
            // The bundled info with "assets" pointed at the backend's assets/ path, so the card's
            // image name resolves to the copied file.
            Files.write(dir.toPath().resolve("info.json"), new JSONObject(Utils.readJsonFile(app.getResources().openRawResource(R.raw.info)))
                    .put("assets", backend.baseUrl() + "assets/").toString().getBytes(StandardCharsets.UTF_8));
            Files.write(dir.toPath().resolve("services.json"), Utils.readJsonFile(app.getResources().openRawResource(R.raw.services)).getBytes(StandardCharsets.UTF_8));
            new File(dir, "assets").mkdir();
            // The served image is a copy of card_2cols, which the served predicate tells apart
            // from the card_1cols resource by its id.
            Files.copy(Paths.get("src/main/res/drawable/card_2cols.png"), dir.toPath().resolve("assets/card.png"));
            JSONArray elements = new JSONArray();
            // Twenty single-column rows; only row 0 names an image, and every other row has an
            // empty image name.
            for (int i = 0; i < 20; i++)
                elements.put(new JSONObject("{\"mode\":\"BUTTON\",\"state\":\"VISIBLE\",\"position\":{\"row\":" + i + ",\"column\":0,\"span\":1},"
                        + "\"cards\":[{\"state\":\"VISIBLE\",\"background\":{\"image\":\"" + (i == 0 ? "card.png" : "") + "\",\"color\":\"#C0392B\"},"
                        + "\"title\":{\"text\":\"Card " + i + "\",\"color\":\"#FFFFFF\",\"fontStyle\":\"bold\"},"
                        + "\"action\":{\"mode\":\"internal\",\"launch\":\"openTrenitalia\"}}]}"));
            Files.write(dir.toPath().resolve("home.json"), new JSONObject("{\"container\":{\"columns\":1,\"state\":\"VISIBLE\","
                    + "\"background\":{\"image\":\"\",\"color\":\"#FFFFFF\"}}}").put("elements", elements).toString().getBytes(StandardCharsets.UTF_8));
            RestApiManager.mBaseUrl = backend.baseUrl();

            // The served image, not the layout's own.
            Predicate<ImageView> served = iv -> iv.getDrawable() instanceof BitmapDrawable
                    && resId(iv.getDrawable()) != R.drawable.card_1cols;
            RecyclerView rv = AppHost.home(startMain());
            ImageView first = (ImageView) cardImage(rv, 0);
            // The first card's image is loaded asynchronously, so the test waits for it before
            // checking the others.
            AppHost.waitFor("the image", () -> served.test(first));
            for (int i = 1; i < 20; i++) {
                ImageView iv = (ImageView) cardImage(rv, i);
                // Gives any image still loading time to land on a reused view before the card is
                // checked.
                AppHost.idle(100);
                assertFalse("card " + i, served.test(iv));
            }
        } finally {
            // Stops the backend even when an assertion fails.
            backend.stop();
        }
    }
}
