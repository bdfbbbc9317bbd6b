/*
 * Robolectric tests of the expiry-notification setting and of PurchaseService, which posts a
 * notification for a confirmed purchase that expires within ten minutes. Each test seeds purchases
 * through DBHelper with timestamps relative to now, builds the service through Robolectric, and
 * then waits on the shadow NotificationManager or on the log lines under PurchaseService.S_TAG.
 * The first test turns the setting on from the settings screen and follows the started intent
 * through to the tap on the notification. The second test covers which purchases are picked, that
 * a purchase is not notified twice, and that the service stops and shuts down its executor when
 * the setting is off.
 */
package it.h3g.mobileticketing;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import it.h3g.mobileticketing.fragments.ImpostazioniNotificheFragment;
import it.h3g.mobileticketing.services.PurchaseService;
import it.h3g.mobileticketing.utils.DBHelper;

import static it.h3g.mobileticketing.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expiry setting and PurchaseService's notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExpiryNotificationTest {

    /**
     * Set in setUp and shared by both tests and by confirmedPurchase.
     */
    private Application app;
    /**
     * Its shadow records every posted notification, which is what the tests count and read.
     */
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Runs before the application and the notification manager are fetched, so both come from
        // the state AppHost prepares for this test.
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A purchase confirmed as the reply SMS confirms it, made minutesAgo minutes ago. */
    long confirmedPurchase(int itemId, int zoneId, long minutesAgo) {
        DBHelper db = DBHelper.getInstance(app);
        // The purchase time is now minus minutesAgo * 60000L; the long literal keeps the product
        // in long arithmetic, so 95 gives 5,700,000 ms before now.
        long id = db.putPurchasedService(itemId, zoneId, "zona", System.currentTimeMillis() - minutesAgo * 60000L, null, null, false, "4899001", "AMT");
        // The second test stores one purchase without this call and still expects only one
        // notification.
        db.confirmPurchasedService(id);
        return id;
    }

    static String text(Notification n) {
        // Throws NullPointerException if the notification has no EXTRA_TEXT, which fails the test
        // instead of comparing against null.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void switchOnStoresSettingStartsServiceWhichNotifiesAnExpiringPurchase() throws Exception {
        MainActivity main = AppHost.startMain();
        Fragment f = SettingsTest.openRow(main, 1);
        assertTrue(f instanceof ImpostazioniNotificheFragment);
        RecyclerView rv = f.getView().findViewById(R.id.rv_notifiche);
        // The view holder is bound after layout, so the test polls for it before reading the
        // switch.
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        Switch sw = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sw);
        assertFalse(sw.isChecked());
        // Drains the services already started by MainActivity, so the next getNextStartedService
        // returns the one started by the click.
        while (shadowOf(app).getNextStartedService() != null)
            ;

        sw.performClick();
        // The click both stores the setting and starts the service, and the test checks both.
        assertTrue(DBHelper.getInstance(app).getNotificheImpostazioni("scadenza"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PurchaseService.class.getName(), started.getComponent().getClassName());

        // Item 101 lasts 100 minutes: bought 95 minutes ago, it expires within ten.
        confirmedPurchase(101, 10101, 95);
        // The service is built with the exact intent the click recorded; startCommand passes flags
        // 0 and startId 1.
        Robolectric.buildService(PurchaseService.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Il tuo biglietto \"Biglietto \" sta per scadere", text(n));

        // Tapping it opens MainActivity with the action openPurchases.
        n.contentIntent.send();
        // Sending the PendingIntent records the activity start on the shadow application.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("openPurchases", tap.getAction());
        // Resolving the intent proves that it reaches MainActivity, not just that it carries the
        // right action.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void serviceNotifiesOnlyPurchasesExpiringWithinTenMinutesOnceAndStopsWhenOff() {
        AppHost.startMain();
        // Turns the setting on directly in the database, skipping the settings screen.
        DBHelper.getInstance(app).setNotificheImpostazioni("scadenza", true);
        confirmedPurchase(201, 10201, 52);   // "Sosta Blu Area Centro": 60 minutes, expires in 8
        confirmedPurchase(101, 10101, 75);   // expires in 25 minutes
        confirmedPurchase(402, 10402, 125);  // "Accesso 2 ore": expired 5 minutes ago
        DBHelper db = DBHelper.getInstance(app);
        // Stored without confirmation, 85 minutes ago; because exactly one notification is
        // expected, this purchase must not be notified.
        db.putPurchasedService(601, 10601, "zona", System.currentTimeMillis() - 85 * 60000L, null, null, false, "4899001", "TPL");

        Robolectric.buildService(PurchaseService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(nm).size() == 1);
        assertEquals("Il tuo biglietto \"Sosta Blu \" sta per scadere", text(shadowOf(nm).getAllNotifications().get(0)));

        // A later check does not notify the same purchase again.
        waitFor(() -> ShadowLog.getLogsForTag(PurchaseService.S_TAG).stream().anyMatch(l -> l.msg.equals("insertSendedNotificationInSharedPreferences")));
        nm.cancelAll();
        // Clears the logs so the wait below cannot be satisfied by a message from the first run.
        ShadowLog.clear();
        Robolectric.buildService(PurchaseService.class).create().startCommand(0, 1);
        waitFor(() -> ShadowLog.getLogsForTag(PurchaseService.S_TAG).stream().anyMatch(l -> l.msg.equals("isSendedNotificationInSharedPreferences true")));
        // Gives a late notification time to appear before the count of zero is asserted.
        AppHost.idle(300);
        assertEquals(0, shadowOf(nm).size());

        // With the setting off the service stops itself.
        db.setNotificheImpostazioni("scadenza", false);
        ServiceController<PurchaseService> off = Robolectric.buildService(PurchaseService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(off.get()).isStoppedBySelf());
        // Destroyed as the system destroys a stopped service, its periodic check ends too.
        off.destroy();
        // The executor is private, so it is read by reflection.
        assertTrue(((java.util.concurrent.ExecutorService) ReflectionHelpers.getField(off.get(), "executor")).isShutdown());
    }
}
