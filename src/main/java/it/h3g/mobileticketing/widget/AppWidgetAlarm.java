package it.h3g.mobileticketing.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Repeating alarm that broadcasts UPDATE_PURCHASES_WIDGET to GoQuickPurchasesWidgetProvider once a
 * minute while at least one purchases widget exists.
 */
public class AppWidgetAlarm {

    private static final int ALARM_ID = 0;
    private static final long INTERVAL_MILLIS = 60 * 1000L;

    private final Context mContext;

    public AppWidgetAlarm(Context context) {
        mContext = context;
    }

    public void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so while the device sleeps the update waits until it
        // wakes. The first update comes one interval from now. Setting the same PendingIntent
        // again replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + INTERVAL_MILLIS,
                INTERVAL_MILLIS, buildPendingIntent());
    }

    public void stopAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildPendingIntent());
    }

    /**
     * Action, component and request code are the same on both calls, so stopAlarm cancels the
     * alarm that startAlarm set. The broadcast names the first widget, which the provider updates.
     */
    private PendingIntent buildPendingIntent() {
        Intent intent = new Intent(mContext, GoQuickPurchasesWidgetProvider.class);
        intent.setAction(GoQuickPurchasesWidgetProvider.UPDATE_PURCHASES_WIDGET);
        // Looked up on each call. With no widgets, the intent carries no widget id.
        int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(
                new ComponentName(mContext, GoQuickPurchasesWidgetProvider.class));
        if (ids.length > 0)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        // FLAG_UPDATE_CURRENT gives the existing PendingIntent the new extras. Extras take no part
        // in matching, so a changed widget id does not stop cancel from finding the alarm.
        return PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
