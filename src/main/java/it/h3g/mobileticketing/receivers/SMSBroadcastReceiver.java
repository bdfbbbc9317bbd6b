/*
 * Handles incoming-SMS broadcasts: it rebuilds the full text from the message parts and passes the
 * sender address and text to ServicesContentManager.confirmPurchasedService. Newer platforms
 * decode the parts with the Telephony helper; older ones decode the raw "pdus" extra. A static
 * copy of the last handled text makes a broadcast whose text matches the previous one get dropped.
 */
package it.h3g.mobileticketing.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import it.h3g.mobileticketing.contentmanager.ServicesContentManager;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String S_TAG = SMSBroadcastReceiver.class.getSimpleName();

    private final static String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private final static String SMS_RECEIVED2 = "Telephony.Sms.Intents.SMS_RECEIVED_ACTION";

    /**
     * Static, so they last across broadcasts for the life of the process; the body is compared
     * against each new message to drop repeats.
     */
    private static String lastSmsMessageBody = null;
    private static SmsMessage lastSmsMessage = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(S_TAG, "onReceive : intent.getAction(): " + intent.getAction());
        Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
        // Only this action is processed; every other action is just logged.
        if (SMS_RECEIVED.equals(intent.getAction())) {
            Log.d(S_TAG, "onReceive : intent==SMS_RECEIVED");
            SmsMessage[] msgs = null;
            String msgBody = "";
            if (bundle != null) {
                Log.d(S_TAG, "onReceive : Reading Bundle");
                // From KITKAT on, the platform helper decodes the parts; earlier versions decode
                // each raw PDU by hand below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    StringBuilder body = new StringBuilder();
                    // Null parts are skipped and the rest joined in order, so a message split into
                    // three parts becomes one body.
                    for (int i = 0; i < msgs.length; i++) {
                        if (msgs[i] != null) {
                            Log.i(S_TAG, "Messageeeeeeeee: " + msgs[i].getMessageBody());
                            Log.i(S_TAG, "Messageeeeeeeee2: " + msgs[i].getDisplayMessageBody());
                            body.append(msgs[i].getMessageBody());
                        }
                    }
                    msgBody = body.toString();
                } else {
                    try {
                        // Each entry of the "pdus" extra is one part's raw bytes, decoded into the
                        // matching slot of msgs.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];
                        for (int i = 0; i < pdus.length; i++) {
                            if (pdus[i] != null) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            }
                        }
                        SmsMessage sms = msgs[0];
                        try {
                            // A single part, or a first part flagged as a replacement, uses its
                            // display body; otherwise every part's body is joined in order.
                            if (msgs.length == 1 || sms.isReplace()) {
                                msgBody = sms.getDisplayMessageBody();
                            } else {
                                StringBuilder body = new StringBuilder();
                                for (int i = 0; i < msgs.length; i++) {
                                    body.append(msgs[i].getMessageBody());
                                }
                                msgBody = body.toString();
                            }
                        } catch (Exception e) {
                            // If joining fails, for example on a part left null above, only the
                            // first part's body is used.
                            msgBody = sms.getMessageBody();
                        }
                    } catch (Exception e) {
                    }
                }
                // The check is on body text alone, so two messages with the same text in a row are
                // treated as one even when they come from different senders.
                if (msgs != null && !msgBody.equals(lastSmsMessageBody)) {
                    lastSmsMessage = msgs[0];
                    lastSmsMessageBody = msgBody;
                    String firstMessageBody = msgs[0].getMessageBody();
                    Log.i(S_TAG, "Message received: " + msgBody);
                    Log.i(S_TAG, "Message number received: " + msgs[0].getDisplayOriginatingAddress());
                    // Passes the raw originating address rather than the display form, together
                    // with the full joined body.
                    ServicesContentManager.confirmPurchasedService(context, msgs[0].getOriginatingAddress(), msgBody);
                }
            } else {
                Log.d(S_TAG, "onReceive : Bundle==null");
            }
        } else {
            Log.d(S_TAG, "onReceive : intent!=SMS_RECEIVED");
        }
    }
}
