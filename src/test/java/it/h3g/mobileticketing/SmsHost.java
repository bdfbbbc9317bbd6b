package it.h3g.mobileticketing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part of SMS under Robolectric: reads back the SMS the app sent, fires its sent
 * PendingIntent as the radio would, and delivers a reply SMS as the telephony stack broadcasts it.
 */
public final class SmsHost {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SmsHost() {
    }

    /** The SMS permissions the app asks for. */
    public static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};

    /** SMS handled by the app, as set before: the SMS permissions granted and manage_sms on. */
    public static void manageSms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("manage_sms", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Forgets the SMS sent before (the device's SmsManager outlives a test). */
    public static void clear() {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The last SMS the app sent through SmsManager, or null. */
    public static ShadowSmsManager.TextSmsParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** The radio's part: the last SMS went out, its sent PendingIntent fires with RESULT_OK. */
    public static void reportSent() throws PendingIntent.CanceledException {
        // Needs an SMS sent since clear(); with none, lastSent() is null and this throws
        // NullPointerException.
        lastSent().getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        AppHost.idle(100);
    }

    /**
     * The radio's part when the last SMS failed: its sent PendingIntent fires with an SmsManager
     * error code. Robolectric's PendingIntent.send drops the code and hands receivers a base
     * context, so each receiver of the intent gets it here as on a device: with the code as its
     * result and, as the app registers them on the buying activity, that activity as context.
     */
    public static void reportFailed(Activity activity, int errorCode) {
        // The saved intent carries the action the receivers were registered for.
        Intent sent = shadowOf(lastSent().getSentIntent()).getSavedIntent();
        // Only receivers registered at runtime are reached, and they are matched on the intent's
        // action alone.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(sent.getAction())) {
                // The pending result carries errorCode as its result code, so getResultCode() in
                // onReceive reads it. It has no result data or extras and is not ordered.
                w.broadcastReceiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                        ClassParameter.from(int.class, errorCode), ClassParameter.from(String.class, null),
                        ClassParameter.from(Bundle.class, null), ClassParameter.from(boolean.class, false)));
                // Each receiver gets its own copy, so extras one receiver changes do not reach the
                // next.
                w.broadcastReceiver.onReceive(activity, new Intent(sent));
            }
        AppHost.idle(100);
    }

    /**
     * A GSM 7-bit SMS-DELIVER PDU (3GPP TS 23.040), no SMSC. The sender is a number ("+39..." is
     * international, other digits unknown type) or an alphanumeric name (up to 11 characters).
     * The text uses characters of the GSM default alphabet, up to 160.
     */
    public static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);            // no SMSC address
        pdu.write(0x04);            // SMS-DELIVER, no more messages to send
        // Example of the semi-octet swap: "+39123" gives length 5, type 0x91, then 0x93 0x21 0xF3.
        // An odd digit count is padded with 0xF in the high half.
        if (sender.matches("\\+?[0-9]+")) {
            String digits = sender.startsWith("+") ? sender.substring(1) : sender;
            // The address length counts digits, not bytes.
            pdu.write(digits.length());
            pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int lo = digits.charAt(i) - '0';
                int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                pdu.write(hi << 4 | lo);
            }
        } else {
            byte[] name = pack7(sender);
            // Example: "AMTGenova" is 9 septets, or 63 bits, so (63+3)/4 = 16 semi-octets, the 8
            // bytes pack7 gives.
            pdu.write((sender.length() * 7 + 3) / 4);   // useful semi-octets
            pdu.write(0xD0);                            // alphanumeric
            pdu.write(name, 0, name.length);
        }
        pdu.write(0x00);            // protocol identifier
        pdu.write(0x00);            // data coding: GSM 7-bit default alphabet
        // The timestamp is seven octets: year, month, day, hour, minute, second and zone. The zone
        // octet is 0, offset zero, to match the UTC calendar.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] ts = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : ts)
            pdu.write((v % 10) << 4 | v / 10);   // swapped BCD
        byte[] ud = pack7(text);
        // The length counts septets, not bytes: 160 characters pack into 140 bytes.
        pdu.write(text.length());
        pdu.write(ud, 0, ud.length);
        return pdu.toByteArray();
    }

    /** The telephony stack's part: broadcasts an incoming SMS, then runs the main looper. */
    public static void receive(String sender, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // "pdus" and "format" are the extras Telephony.Sms.Intents.getMessagesFromIntent reads.
        // "3gpp" marks the PDUs as GSM.
        intent.putExtra("pdus", new Object[]{deliverPdu(sender, text)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppHost.idle(100);
    }

    /** Packs the septets of text, least significant bit first. */
    private static byte[] pack7(String text) {
        // This limit also applies to an alphanumeric sender, which goes through here.
        if (text.length() > 160)
            throw new IllegalArgumentException("longer than one SMS");
        // Example: 9 septets need (63+7)/8 = 8 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int septet = gsm(text.charAt(i));
            // Septet i starts at bit 7*i. Starting at bit offset 2 to 7 of a byte, its top bits
            // spill into the next byte. At offset 0 or 1 all seven bits fit. The byte cast drops
            // the bits that spill.
            int bit = i * 7;
            out[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1)
                out[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
        }
        return out;
    }

    /** The GSM default-alphabet code of c, for the characters where it is not plain ASCII too. */
    private static int gsm(char c) {
        // These three have GSM codes other than their ASCII ones. Their ASCII codes stand for
        // other characters in GSM.
        if (c == '@') return 0x00;
        if (c == '$') return 0x02;
        if (c == '_') return 0x11;
        // CR, LF and most of space to 'z' share the ASCII code. The characters ` [ \ ] ^ and those
        // above 'z' need the extension table, so they are refused.
        if (c == '\n' || c == '\r' || (c >= ' ' && c <= 'z' && "`[\\]^".indexOf(c) < 0))
            return c;
        throw new IllegalArgumentException("not in the GSM default alphabet: " + c);
    }
}
