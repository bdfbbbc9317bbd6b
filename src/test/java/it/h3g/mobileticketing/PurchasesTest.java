/*
 * Robolectric tests of the purchases tab. Each test starts a new app process against a local
 * catalogue backend, buys Genova transport tickets through the UI, and fakes the operator's
 * confirming SMS before it opens the purchases list. The helpers share the activity, its decor
 * view and a reply counter, and must run in this order: start, then openAmtGenova, then buy and
 * reply for each ticket, then openPurchases. The assertions compare the list rows, swipe and
 * multi-select deletion with the confirmed purchases in the database, check the detail screen's
 * remaining-time text, and cover buying again after SMS permissions were revoked.
 */
package it.h3g.mobileticketing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.MieiAcquistiFragment;
import it.h3g.mobileticketing.utils.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My purchases: the list, delete by swipe and by selection, the detail screen, buy again. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Started in setUp and handed back to AppHost in tearDown, so each test runs against its own
     * backend.
     */
    private BackendServer backend;
    private MainActivity main;
    private View root;
    /**
     * Counts operator replies within one test, from 0, because JUnit creates a new instance for
     * each test method; reply uses the next value as the ticket code, so consecutive confirmations
     * differ.
     */
    private int replies;

    /** The catalogue backend on 127.0.0.1, so the app's data are current and it sells at once. */
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        // JUnit runs @After after every test, failing ones included, so the backend is restored
        // even when an assertion throws.
        AppHost.restoreBackend(backend);
    }

    // ---- the user's part ----

    /** A later start with SMS handled by the app, until the home menu shows. */
    private void start() {
        // The SMS-handling setting is applied before the activity is created, so the app uses it
        // from launch and buy meets the app's own send dialogs.
        SmsHost.manageSms();
        main = AppHost.startMain();
        // The decor view is the root of the whole activity window, so find and click can reach any
        // visible fragment view, not just one fragment's layout.
        root = main.getWindow().getDecorView();
    }

    /** Home, "Trasporti urbani", Genova, past the first-time tutorial, to AMT Genova's tickets. */
    private void openAmtGenova() {
        AppHost.tapHomeCard(main, "openTicket");
        // Each waitFor gates the next click: the city list, the tutorial's Continua button and the
        // ticket list appear only after their fragment transactions run.
        AppHost.waitFor(() -> find(root, "Genova") != null);
        click("Genova");
        AppHost.waitFor(() -> find(root, "Continua") != null);
        click("Continua");
        AppHost.waitFor(() -> find(root, "Scegli il biglietto") != null);
    }

    /** Buys the ticket of the card with this title, answering yes, and returns the SMS text sent. */
    private String buy(String title) {
        RecyclerView rv = main.findViewById(R.id.rv_trasporti);
        View card = null;
        // Scans the cards from the top until one's title matches exactly. A card with that title
        // must exist, because the loop has no other way to stop.
        for (int i = 0; card == null; i++) {
            View v = AppHost.row(rv, i);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString()))
                card = v;
        }
        card.findViewById(R.id.b_acquista).performClick();
        // The buy button leads to two dialogs in turn: one asks whether to send the SMS, the next
        // says it was sent. Both are accepted.
        answer(DialogInterface.BUTTON_POSITIVE);   // send the SMS?
        answer(DialogInterface.BUTTON_POSITIVE);   // SMS sent
        // The SMS body identifies the ticket type; the first test compares it for each of three
        // tickets.
        return SmsHost.lastSent().getText();
    }

    /** The operator's reply to the last purchase, with today's date as a word of its own. */
    private void reply() {
        // Sent from the same number the last test expects purchases to go to. ++replies gives
        // codes 1, 2, 3… in one test, so every reply text is different. Today's date is formatted
        // dd/MM/yyyy from the current clock.
        SmsHost.receive("4899001", "AMT Genova: biglietto valido, emesso il "
                + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " codice " + (++replies));
    }

    private void openPurchases() {
        // action_item2 is the purchases tab. Waiting for smlv makes sure the list view exists, and
        // the idle lets the adapter lay out its rows before titles() reads the child views.
        main.findViewById(R.id.action_item2).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.smlv) != null);
        AppHost.idle(300);
    }

    private void answer(int button) {
        // Waits for a dialog that is showing, because the latest dialog may be one already
        // dismissed in an earlier step.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // An AlertDialog creates its buttons only when shown, which the wait above guarantees.
        d.getButton(button).performClick();
        AppHost.idle(200);
    }

    /** The user's answer in the permission dialog, handed back as the system does. */
    private void answerPermission(int requestCode, String permission, int result) {
        // A grant is recorded on the shadow application first, so the app's later permission
        // checks agree with the result passed back.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // These extras are the keys Activity reads when a permission request returns, one name and
        // one result per entry.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Calls the framework's dispatch method by reflection, so onRequestPermissionsResult is
        // reached the same way it is on a device.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, main, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(Intent.class, data));
        AppHost.idle(200);
    }

    /** A horizontal drag across a row of the list, from 80% to 20% of its width. */
    private static void swipeLeft(ListView list, int row) {
        View r = list.getChildAt(row);
        // y is the row's vertical centre. For a 360 px wide list the drag runs from x = 288 to x =
        // 72.
        float y = r.getTop() + r.getHeight() / 2f, x0 = list.getWidth() * 0.8f, x1 = list.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        // Four events: down at 80%, a move to the midpoint, a move to 20%, and up at 20%. For a
        // width of 1000 that is 800, 500, 200, 200, with timestamps 20 ms apart, so the list sees
        // a leftward drag.
        float[] xs = {x0, (x0 + x1) / 2, x1, x1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(e);
            // MotionEvent.obtain takes events from a pool, so each is recycled once dispatched.
            e.recycle();
        }
        AppHost.idle(100);
    }

    /** The titles of the list's rows, top to bottom. */
    private List<String> titles() {
        ListView list = main.findViewById(R.id.smlv);
        List<String> out = new ArrayList<>();
        // Reads the laid-out child views rather than the adapter, so only rows currently on screen
        // are counted, top to bottom.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    private View actionBar(int id) {
        // Seleziona, Elimina and the notification icon live in the action bar's custom view,
        // outside any fragment layout.
        return main.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static View find(View v, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text on a
        // hidden screen still in the tree never matches.
        if (v.getVisibility() != View.VISIBLE)
            return null;
        // Depth-first, in child order. It returns the first TextView whose whole text equals the
        // string exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void click(String text) {
        View v = find(root, text);
        // Climbs from the matched label to its nearest clickable ancestor, such as a card. The
        // text must be found and must have a clickable ancestor, or this loop throws.
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
        AppHost.idle(200);
    }

    private List<DBHelper.Acquisti> confirmed() {
        // Purchases the operator's reply has confirmed. The selection test expects null, not an
        // empty list, once none remain.
        return ServicesContentManager.getConfirmedPurchasedServices(main);
    }

    // ---- the jobs ----

    @Test
    public void listShowsConfirmedPurchasesNewestFirst() {
        start();
        openAmtGenova();
        assertEquals("AMT 100", buy("Biglietto 100 minuti"));
        reply();
        assertEquals("AMT GIORNO", buy("Biglietto giornaliero"));
        reply();
        // The third purchase gets no reply, so it stays unconfirmed. The list then shows only the
        // two confirmed ones, the later one on top.
        assertEquals("AMT 24H", buy("Biglietto 24 ore"));   // no reply yet: not in the list
        openPurchases();

        assertEquals(Arrays.asList("Biglietto giornaliero", "Biglietto 100 minuti"), titles());
        String screen = AppHost.texts(main.findViewById(R.id.smlv));
        // Purchase times vary, so only their hh:mm:ss shape is matched; the titles, city and
        // prices are fixed. (?s) makes the match span the newlines between the rows' texts.
        assertTrue(screen, screen.matches("(?s)Biglietto giornaliero\nGenova\nAcquistato alle \\d\\d:\\d\\d:\\d\\d\n5,50 €\n"
                + "Biglietto 100 minuti\nGenova\nAcquistato alle \\d\\d:\\d\\d:\\d\\d\n2,00 €\n"));
        // Row 1 is the older 100-minute ticket; its icon background is built from the bus
        // drawable.
        View icon = ((ListView) main.findViewById(R.id.smlv)).getChildAt(1).findViewById(R.id.iv_icona);
        assertEquals(R.drawable.ico_bus, shadowOf(icon.getBackground()).getCreatedFromResId());
        // Seleziona is shown when there are purchases. The selection test sees it hidden again
        // once every purchase is deleted.
        assertEquals(View.VISIBLE, actionBar(R.id.tv_annulla).getVisibility());
    }

    @Test
    public void purchaseWhoseServiceIsGoneShowsItsTimeAndOpensNothing() throws Exception {
        start();
        openAmtGenova();
        buy("Biglietto 100 minuti");
        reply();
        // A new catalogue no longer has AMT Genova; it is stored as the app stores a download.
        JSONObject catalogue = AppHost.bundledServices();
        // Dropping the first service removes the one the ticket was bought from, so the stored
        // purchase no longer matches any service.
        catalogue.getJSONArray("services").remove(0);
        AppHost.storeServices(main, catalogue);
        openPurchases();

        ListView list = main.findViewById(R.id.smlv);
        String screen = AppHost.texts(list);
        // Without its service, the row keeps only the purchase time: no title, city or price.
        assertTrue(screen, screen.matches("Acquistato alle \\d\\d:\\d\\d:\\d\\d\n"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle(300);
        // The tap opens no detail: the purchases fragment stays on top.
        assertTrue(AppHost.top(main) instanceof MieiAcquistiFragment);
    }

    @Test
    public void leftSwipeShowsDeleteItemThatDeletesThePurchase() {
        start();
        openAmtGenova();
        buy("Biglietto 100 minuti");
        reply();
        buy("Biglietto giornaliero");
        reply();
        openPurchases();
        ListView list = main.findViewById(R.id.smlv);

        swipeLeft(list, 1);
        // Each row is a group whose second child is the swipe menu; only the swiped row's menu is
        // visible.
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, ((ViewGroup) list.getChildAt(0)).getChildAt(1).getVisibility());
        menu.getChildAt(0).performClick();
        AppHost.idle(200);

        assertEquals(Arrays.asList("Biglietto giornaliero"), titles());
        assertEquals(1, confirmed().size());
        // 102 is the item id of the remaining daily ticket, showing that the swiped row's
        // purchase, the 100-minute one, was the one deleted.
        assertEquals(102, confirmed().get(0).getServiceItemId());
    }

    @Test
    public void selectionDeletesTheChosenPurchasesThenAll() {
        start();
        openAmtGenova();
        for (String title : new String[]{"Biglietto 100 minuti", "Biglietto giornaliero", "Biglietto 24 ore"}) {
            buy(title);
            reply();
        }
        openPurchases();
        ListView list = main.findViewById(R.id.smlv);
        TextView seleziona = (TextView) actionBar(R.id.tv_annulla);
        // Outside selection mode the tv_annulla control reads Seleziona.
        assertEquals("Seleziona", seleziona.getText().toString());

        seleziona.performClick();
        AppHost.idle(200);
        // Entering selection mode shows the select-all bar. Elimina stays hidden until at least
        // one row is chosen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_seleziona_tutto).getVisibility());
        assertEquals(View.GONE, actionBar(R.id.tv_elimina).getVisibility());
        // A tap on a row in selection mode selects it and opens nothing.
        list.getChildAt(0).findViewById(R.id.fl_seleziona).performClick();
        AppHost.idle(200);
        assertEquals(View.VISIBLE, actionBar(R.id.tv_elimina).getVisibility());
        actionBar(R.id.tv_elimina).performClick();
        AppHost.idle(200);
        // Row 0 was the newest purchase, the 24-hour ticket, so the two older ones remain.
        assertEquals(Arrays.asList("Biglietto giornaliero", "Biglietto 100 minuti"), titles());

        main.findViewById(R.id.rl_seleziona_tutto).performClick();
        AppHost.idle(200);
        actionBar(R.id.tv_elimina).performClick();
        AppHost.idle(200);
        assertEquals(0, list.getAdapter().getCount());
        // Once all purchases are deleted, none are confirmed, and the action bar swaps Seleziona
        // for the notification icon.
        assertNull(confirmed());
        assertEquals(View.GONE, actionBar(R.id.tv_annulla).getVisibility());
        assertEquals(View.VISIBLE, actionBar(R.id.iv_notifiche).getVisibility());
    }

    @Test
    public void detailShowsTheTicketAndItsRemainingTime() throws Exception {
        start();
        openAmtGenova();
        buy("Biglietto 100 minuti");
        reply();
        openPurchases();
        // The purchase time is read back from the database, so every expected text below is
        // derived from the stored value.
        long bought = confirmed().get(0).getTime();
        long before = System.currentTimeMillis();
        ListView list = main.findViewById(R.id.smlv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> main.findViewById(R.id.tv_tempo2) != null);
        AppHost.idle(300);
        // before and after bracket the moment the detail computes its countdown. A minute boundary
        // may fall between them, so either text is accepted.
        long after = System.currentTimeMillis();

        assertEquals("100 minuti dall'acquisto", ((TextView) main.findViewById(R.id.tv_durata2)).getText().toString());
        assertEquals("2,00 €", ((TextView) main.findViewById(R.id.tv_prezzo2)).getText().toString());
        assertEquals("Genova - AMT Genova", ((TextView) main.findViewById(R.id.tv_citta)).getText().toString());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(bought);
        // Hours and minutes are padded to two digits, day and month are not, and Calendar's
        // 0-based month gets +1.
        assertEquals(String.format("%02d:%02d del %d/%d/%d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)),
                ((TextView) main.findViewById(R.id.tv_data2)).getText().toString());
        // 6000 s from the purchase.
        String left = ((TextView) main.findViewById(R.id.tv_tempo2)).getText().toString();
        // 6000 s is 100 minutes. Ten seconds after purchase s = 5990, which gives "1 ore e 39
        // minuti".
        assertTrue(left, left.equals(remaining(bought, 6000, before)) || left.equals(remaining(bought, 6000, after)));

        // A 24-hour ticket ends on the next day: its time is left, in the list's ring and on its screen.
        main.findViewById(R.id.action_item1).performClick();
        AppHost.tapHomeCard(main, "openTicket");
        click("Genova");
        AppHost.waitFor(() -> find(root, "Scegli il biglietto") != null);
        buy("Biglietto 24 ore");
        reply();
        openPurchases();
        list = main.findViewById(R.id.smlv);
        // Reads the icon's private fraction field by reflection. Right after a 24-hour purchase it
        // is 0, within 0.01.
        assertEquals(0f, (float) ReflectionHelpers.getField(list.getChildAt(0).findViewById(R.id.iv_icona), "fraction"), 0.01f);
        bought = confirmed().get(0).getTime();
        before = System.currentTimeMillis();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> find(root, "24 ore dall'acquisto") != null);
        AppHost.idle(300);
        left = ((TextView) main.findViewById(R.id.tv_tempo2)).getText().toString();
        // 86400 s is 24 hours. One second in, s = 86399, which gives "23 ore e 59 minuti".
        assertTrue(left, left.equals(remaining(bought, 86400, before)) || left.equals(remaining(bought, 86400, System.currentTimeMillis())));
    }

    private static String remaining(long bought, int interval, long now) {
        // interval is in seconds; multiplying by 1000L keeps the arithmetic in long.
        long end = bought + interval * 1000L;
        // Integer division truncates to whole seconds, and a time already past is clamped to 0.
        long s = Math.max(0, (end - now) / 1000);
        // Hours appear only when there is at least one: s = 5990 gives "1 ore e 39 minuti", s =
        // 1500 gives "25 minuti".
        return s / 3600 > 0 ? s / 3600 + " ore e " + s % 3600 / 60 + " minuti" : s % 3600 / 60 + " minuti";
    }

    @Test
    public void buyAgainAfterTheSendPermissionIsGrantedKeepsSmsHandledByTheApp() {
        start();
        openAmtGenova();
        buy("Biglietto 100 minuti");
        reply();
        openPurchases();
        // The user has since turned the permission to send SMS off in the settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        ListView list = main.findViewById(R.id.smlv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> main.findViewById(R.id.b_acquista) != null);
        AppHost.idle(300);

        main.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        // Uses the same request code as the SEND_SMS grant in the next test.
        answerPermission(105, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        // The app still sends the SMS itself, as it was set to.
        assertTrue(main.getSharedPreferences("3Mobility", Context.MODE_PRIVATE).getBoolean("manage_sms", false));
    }

    @Test
    public void buyAgainGoesOnOncePermissionIsGrantedInTheDialog() {
        start();
        openAmtGenova();
        buy("Biglietto 100 minuti");
        reply();
        openPurchases();
        // The user has since turned the SMS permissions off in the settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(SmsHost.PERMISSIONS);
        ListView list = main.findViewById(R.id.smlv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> main.findViewById(R.id.b_acquista) != null);
        AppHost.idle(300);
        // Empties the record of sent SMS, so lastSent reflects only the buy-again below.
        SmsHost.clear();

        // Denied in the dialog: nothing is sent.
        main.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        // Buying again first requests SEND_SMS.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(105, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_DENIED);
        // A refusal ends the purchase before any SMS is sent.
        assertNull(SmsHost.lastSent());

        // Granted: SEND_SMS, then READ_SMS, then the purchase is asked for and sent.
        main.findViewById(R.id.b_acquista).performClick();
        AppHost.idle(200);
        answerPermission(105, Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
        // Only after SEND_SMS is granted does the app request READ_SMS, under a different request
        // code.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(103, Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
        answer(DialogInterface.BUTTON_POSITIVE);   // go on with the purchase?

        assertEquals("4899001", SmsHost.lastSent().getDestinationAddress());
        assertEquals("AMT 100", SmsHost.lastSent().getText());
        // Two purchases are stored but one is confirmed: the new one waits for an operator reply
        // that never comes.
        assertEquals(2, ServicesContentManager.getAllPurchasedServices(main).size());
        assertEquals(1, confirmed().size());
    }
}
