/*
 * Robolectric tests of the settings tab on a 360×640 dp screen. Each test opens a row of the
 * fourth tab through openRow and checks the screen it leads to: plates added and swiped away
 * against the database, FAQ and terms pages loaded from the bundled assets offline or from the
 * backend's asset base online, a page closed by a main-frame load error, the credits text, the SMS
 * switch with its permission flow and stored preference, and the one-time service tutorial.
 * openRow and back both wait until the target fragment is resumed, so calls can be chained.
 */
package it.h3g.mobileticketing;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import it.h3g.mobileticketing.fragments.ImpostazioniAvanzateFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniCreditsFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniMieTargheFragment;
import it.h3g.mobileticketing.fragments.MenuFragment;
import it.h3g.mobileticketing.fragments.SostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.WebViewFragment;
import it.h3g.mobileticketing.fragments.WebViewTutorialFragment;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab and its six rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    /**
     * The test application, used here for preferences, assets, permission grants and the database.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test; the application is read only after the new process is set up.
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /** Fourth tab, then the settings row at position. */
    static Fragment openRow(MainActivity main, int position) {
        main.findViewById(R.id.action_item4).performClick();
        // Waits for the settings list to be resumed, so its row views exist before one is clicked.
        AppHost.waitFor(() -> AppHost.top(main) instanceof ImpostazioniFragment && AppHost.top(main).isResumed());
        AppHost.row(main.findViewById(R.id.rv_impostazioni), position).performClick();
        // Then waits for whatever replaced it to resume. Positions used here: 0 plates, 2 FAQ, 3
        // terms, 4 credits, 5 advanced.
        AppHost.waitFor(() -> !(AppHost.top(main) instanceof ImpostazioniFragment) && AppHost.top(main).isResumed());
        return AppHost.top(main);
    }

    static void swipeLeft(ListView list, int position) {
        // position is an adapter position; subtracting the first visible position gives the index
        // among the laid-out children.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Drags left from 80% of the width in two 150 px steps. For a width of 1000 that is 800,
        // 650, 500, with a down, a move and an up 20 ms apart.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 300, y, 0));
    }

    @Test
    public void platesAreListedAddedAndDeletedBySwipe() {
        MainActivity main = AppHost.startMain();
        Fragment f = openRow(main, 0);
        assertTrue(f instanceof ImpostazioniMieTargheFragment);
        View v = f.getView();
        ListView list = v.findViewById(R.id.smlv);
        EditText targa = v.findViewById(R.id.et_targa);
        EditText desc = v.findViewById(R.id.et_description);

        // An empty plate is refused with the toast; nothing is stored.
        desc.setText("Auto");
        // A description is entered but no plate.
        v.findViewById(R.id.b_aggiungi).performClick();
        assertEquals(main.getString(R.string.alert_message_no_targa_inserted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        targa.setText("ab123cd");
        v.findViewById(R.id.b_aggiungi).performClick();
        targa.setText("XY987ZW");
        desc.setText("");
        v.findViewById(R.id.b_aggiungi).performClick();
        AppHost.idle(200);
        assertEquals(2, list.getAdapter().getCount());
        // The plate is stored in upper case, ab123cd shown as AB123CD, with its description on the
        // next line.
        assertTrue(AppHost.texts(list).contains("AB123CD\nAuto\n"));
        // The second plate is added with an empty description.
        assertTrue(AppHost.texts(list).contains("XY987ZW"));
        // The plate field is cleared after a successful add.
        assertEquals("", targa.getText().toString());

        // A left swipe on the first row shows its delete item; a tap deletes that plate.
        int pos = AppHost.texts(list.getChildAt(0)).startsWith("AB123CD") ? 0 : 1;
        swipeLeft(list, pos);
        ViewGroup row = (ViewGroup) list.getChildAt(pos);
        // The swiped row's second child holds the delete item as its first child.
        View delete = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertTrue(delete.isShown());
        delete.performClick();
        AppHost.idle(200);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(AppHost.texts(list).contains("AB123CD"));
        // The database, not just the adapter, now holds one vehicle.
        assertEquals(1, DBHelper.getInstance(app).getAllVehicles().size());
    }

    static WebView webView(Fragment f) {
        return f.getView().findViewById(R.id.wv);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means no active network; online means a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void back(MainActivity main) {
        // The back arrow sits in the action bar's custom view. Waiting for the settings list to
        // resume lets the next openRow start from it.
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_back).performClick();
        AppHost.waitFor(() -> AppHost.top(main) instanceof ImpostazioniFragment && AppHost.top(main).isResumed());
    }

    @Test
    public void faqAndTermsOpenTheBundledPagesOfflineAndTheBackendPagesOnline() throws Exception {
        MainActivity main = AppHost.startMain();
        setOnline(false);
        Fragment faq = openRow(main, 2);
        assertTrue(faq instanceof WebViewFragment);
        // Offline, the FAQ page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/faq.html", shadowOf(webView(faq)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.faq_title), AppHost.title(main));
        // AssetManager.open throws if the file is missing, so this proves the bundled page exists.
        app.getAssets().open("faq.html").close();
        back(main);

        Fragment terms = openRow(main, 3);
        assertEquals("file:///android_asset/condizioni_uso.html", shadowOf(webView(terms)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.condizioni_uso_title), AppHost.title(main));
        app.getAssets().open("condizioni_uso.html").close();
        back(main);

        setOnline(true);
        faq = openRow(main, 2);
        // Online, the URL is the backend's asset base from the stored info with the page name
        // appended.
        assertEquals(DBHelper.getInstance(app).getInfo().getAssets() + "faq.html", shadowOf(webView(faq)).getLastLoadedUrl());
    }

    @Test
    public void pageLoadErrorClosesTheWebPageAndShowsTheAlert() {
        MainActivity main = AppHost.startMain();
        setOnline(false);
        Fragment faq = openRow(main, 2);
        WebView wv = webView(faq);
        android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();

        // A failed image of the page is not an error of the page.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A failed subresource, not the main frame, leaves the page open and adds no dialog, so
        // the latest dialog is unchanged.
        client.onReceivedError(wv, request(false), error());
        AppHost.idle(300);
        assertTrue(AppHost.top(main) instanceof WebViewFragment);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // A main-frame failure closes the web page, returns to settings and shows the no-html
        // alert.
        client.onReceivedError(wv, request(true), error());
        AppHost.waitFor(() -> AppHost.top(main) instanceof ImpostazioniFragment);
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.alert_message_no_html), shadowOf(alert).getMessage().toString());
    }

    static android.webkit.WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies between calls; the URL is always the bundled FAQ page.
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("file:///android_asset/faq.html"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    static android.webkit.WebResourceError error() {
        return new android.webkit.WebResourceError() {
            // A host-lookup failure, as happens when there is no network.
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void creditsShowVersionCopyrightYearAndPrivacyLink() {
        MainActivity main = AppHost.startMain();
        Fragment f = openRow(main, 4);
        assertTrue(f instanceof ImpostazioniCreditsFragment);
        assertEquals("Versione 1.0", ((TextView) f.getView().findViewById(R.id.tv_version)).getText().toString());
        // The year comes from the current calendar, so the expected text follows the clock.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " 3Mobility. Tutti i diritti riservati.",
                ((TextView) f.getView().findViewById(R.id.tv_copyright)).getText().toString());

        f.getView().findViewById(R.id.tv_privacy).performClick();
        AppHost.waitFor(() -> AppHost.top(main) instanceof WebViewFragment && AppHost.top(main).isResumed());
        // Only the page name is checked, not the base it is loaded from.
        assertTrue(shadowOf(webView(AppHost.top(main))).getLastLoadedUrl().endsWith("privacy.html"));
        assertEquals(main.getString(R.string.privacy_title), AppHost.title(main));
    }

    @Test
    public void smsManagementSwitchAsksForSmsPermissionsAndShowsStoredSetting() {
        MainActivity main = AppHost.startMain();
        SharedPreferences prefs = app.getSharedPreferences("3Mobility", Context.MODE_PRIVATE);
        // The three SMS permissions, in the order the switch requests them.
        String[] sms = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
        Fragment f = openRow(main, 5);
        assertTrue(f instanceof ImpostazioniAvanzateFragment);
        Switch sw = f.getView().findViewById(R.id.swt_sms_permission);
        // In a new process the switch starts off.
        assertFalse(sw.isChecked());

        // Without the permissions the switch asks for them; a refusal turns it back off.
        sw.performClick();
        assertEquals(java.util.Arrays.asList(sms), java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Results are handed straight to the activity with request code 1; -1 is PERMISSION_DENIED
        // and 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(1, sms, new int[]{-1, -1, -1});
        assertFalse(sw.isChecked());
        assertFalse(prefs.getBoolean("manage_sms", true));

        // Granted: stored on, and shown so when the screen opens again.
        sw.performClick();
        // The shadow grant makes later permission checks agree with the granted results passed in.
        shadowOf(app).grantPermissions(sms);
        main.onRequestPermissionsResult(1, sms, new int[]{0, 0, 0});
        assertTrue(sw.isChecked());
        assertTrue(prefs.getBoolean("manage_sms", false));
        back(main);
        // The reopened screen reads the stored setting, so the new switch starts checked.
        sw = openRow(main, 5).getView().findViewById(R.id.swt_sms_permission);
        assertTrue(sw.isChecked());

        // Off is stored at once.
        sw.performClick();
        // Turning the switch off needs no dialog and is stored at once.
        assertFalse(prefs.getBoolean("manage_sms", true));
    }

    @Test
    public void tutorialOpensOnTheFirstOnlineVisitOfAServiceAndItsButtonClosesIt() {
        MainActivity main = AppHost.startMain();
        // First visit online: the tutorial loads its page from the backend's asset base, and the
        // back arrow is hidden while it shows.
        AppHost.tapHomeCard(main, "openParkingRecharge");
        AppHost.waitFor(() -> AppHost.top(main) instanceof WebViewTutorialFragment && AppHost.top(main).isResumed());
        Fragment tutorial = AppHost.top(main);
        assertEquals(DBHelper.getInstance(app).getInfo().getAssets() + "info_duferco.html", shadowOf(webView(tutorial)).getLastLoadedUrl());
        View back = main.getSupportActionBar().getCustomView().findViewById(R.id.iv_back);
        assertEquals(View.GONE, back.getVisibility());

        // Continuing replaces the tutorial with the service's screen and shows the back arrow
        // again.
        tutorial.getView().findViewById(R.id.b_continue).performClick();
        AppHost.waitFor(() -> AppHost.top(main) instanceof SostaConRicaricaFragment && AppHost.top(main).isResumed());
        assertEquals(View.VISIBLE, back.getVisibility());

        // The second visit shows no tutorial.
        main.findViewById(R.id.action_item1).performClick();
        AppHost.waitFor(() -> AppHost.top(main) instanceof MenuFragment && AppHost.top(main).isResumed());
        AppHost.tapHomeCard(main, "openParkingRecharge");
        // A fixed idle rather than waitFor, because the point is that no tutorial appears.
        AppHost.idle(1500);
        assertTrue(AppHost.top(main) instanceof SostaConRicaricaFragment);

        // A tutorial left with the back key shows the back arrow again on the service's screen.
        main.findViewById(R.id.action_item1).performClick();
        AppHost.tapHomeCard(main, "openTicket");
        // Row 0 of the city list is Genova, whose tutorial has not been seen yet.
        AppHost.row(AppHost.top(main).getView().findViewById(R.id.rv_list_citta), 0).performClick(); // Genova
        AppHost.waitFor(() -> AppHost.top(main) instanceof WebViewTutorialFragment && AppHost.top(main).isResumed());
        assertEquals(View.GONE, back.getVisibility());
        // The back key leaves the tutorial for the transport screen, which shows the arrow again.
        main.onBackPressed();
        AppHost.waitFor(() -> AppHost.top(main) instanceof TrasportiUrbaniFragment && AppHost.top(main).isResumed());
        assertEquals(View.VISIBLE, back.getVisibility());
    }
}
