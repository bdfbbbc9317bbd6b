/*
 * Runs a background check every minute while the expiry-notification setting is on, and posts a
 * local notification for each confirmed purchase whose ticket ends within the next ten minutes.
 * Expiry is the purchase time plus the service item's duration in seconds. Purchase ids already
 * notified are kept as a JSON list in SharedPreferences so each purchase is notified once. When
 * the setting is off the service stops itself, and onDestroy shuts down the scheduler.
 */
package it.h3g.mobileticketing.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import it.ixretro.model.welcomeapp.ServiceItem;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.utils.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService extends Service {
    public static final String S_TAG = PurchaseService.class.getSimpleName();
    /**
     * Null until the first onStartCommand; the null check keeps repeated start requests from
     * scheduling a second timer.
     */
    ScheduledExecutorService executor;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(S_TAG, "onStartCommand");
        if (executor == null) {
            Runnable periodicTask = new Runnable() {
                public void run() {
                    checkPurchases();
                }
            };
            executor = Executors.newScheduledThreadPool(1);
            // First run at once, then every 60 seconds on a single thread. START_STICKY asks the
            // system to recreate the service after killing it.
            executor.scheduleAtFixedRate(periodicTask, 0, 1 * 60, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void checkPurchases() {
        Log.d(S_TAG, "checkPurchases");
        long currentTime = System.currentTimeMillis();
        long timeLow = currentTime;
        // While this returns false, the check does not look at purchases and stops the service
        // instead.
        if (DBHelper.getInstance(this).getNotificheImpostazioni("scadenza")) {
            List<DBHelper.Acquisti> purchases = DBHelper.getInstance(this).getConfirmedPurchasedServices();
            if (purchases != null && purchases.size()>0) {
                Calendar timeLowDate = Calendar.getInstance();
                Calendar timeHightDate = Calendar.getInstance();
                Calendar expirationDate = null;
                timeLowDate.setTime(new Date(timeLow));
                // The window runs from now to now plus 10 minutes, both ends exclusive. A purchase
                // at 12:00 with a 3600-second duration expires at 13:00, so a check strictly
                // between 12:50 and 13:00 notifies it.
                timeHightDate.add(Calendar.MINUTE, 10);
                for (int i = 0; i < purchases.size() ; i++) {
                    // Purchases whose service item can't be found are skipped.
                    ServiceItem serviceItem = DBHelper.getInstance(this).getServiceItemForId((int) purchases.get(i).getServiceItemId());
                    if (serviceItem != null) {
                        expirationDate = Calendar.getInstance();
                        expirationDate.setTime(purchases.get(i).getTimeAsDate());
                        // The duration interval is added as seconds after narrowing it to int.
                        expirationDate.add(Calendar.SECOND, serviceItem.getDuration().getInterval().intValue());

                        SimpleDateFormat sdf = new SimpleDateFormat("y-M-d 'at' h:m:s a z");
                        // notify once for purchases expiring within the next 10 minutes
                        if (expirationDate.after(timeLowDate) && expirationDate.before(timeHightDate)) {
                            // The lookup matches on purchase id alone and ignores the time passed,
                            // so a purchase is notified at most once while its entry stays stored.
                            if (!isSendedNotificationInSharedPreferences((int) purchases.get(i).getId(), currentTime)) {
                                // Keeps the first 10 characters, e.g. "Biglietto ordinario"
                                // becomes "Biglietto ".
                                String serviceDescription = serviceItem.getDescription().length() > 10 ? serviceItem.getDescription().substring(0, 10) : serviceItem.getDescription();
                                sendLocalNotification(serviceDescription);
                                // Recorded only after the notification is posted.
                                insertSendedNotificationInSharedPreferences((int) purchases.get(i).getId(), currentTime);
                            }
                        }
                    }
                }
            }
        } else {
            try {
                // onDestroy follows and shuts down the executor; a failure here is only logged.
                stopSelf();
                Log.d(S_TAG, "checkPurchases stopSelf");
            } catch (Exception e) {
                Log.d(S_TAG, "checkPurchases stopSelf exc: " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The periodic check ends with the service.
        if (executor != null) {
            // After shutdown, no further periodic runs start; a check already running is allowed
            // to finish.
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    /**
     * One stored record: the purchase id that was notified and the send time in epoch
     * milliseconds.
     */
    static class NotificationSended {
        int acquistiId;
        long sendTime;

        NotificationSended(int acquistiId, long sendTime) {
            this.acquistiId = acquistiId;
            this.sendTime = sendTime;
        }

        public String getSendTimeAsDateString() {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            return formatter.format(new Date(sendTime));
        }

        public JSONObject toJson() {
            JSONObject result = null;
            try {
                result = new JSONObject();
                result.put("acquistiId", acquistiId);
                result.put("sendTime", sendTime);
            } catch (JSONException e) {
                Log.d(S_TAG, "NotificationSended toJson exc: " + e);
            }
            return result;
        }

        /**
         * Returns null if either key is missing or has the wrong type.
         */
        public static NotificationSended fromJson(JSONObject result) {
            NotificationSended ris = null;
            try {
                ris = new NotificationSended(result.getInt("acquistiId"), result.getLong("sendTime"));
            } catch (JSONException e) {
                Log.d(S_TAG, "NotificationSended fromJson exc: " + e);
            }
            return ris;
        }

        /**
         * Writes keys without quotes, e.g. {acquistiId: 5, sendTime: 1000}; the stored list uses
         * this form and is read back with new JSONArray in the two preference methods.
         */
        public String toJsonString() {
            String toJsonString = "{";
            toJsonString += "acquistiId: " + acquistiId + ", ";
            toJsonString += "sendTime: " + sendTime;
            toJsonString += "}";
            return toJsonString;
        }
    }

    /**
     * Gives "[]" for a null or empty array; otherwise it joins each record's text with ", ", e.g.
     * "[{acquistiId: 5, sendTime: 1000}, {acquistiId: 7, sendTime: 2000}]".
     */
    private String JSONArraytoString(JSONArray jsonArray) {
        String ris = "[]";
        if (jsonArray != null && jsonArray.length() != 0) {
            ris = "[";
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    NotificationSended element = NotificationSended.fromJson((JSONObject) jsonArray.get(i));
                    ris += element.toJsonString();
                    if (i < jsonArray.length() - 1) {
                        ris += ", ";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ris += "]";
        }
        return ris;
    }

    /**
     * Reads the list from the preferences file named after the app_name string, appends one record
     * and writes the whole list back with a synchronous commit. Nothing here removes entries, so
     * the list only grows.
     */
    private void insertSendedNotificationInSharedPreferences(int acquistiId, long sendTime) {
        Log.d(S_TAG, "insertSendedNotificationInSharedPreferences");
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        try {
            NotificationSended notificationSended = new NotificationSended(acquistiId, sendTime);
            String element = prefs.getString("notification_sended", null);
            JSONArray elementArray;
            if (element != null) {
                elementArray = new JSONArray(element);
            } else {
                elementArray = new JSONArray();
            }
            elementArray.put(notificationSended.toJson());
            prefs.edit().putString("notification_sended", JSONArraytoString(elementArray)).commit();
        } catch (JSONException e) {
            Log.d(S_TAG, "insertSendedNotificationInSharedPreferences fromJson exc: " + e);
        }
    }

    /**
     * Returns true on the first matching id and false when none match. If the stored text can't be
     * parsed it returns true, which blocks notification for every purchase.
     */
    private boolean isSendedNotificationInSharedPreferences(int acquistiId, long sendTime) {
        Log.d(S_TAG, "isSendedNotificationInSharedPreferences");
        boolean ris;
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        String element = prefs.getString("notification_sended", null);
        JSONArray elementArray;
        try {
            if (element != null) {
                elementArray = new JSONArray(element);
            } else {
                elementArray = new JSONArray();
            }
            for (int i = 0; i < elementArray.length(); i++) {
                NotificationSended notificationSended = NotificationSended.fromJson((JSONObject) elementArray.get(i));
                if (notificationSended.acquistiId == acquistiId) {
                    ris = true;
                    Log.d(S_TAG, "isSendedNotificationInSharedPreferences true");
                    return ris;
                }
            }
            Log.d(S_TAG, "isSendedNotificationInSharedPreferences false");
            return false;
        } catch (JSONException e) {
            Log.d(S_TAG, "isSendedNotificationInSharedPreferences exc: " + e);
        }
        Log.d(S_TAG, "isSendedNotificationInSharedPreferences true");
        return true;
    }

    /**
     * Tapping the notification starts an activity for the "openPurchases" action, clearing
     * activities above it if it is already running.
     */
    private void sendLocalNotification(String descrizioneBiglietto) {
        Log.d(S_TAG, "sendLocalNotification");
        Intent intent = new Intent("openPurchases");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Notification notification = null;
        String notificationText = "Il tuo biglietto \"" + descrizioneBiglietto + "\" sta per scadere";
        // The second setDefaults call replaces the first, so the notification uses only the
        // default sound and lights.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_notification_white)
                .setTicker(notificationText)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .setContentInfo(null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = builder.build();
        // The fixed id 1 means each new expiry notification replaces the one still showing.
        notificationManager.notify(1, notification);
    }
}
