/*
 * Static helpers for an Android ticketing app, grouped by task. The dialog builders style a custom
 * title with dp and sp values worked out from the system display metrics. Home, favourites and
 * plate data are stored as strings in a SharedPreferences file named after the app_name string.
 * The two SMS methods share one flow: they stash an optional plate in TargheContentManager, record
 * the purchase through ServicesContentManager, clear the stash, and send only when the returned
 * purchase id is positive. The asset URL helpers either point to a bundled file or prefix a base
 * URL read from DBHelper, depending on connectivity.
 */
package it.h3g.mobileticketing.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ixretro.model.welcomeapp.Home;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.fragments.EntertainmentFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniAvanzateFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniCondizioniUsoFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniCreditsFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniFaqFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniMieTargheFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniNotificheFragment;
import it.h3g.mobileticketing.fragments.ImpostazioniPrivacyFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailSostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailTrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.MieiAcquistiDetailZtlFragment;
import it.h3g.mobileticketing.fragments.NotificheDetailFragment;
import it.h3g.mobileticketing.fragments.NotificheFragment;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.fragments.ParcheggiFragment.Targhe;
import it.h3g.mobileticketing.fragments.PreferitiFragment;
import it.h3g.mobileticketing.fragments.PreferitiParcheggiSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiSostaConRicaricaSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiTrasportiUrbaniSelectedFragment;
import it.h3g.mobileticketing.fragments.PreferitiZtlSelectedFragment;
import it.h3g.mobileticketing.fragments.SceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioAfterSceltaCittaFragment;
import it.h3g.mobileticketing.fragments.SceltaServizioFragment;
import it.h3g.mobileticketing.fragments.SostaConRicaricaFragment;
import it.h3g.mobileticketing.fragments.TrasportiUrbaniFragment;
import it.h3g.mobileticketing.fragments.WebViewTutorialFragment;
import it.h3g.mobileticketing.fragments.ZtlFragment;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.receivers.SMSBroadcastReceiver;
import it.h3g.mobileticketing.receivers.SMSSentBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Every member is static, so the two receiver fields are shared by the whole process, and
 * registration state carries over between calls from different screens.
 */
public class Utils {

    private static final String S_TAG = "Utils";

    /** The incoming-SMS receiver, registered once on the application context. */
    private static SMSBroadcastReceiver smsReceiver;
    /** The activity on which the sent-status receiver is registered. */
    private static WeakReference<Activity> sentReceiverActivity;

    /**
     * Shows a non-cancelable dialog, so Back cannot close it and the only way out is a button. A
     * null title falls back to app_name. A positive resource id of 0 or less gives an "Ok" label.
     * The negative button is added only when its resource id is positive. The listener gets 1 from
     * the positive button and 0 from the negative one. The context must be an Activity, because it
     * is cast to one before showing.
     */
    public static void showAlert(Context context, String title, String message, int positive,
                                 int negative, @Nullable final IAlertListener
                                         alertListener) {
        // Wrapping the context applies the AlertDialogCustom style to the dialog without changing
        // the caller's theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style
                .AlertDialogCustom));
        TextView titleView = new TextView(context);
        titleView.setText(title != null ? title : context.getString(R.string.app_name));
        titleView.setMaxLines(2);
        titleView.setTypeface(Typeface.SANS_SERIF);
        titleView.setBackgroundResource(R.color.colorTransparent);
        // Padding is given in dp and converted to whole pixels. At density 2.0 the values 20, 14,
        // 8 and 4 dp become 40, 28, 16 and 8 px for left, top, right and bottom.
        titleView.setPadding((int) dp2px(context, 20), (int) dp2px(context, 14), (int) dp2px(context, 8),
                (int) dp2px(context, 4));
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextColor(Utils.getColor(context, R.color.colorBlackText));
        // getDimension returns pixels, while setTextSize(float) reads its argument as sp, so the
        // value is converted back. A resource of 18sp at scaledDensity 3 gives 54 px, and 54 / 3 =
        // 18 sp.
        titleView.setTextSize(px2sp(context, context.getResources().getDimension(R.dimen
                .alert_title_text_size)));
        builder.setCustomTitle(titleView);
        builder.setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positive > 0 ? context
                        .getText(positive) : "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (alertListener != null)
                            alertListener.onResult(1);
                        dialog.dismiss();
                    }
                });
        if (negative > 0)
            builder.setNegativeButton(negative > 0 ? context
                    .getText(negative) : "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertListener != null)
                        alertListener.onResult(0);
                    dialog.dismiss();
                }
            });
        // The dialog is not shown while the activity is finishing, because its window may already
        // be going away.
        if (!((Activity) context).isFinishing())
            builder.show();
    }

    /**
     * With -1 for both ids, this shows a single "Ok" button and no listener.
     */
    public static void showAlert(Context context, String title, String message) {
        showAlert(context, title, message, -1, -1, null);
    }

    /**
     * Confirms exit with the same title styling. "Si" finishes the activity, which must be an
     * AppCompatActivity because of the cast, and "No" only dismisses the dialog. The dialog is
     * non-cancelable and is skipped while the activity is finishing.
     */
    public static void showExitAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style
                .AlertDialogCustom));
        TextView titleView = new TextView(context);
        titleView.setText(context.getString(R.string.app_name));
        titleView.setMaxLines(2);
        titleView.setTypeface(Typeface.SANS_SERIF);
        titleView.setBackgroundResource(R.color.colorTransparent);
        titleView.setPadding((int) dp2px(context, 20), (int) dp2px(context, 14), (int) dp2px(context, 8),
                (int) dp2px(context, 4));
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextColor(Utils.getColor(context, R.color.colorBlackText));
        titleView.setTextSize(px2sp(context, context.getResources().getDimension(R.dimen
                .alert_title_text_size)));
        builder.setCustomTitle(titleView);
        builder.setCancelable(false)
                .setMessage(context.getString(R.string.exit_msg))
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AppCompatActivity) context).finish();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!((Activity) context).isFinishing())
            builder.show();
    }

    /**
     * On API 23 and above it goes through ContextCompat. Older versions use the single-argument
     * Resources.getColor.
     */
    public static int getColor(Context context, int id) {
        final int version = android.os.Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Formats with the Italian locale, so the decimal separator is a comma and there is no digit
     * grouping. 3.456 gives "3,46" and 1234.5 gives "1234,50".
     */
    public static String doubleToItalianRappresentation(double value) {
        return String.format(Locale.ITALY, "%.2f", value);
    }

    /**
     * The result uses Resources.getSystem() display metrics, not those of the passed context. At
     * density 2.625, 20 dp gives 52.5 px, which callers that cast to int cut to 52.
     */
    public static float dp2px(Context context, int dp) {
        Resources resources = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, Resources
                        .getSystem()
                        .getDisplayMetrics()
        );
        return px;
    }

    /**
     * Float version of the dp to px conversion, using the same system display metrics.
     */
    public static float dp2px(Context context, float dp) {
        Resources resources = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources
                        .getSystem()
                        .getDisplayMetrics()
        );
        return px;
    }

    /**
     * Divides by the system density after widening to float, so there is no integer division. 100
     * px at density 2.0 gives 50 dp, and 3 px gives 1.5 dp.
     */
    public static float px2dp(Context context, int px) {
        Resources resources = context.getResources();
        float dp = (float) px / Resources.getSystem()
                .getDisplayMetrics()
                .density;
        return dp;
    }

    /**
     * Float version of the px to dp conversion.
     */
    public static float px2dp(Context context, float px) {
        Resources resources = context.getResources();
        float dp = px / Resources.getSystem()
                .getDisplayMetrics()
                .density;
        return dp;
    }

    /**
     * scaledDensity includes the user's font scale, so the same sp value grows when the system
     * font size is raised.
     */
    public static float sp2px(Context context, float sp) {
        Resources resources = context.getResources();
        float px = (Resources.getSystem()
                .getDisplayMetrics()).scaledDensity * sp;
        return px;
    }

    /**
     * Inverse of sp2px. px2sp(sp2px(x)) returns x as long as the system metrics do not change
     * between the two calls.
     */
    public static float px2sp(Context context, float px) {
        Resources resources = context.getResources();
        float sp = px / (Resources.getSystem()
                .getDisplayMetrics()).scaledDensity;
        return sp;
    }

    /**
     * Returns null when the "HOME" key is absent, and also when reading or parsing throws. The
     * exception is only printed. The IDENTITY naming policy maps JSON keys to the Java field names
     * exactly, the same policy the save method uses, so the two round-trip.
     */
    public static Home getHomeObjectFromSharedPreferences(Context context) {
        Home home = null;
        try {
            if (context.getSharedPreferences(context.getString(R.string.app_name), Context
                    .MODE_PRIVATE)
                    .contains("HOME")) {
                String jsonHome = context.getSharedPreferences(context.getString(R.string
                        .app_name), Context
                        .MODE_PRIVATE).getString("HOME", "");
                // This builder must stay in step with the one in
                // saveHomeObjectToSharedPreferences. A different naming policy in either place
                // would leave fields unset after reading.
                Gson gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .create();
                home = gson.fromJson(jsonHome, Home.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return home;
    }

    /**
     * Serialises the Home with the same Gson settings as the reader and writes it with commit(),
     * which writes synchronously. The returned flag is true whenever no exception is thrown.
     */
    public static boolean saveHomeObjectToSharedPreferences(Context context, Home home) {
        boolean saved = false;
        try {
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                    .create();
            String jsonHome = gson.toJson(home);
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R
                    .string.app_name), Context
                    .MODE_PRIVATE);
            preferences.edit().putString("HOME", jsonHome).commit();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        }
        return saved;
    }

    /**
     * Returns the raw stored favourites string. It returns null when the key is missing or the
     * read throws.
     */
    public static String getFavouritesFromSharedPreferences(Context context) {
        String favs = null;
        try {
            favs = context.getSharedPreferences(context.getString(R.string
                    .app_name), Context
                    .MODE_PRIVATE).getString("favourites", null);
        } catch (Exception e) {
            favs = null;
        }
        return favs;
    }

    /**
     * A null argument is ignored, so the stored favourites cannot be cleared through this method.
     */
    public static void setFavouritesInSharedPreferences(Context context, String favs) {
        if (favs != null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R
                    .string.app_name), Context
                    .MODE_PRIVATE);
            preferences.edit().putString("favourites", favs).commit();
        }
    }

    /**
     * The "targhe" value must be a JSON array of objects that Targhe can build from. A missing key
     * gives null and "[]" gives an empty list. Any element that fails to parse discards the whole
     * list, returning null rather than a partial list.
     */
    public static List<Targhe> getTargheFromSharedPreferences(Context context) {
        List<Targhe> list = null;
        try {
            String josnTarghe = context.getSharedPreferences(context.getString(R
                    .string.app_name), Context
                    .MODE_PRIVATE)
                    .getString("targhe", null);
            if (josnTarghe != null) {
                JSONArray jsonArray = new JSONArray(josnTarghe);
                // The list is presized to the array length, since every element becomes exactly
                // one Targhe.
                list = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++)
                    list.add(new Targhe(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /**
     * The caller passes the already serialised JSON array string. A null argument leaves the
     * stored value unchanged.
     */
    public static void setTargheInSharedPreferences(Context context, String targhe) {
        if (targhe != null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R
                    .string.app_name), Context
                    .MODE_PRIVATE);
            preferences.edit().putString("targhe", targhe).commit();
        }
    }

    /**
     * Uri.fromParts encodes the address into a mailto URI. The chooser lets the user pick the mail
     * app.
     */
    public static void sendEmail(Context context, String email) {
        Log.d(S_TAG, "sendEmail " + email);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed and no
     * call permission is needed. The number is joined to "tel:" without any encoding.
     */
    public static void openDialer(Context context, String phoneNumber) {
        Log.d(S_TAG, "openDialer " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        context.startActivity(intent);
    }

    /**
     * Records the purchase and sends the SMS directly through SmsManager.
     */
    public static boolean sendSms(Activity activity, String destinationAddress, String
            purchaseInfo,
                                  String smsTextReplaced, String targa, String targaNome, int
                                          serviceItemId, int zoneId, String zone, int
                                          requestCode) {
        // Any exception returns false. The method returns true even when the purchase id is not
        // positive and no SMS is sent, so true means the purchase step ran without throwing.
        try {
            // The plate is stashed in TargheContentManager, read back below to fill the purchase's
            // title and description, and then cleared.
            if (targa != null) {
                Targhe tempTarghe = new Targhe(targa, targaNome);
                TargheContentManager.setTargheForSendSms(tempTarghe);
            }

            IntentFilter filter = new IntentFilter();
            // Both action strings are registered for the incoming-SMS receiver. The receiver is
            // registered once, on the application context, so it is not tied to the calling
            // activity's lifecycle.
            filter.addAction("Telephony.Sms.Intents.SMS_RECEIVED_ACTION");
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            // Priority 999 is just below SYSTEM_HIGH_PRIORITY (1000), so this receiver comes early
            // among ordered broadcast receivers.
            filter.setPriority(999);

            // The static null check makes this registration happen once per process, whichever
            // activity calls first.
            if (smsReceiver == null) {
                smsReceiver = new SMSBroadcastReceiver();
                activity.getApplicationContext().
                        registerReceiver(smsReceiver, filter);
            }
            // The sent-status receiver shows its alert in this activity; one per activity.
            if (sentReceiverActivity == null || sentReceiverActivity.get() != activity) {
                // The weak reference keeps the static field from holding the activity in memory.
                // When a different activity calls, or the old one has been collected, a new
                // sent-status receiver instance is registered on the current activity.
                sentReceiverActivity = new WeakReference<>(activity);
                activity.registerReceiver(new SMSSentBroadcastReceiver(),
                        new IntentFilter("my.action.SMSSentBroadcastReceiverCustom"));
            }

            // Zero stands for "not recorded". Only a positive id returned below leads to sending.
            long purchaseId = 0;
            // Without a stashed plate, the purchase is stored with null title and description.
            // Otherwise the plate's title and description go into those two arguments.
            if (TargheContentManager.getTargheForSendSms() == null)
                purchaseId =
                        ServicesContentManager
                                .putPurchasedService(activity, serviceItemId, zoneId, zone,
                                        System.currentTimeMillis(),
                                        null, null, false, destinationAddress, purchaseInfo);
            else {
                purchaseId =
                        ServicesContentManager
                                .putPurchasedService(activity, serviceItemId, zoneId, zone,
                                        System
                                                .currentTimeMillis(),
                                        TargheContentManager
                                                .getTargheForSendSms().getTitle(),
                                        TargheContentManager.getTargheForSendSms()
                                                .getDescription(),
                                        false, destinationAddress, purchaseInfo);
                // Clearing the stash stops a later purchase that has no plate from inheriting this
                // one.
                TargheContentManager.setTargheForSendSms(null);
            }

            // A non-positive id means the purchase was not recorded, so no SMS goes out and the
            // sent receiver has nothing to update.
            if (purchaseId > 0) {

                // getDefault uses the device's default SMS subscription.
                SmsManager smsManager = SmsManager.getDefault();

                // The sent-status broadcast carries purchase_id, so whatever handles this action
                // can update the matching purchase once the radio reports the outcome. The purchase
                // id is the request code, so each SMS gets its own PendingIntent and extras.
                Intent piSend = new Intent("my.action.SMSSentBroadcastReceiverCustom");
                Bundle extras = new Bundle();
                extras.putLong("purchase_id", purchaseId);
                piSend.putExtras(extras);

                // A null service center uses the default SMSC. A null delivery intent means only
                // the sent status is reported, not delivery.
                smsManager.sendTextMessage(destinationAddress, null, smsTextReplaced,
                        PendingIntent.getBroadcast(activity, (int) purchaseId, piSend, 0)
                        , null);
            }
            return true;
        } catch (Exception e) {
            Log.d(S_TAG, "sendSMS exc: " + e);
            return false;
        }
    }

    /**
     * Records the purchase and opens the SMS app with the prepared message.
     */
    public static void sendSms2(Activity activity, String destinationAddress, String purchaseInfo,
                                String smsTextReplaced, String targa, String targaNome, int
                                        serviceItemId, int zoneId, String zone, int
                                        requestCode) {
        // Records the purchase exactly as sendSms does, but hands sending to a messaging app
        // through startActivityForResult. It sets no receiver priority and registers no
        // sent-status receiver. Exceptions are logged and swallowed, and there is no return value.
        Log.d(S_TAG, "sendSMS " + destinationAddress + ", " + purchaseInfo + ", " +
                smsTextReplaced + ", " + targa + ", " + targaNome + ", " + serviceItemId + ", " + zoneId + ", " + zone);
        try {
            // Same plate stash as sendSms. It is consumed and cleared after the purchase is
            // recorded.
            if (targa != null) {
                Targhe tempTarghe = new Targhe(targa, targaNome);
                TargheContentManager.setTargheForSendSms(tempTarghe);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("Telephony.Sms.Intents.SMS_RECEIVED_ACTION");
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");

            // Shares the static receiver with sendSms, so whichever method runs first registers it
            // on the application context.
            if (smsReceiver == null) {
                smsReceiver = new SMSBroadcastReceiver();
                activity.getApplicationContext().
                        registerReceiver(smsReceiver, filter);
            }

            // Same two-branch recording as sendSms: the plate's title and description are passed
            // only when a plate was stashed.
            long purchaseId = 0;
            if (TargheContentManager.getTargheForSendSms() == null)
                purchaseId =
                        ServicesContentManager
                                .putPurchasedService(activity, serviceItemId, zoneId, zone,
                                        System.currentTimeMillis(),
                                        null, null, false, destinationAddress, purchaseInfo);
            else {
                purchaseId =
                        ServicesContentManager
                                .putPurchasedService(activity, serviceItemId, zoneId, zone,
                                        System
                                                .currentTimeMillis(),
                                        TargheContentManager
                                                .getTargheForSendSms().getTitle(),
                                        TargheContentManager.getTargheForSendSms()
                                                .getDescription(),
                                        false, destinationAddress, purchaseInfo);
                TargheContentManager.setTargheForSendSms(null);
            }

            // Nothing is opened unless the purchase row was created.
            if (purchaseId > 0) {

                // The request code is the caller's base plus the new purchase row id, so the
                // activity result can be tied to this purchase. For example, requestCode 1000 and
                // purchase id 42 give 1042. The sum is cast to int.
                int finalisedRequestCode = (int) (requestCode + purchaseId);

                // From KitKat on, the default SMS app is targeted by package name. When that name
                // is null, the intent stays unrestricted and the system resolves it among all sms:
                // handlers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String defaultSmsPackageName = Telephony.Sms
                            .getDefaultSmsPackage(activity);
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    // The sms: URI carries the recipient, and sms_body fills in the message text
                    // for the user to confirm.
                    sendIntent.setData(Uri.parse("sms:" + destinationAddress));
                    sendIntent.putExtra("sms_body", smsTextReplaced);
                    sendIntent.putExtra("exit_on_sent", true);

                    Bundle extras = new Bundle();
                    sendIntent.putExtras(extras);
                    if (defaultSmsPackageName != null) {

                        sendIntent.setPackage(defaultSmsPackageName);
                    }

                    activity.startActivityForResult(sendIntent, finalisedRequestCode);
                } else {
                    // Before KitKat there is no default-SMS API, so the messaging app is reached
                    // through the mms-sms MIME type, with the address and body passed as extras.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("address", destinationAddress);
                    sendIntent.putExtra("sms_body", smsTextReplaced);
                    activity.startActivityForResult(sendIntent, finalisedRequestCode);
                }
            }

        } catch (Exception e) {
            Log.d(S_TAG, "sendSMS exc: " + e);
        }
    }

    /**
     * The context is cast to AppCompatActivity for the permission check, so it must be one. The
     * method reads the "body" column of every inbox message, but it logs only each message's
     * position and the total count, never the text. The cursor is closed in finally, whether or
     * not the loop throws.
     */
    public static void readSms(Context context) {
        boolean permissionGranted =
                PermissionUtils.isPermissionGranted((AppCompatActivity) context,
                        Manifest.permission.READ_SMS);
        if (permissionGranted) {
            Uri uri = Uri.parse("content://sms/inbox");
            List<String> smsList = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null) {
                    Log.d(S_TAG, "readSms cursor is null. uri: " + uri);
                }

                for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext
                        ()) {
                    smsList.add(cursor
                            .getString(cursor.getColumnIndexOrThrow("body")));
                }
            } catch (Exception e) {
                Log.e(S_TAG, "readSms exc ->" + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            for (int i = 0; i < smsList.size(); i++) {
                Log.e(S_TAG, "readSms message " + (i + 1) + " of " + smsList.size());
            }
        }
    }

    /**
     * Counts a connecting network as online, so buildAssetUrl picks remote URLs even before the
     * link is fully up.
     */
    public static boolean connectionStatus(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * The lint suppression only hides the static check. The caller must still hold location
     * permission at runtime or the request throws SecurityException. Zero time and distance ask
     * for every network-provider update, and the listener's empty bodies ignore all of them.
     * Because no Looper is passed, this must run on a thread that has one.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocationUpdates(LocationManager locationManager) {

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                0,
                0, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {

                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                });
    }

    /**
     * Compares Class objects by identity and returns a new instance with no arguments on each
     * call. Any class not listed, and null, returns null, so callers must check the result. A new
     * fragment type needs its own branch here.
     */
    public static Fragment getFragmentToOpen(Class fragment) {
        if (fragment == SceltaCittaFragment.class) {
            return new SceltaCittaFragment();
        } else if (fragment == SceltaServizioFragment.class) {
            return new SceltaServizioFragment();
        } else if (fragment == SceltaServizioAfterSceltaCittaFragment.class) {
            return new SceltaServizioAfterSceltaCittaFragment();
        } else if (fragment == TrasportiUrbaniFragment.class) {
            return new TrasportiUrbaniFragment();
        } else if (fragment == ParcheggiFragment.class) {
            return new ParcheggiFragment();
        } else if (fragment == ZtlFragment.class) {
            return new ZtlFragment();
        } else if (fragment == SostaConRicaricaFragment.class) {
            return new SostaConRicaricaFragment();
        } else if (fragment == EntertainmentFragment.class) {
            return new EntertainmentFragment();
        } else if (fragment == ImpostazioniMieTargheFragment.class) {
            return new ImpostazioniMieTargheFragment();
        } else if (fragment == ImpostazioniCreditsFragment.class) {
            return new ImpostazioniCreditsFragment();
        } else if (fragment == ImpostazioniCondizioniUsoFragment.class) {
            return new ImpostazioniCondizioniUsoFragment();
        } else if (fragment == ImpostazioniNotificheFragment.class) {
            return new ImpostazioniNotificheFragment();
        } else if (fragment == ImpostazioniFaqFragment.class) {
            return new ImpostazioniFaqFragment();
        } else if (fragment == ImpostazioniPrivacyFragment.class) {
            return new ImpostazioniPrivacyFragment();
        } else if (fragment == ImpostazioniAvanzateFragment.class) {
            return new ImpostazioniAvanzateFragment();
        } else if (fragment == PreferitiFragment.class) {
            return new PreferitiFragment();
        } else if (fragment == PreferitiTrasportiUrbaniSelectedFragment.class) {
            return new PreferitiTrasportiUrbaniSelectedFragment();
        } else if (fragment == PreferitiParcheggiSelectedFragment.class) {
            return new PreferitiParcheggiSelectedFragment();
        } else if (fragment == PreferitiZtlSelectedFragment.class) {
            return new PreferitiZtlSelectedFragment();
        } else if (fragment == PreferitiSostaConRicaricaSelectedFragment.class) {
            return new PreferitiSostaConRicaricaSelectedFragment();
        } else if (fragment == MieiAcquistiDetailFragment.class) {
            return new MieiAcquistiDetailFragment();
        } else if (fragment == MieiAcquistiDetailTrasportiUrbaniFragment.class) {
            return new MieiAcquistiDetailTrasportiUrbaniFragment();
        } else if (fragment == MieiAcquistiDetailZtlFragment.class) {
            return new MieiAcquistiDetailZtlFragment();
        } else if (fragment == MieiAcquistiDetailSostaConRicaricaFragment.class) {
            return new MieiAcquistiDetailSostaConRicaricaFragment();
        } else if (fragment == NotificheFragment.class) {
            return new NotificheFragment();
        } else if (fragment == NotificheDetailFragment.class) {
            return new NotificheDetailFragment();
        } else if (fragment == WebViewTutorialFragment.class)
            return new WebViewTutorialFragment();
        return null;
    }

    /**
     * Splits on single spaces and replaces only tokens exactly equal to "<targa>" or "<zone>". A
     * token with punctuation attached, such as "<targa>,", is left as is. For example, "SOSTA
     * <zone> <targa>" with targa "AB123CD" and zone "Z1" gives "SOSTA Z1 AB123CD". A null raw text
     * throws inside the try and returns null.
     */
    public static String buildSmsText(String smsTextRaw, String tempTarga, String tempZone) {
        Log.d(S_TAG, "buildSmsText " + smsTextRaw + ", " + tempZone);

        try {
            // split keeps empty tokens between repeated spaces, so the rejoin restores them. It
            // drops trailing empty tokens, so trailing spaces are lost.
            String tempArray[] = smsTextRaw.split(" ");
            String smsTextReplaced = "";
            for (int i = 0; i < tempArray.length; i++) {
                if (tempArray[i].equals("<targa>"))
                    tempArray[i] = tempTarga;
                else if (tempArray[i].equals("<zone>"))
                    tempArray[i] = tempZone;
            }
            for (int i = 0; i < tempArray.length; i++) {
                // A null targa or zone is appended as the text "null".
                smsTextReplaced += tempArray[i];
                if (i < tempArray.length - 1)
                    smsTextReplaced += " ";
            }
            return smsTextReplaced;
        } catch (Exception e) {
            Log.e(S_TAG, "buildSmsText", e);
            return null;
        }
    }

    /**
     * Prefixes a relative url with the assets base url stored in the local DB.
     */
    public static String buildAssetUrlOnline(Context context, String url) {
        // Null or empty input is returned unchanged. The "http" test also matches "https". The
        // base and the relative path are joined directly, so the base must end with "/" unless the
        // path starts with one; a base ending in "/" plus "img/a.png" gives the full path.
        if (url == null || url.length() == 0)
            return url;

        if (url.startsWith("http"))
            return url;

        // DBHelper must already hold an info row, since getInfo() is dereferenced without a check.
        String assets = DBHelper.getInstance(context)
                .getInfo().getAssets();
        Uri.Builder builder = new Uri.Builder();
        return assets + url;
    }

    /**
     * When offline, points to the bundled asset with the same file name;
     * otherwise prefixes a relative url with the assets base url from the DB. A null url gives null.
     */
    public static String buildAssetUrl(Context context, String url) {
        if (url != null && !connectionStatus(context)) {
            String localReferenceFileName = url.split("/")[url.split("/").length - 1];
            url = "file:///android_asset/" + localReferenceFileName;
            return url;
        } else {
            // Online, or with a null url, this branch behaves exactly like buildAssetUrlOnline.
            if (url == null || url.length() == 0)
                return url;

            if (url.startsWith("http"))
                return url;

            String assets = DBHelper.getInstance(context)
                    .getInfo().getAssets();
            Uri.Builder builder = new Uri.Builder();
            return assets + url;
        }
    }

    /**
     * Reads the whole stream into a string.
     */
    public static String readJsonFile(InputStream is) {
        // Copies the stream in 1024-byte chunks and decodes it with the platform default charset,
        // which is UTF-8 on Android. When reading finishes without error, the input stream is
        // closed here. On an IOException the error is swallowed, the stream stays open, and
        // whatever was read so far is returned.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int length; (length = is.read(buffer)) != -1; ) {
                result.write(buffer, 0, length);
            }
            result.close();
            is.close();
        } catch (IOException e) {
        }
        return result.toString();
    }
}
