/*
 * Robolectric tests of the home-screen purchases widget. A ticket bought by SMS through the app
 * appears in the widget's list only once the reply SMS for it arrives. The widget's update
 * broadcast makes the provider log one more finished update. The enable broadcast schedules an
 * alarm that carries that update action and the widget id, and the disable broadcast leaves no
 * alarm scheduled. widgetRows plays the launcher, building the list service and rendering each row
 * as text. The backend started in setUp is handed back in tearDown.
 */
package it.h3g.mobileticketing;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.services.PurchaseWidgetListViewService;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.widget.GoQuickPurchasesWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget of purchases, its update broadcast and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Kept so tearDown can pass the same server to restoreBackend.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // The SmsManager outlives a test, so SMS sent in earlier tests are dropped before this
        // test reads the last one sent.
        SmsHost.clear();
        backend = AppHost.startBackend();
    }

    @After
    public void tearDown() {
        AppHost.restoreBackend(backend);
    }

    /** The launcher's part: binds the widget's list service and reads each row's texts. */
    private static String widgetRows() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PurchaseWidgetListViewService.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(PurchaseWidgetListViewService.class, intent)
                .create().get().onGetViewFactory(intent);
        // Asks the factory to load its data, as a launcher does, before getCount is read.
        factory.onDataSetChanged();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < factory.getCount(); i++)
            sb.append(AppHost.texts(factory.getViewAt(i).apply(app, new FrameLayout(app)))).append("--\n");
        return sb.toString();
    }

    @Test
    public void widgetListsConfirmedPurchasesBoughtThroughTheApp() throws Exception {
        MainActivity main = AppHost.startMain();
        BuyBySmsTest.allowSms(main);
        View screen = BuyBySmsTest.openTickets(main, "Genova", null).getView();
        BuyBySmsTest.buy(BuyBySmsTest.rowWithText(screen.findViewById(R.id.rv_trasporti), "Biglietto 100 minuti"));
        // The purchase just made; its date string is put into the reply below.
        DBHelper.Acquisti a = BuyBySmsTest.purchases().get(0);

        // The unconfirmed purchase is not listed; the reply confirms it.
        int widgetId = shadowOf(AppWidgetManager.getInstance(main)).createWidget(GoQuickPurchasesWidgetProvider.class, R.layout.purchases_widget);
        assertEquals("", widgetRows());
        SmsHost.receive("AMTGenova", "Biglietto AMT emesso il " + a.getDateAsString());
        String rows = widgetRows();
        // split drops the trailing empty piece, so a single row "...--\n" gives length 1.
        assertEquals(1, rows.split("--\n").length);
        assertTrue(rows, rows.startsWith("AMT Genova\n"));
        // The single row starts with the operator name and ends with a time as hh:mm:ss.
        assertTrue(rows, rows.matches("(?s).*\\n\\d\\d:\\d\\d:\\d\\d\\n--\\n"));

        // The update broadcast for the widget runs the provider's update of it.
        int updates = BuyBySmsTest.logs("PurchasesWidgetProvider").split("onUpdate finish").length;
        // The explicit component routes the broadcast to the provider, and the extra names the
        // widget to update.
        main.sendBroadcast(new Intent("it.h3g.mobileticketing.UPDATE_PURCHASES_WIDGET")
                .setComponent(new ComponentName(main, GoQuickPurchasesWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        AppHost.idle(100);
        assertEquals(updates + 1, BuyBySmsTest.logs("PurchasesWidgetProvider").split("onUpdate finish").length);
    }

    @Test
    public void enablingStartsTheAlarmForTheWidgetAndDisablingStopsIt() {
        Context app = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GoQuickPurchasesWidgetProvider.class, R.layout.purchases_widget);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ComponentName provider = new ComponentName(app, GoQuickPurchasesWidgetProvider.class);

        // Only the provider receives this, as it would when its first widget is added.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        AppHost.idle(100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Reads back the intent wrapped in the alarm's PendingIntent to check what the alarm will
        // fire.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("it.h3g.mobileticketing.UPDATE_PURCHASES_WIDGET", fired.getAction());
        assertEquals(widgetId, fired.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        AppHost.idle(100);
        // No alarm left after disabling shows the provider cancelled the one it set.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
