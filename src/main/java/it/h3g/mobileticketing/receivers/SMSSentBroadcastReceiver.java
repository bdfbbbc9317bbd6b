/*
 * Handles the outcome of an outgoing SMS send. A broadcast with the custom action supplies the
 * purchase id, which is kept statically. On RESULT_OK with a positive id, the purchased service is
 * fetched; any other result code shows the purchase-error alert. Every broadcast then clears the
 * SMS targets held by TargheContentManager.
 */
package it.h3g.mobileticketing.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.utils.Utils;

public class SMSSentBroadcastReceiver extends BroadcastReceiver {
    private static final String S_TAG = "SMSSentBroadcastReceive";
    /**
     * Static, so a broadcast without the custom action reuses the id from the last one that had
     * it; starts at -1 and only positive values trigger the lookup.
     */
    private static Long purchaseId = -1L;

    @Override
    public void onReceive(Context context, Intent intent) {
        int resultCode = getResultCode();
        String receiveAction = intent.getAction();
        Bundle receiveExtra = intent.getExtras();
        if (receiveAction.equals("my.action.SMSSentBroadcastReceiverCustom")) {
            Log.d(S_TAG, "onReceive : intent action==my.action.SMSSentBroadcastReceiverCustom");
            // A custom broadcast missing "purchase_id" stores -1000, which the positive check
            // below rejects.
            purchaseId = receiveExtra.containsKey("purchase_id") ? receiveExtra.getLong("purchase_id") : -1000L;
            Log.d(S_TAG, "onReceive : intent action==my.action.custom purchaseId " + purchaseId);
        }else{
            Log.d(S_TAG, "onReceive : resultCode: " + resultCode);
        }
        // The result code is read for every broadcast, so a custom-action broadcast is judged by
        // its own result code too.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (purchaseId > 0) {
                    ServicesContentManager.getPurchasedService(context, purchaseId);
                }
                break;
            default:
                //failed to send sms: each failure reports its own SmsManager error code
                Utils.showAlert(context, null, context.getResources().getString(R.string.alert_errore_acquisto));
                break;
        }
        // Cleared after every outcome, success or failure.
        TargheContentManager.setTargheForSendSms(null);
    }
}
