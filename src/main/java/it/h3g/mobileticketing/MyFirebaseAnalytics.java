/*
 * Wraps FirebaseAnalytics in a lazily created singleton built with double-checked locking on a
 * static mutex. The first context passed is kept in a static field and used for every later call.
 * Two logEvent overloads, chosen by argument count, build a parameter bundle. The seven-argument
 * one stores the values as given. The eight-argument one adds the network operator and builds
 * hierarchical keys by joining category, city, service and item with hyphens. Both log and swallow
 * any exception, so analytics never fails the caller.
 */
package it.h3g.mobileticketing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyFirebaseAnalytics {

    static MyFirebaseAnalytics instance;
    static FirebaseAnalytics firebaseAnalytics;
    static Object mutex = new Object();
    static Context context;

    public static MyFirebaseAnalytics getInstance(Context ctx) {
        MyFirebaseAnalytics result = instance;
        if (result == null) {
            synchronized (mutex) {
                result = instance;
                if (result == null) {
                    // Only the first call's context is used; contexts passed in later calls are
                    // ignored once the instance exists.
                    instance = result = new MyFirebaseAnalytics(ctx);
                }
            }
        }
        return result;
    }

    /**
     * Also overwrites the static context and FirebaseAnalytics fields shared by all callers.
     */
    MyFirebaseAnalytics(Context ctx) {
        context = ctx;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String nameEvent, String city, String category, String service, String zona, String targa, @Nullable String idInterazione) {
        Log.d("MyFirebaseAnalytics", "logEvent - " + nameEvent + ", " + city + ", " + category + ", " + service + ", " + zona + ", " + targa + ", " + idInterazione);

        try {
            Bundle b = new Bundle();
            b.putString("city", city);
            // The "service" key receives the category, and "serviceItem" receives the service
            // argument.
            b.putString("service", category);
            b.putString("serviceItem",  service);
            b.putString("zone", zona);
            b.putString("targa", targa);
            // The "state" key is added only when an interaction id is given.
            if (idInterazione != null)
                b.putString("state", idInterazione);

            firebaseAnalytics.logEvent(nameEvent, b);
        }
        catch (Exception e){
            Log.d("MyFirebaseAnalytics", "logEvent EXC " + e);
        }
    }

    /**
     * Takes category before city, while the seven-argument overload takes city first; since every
     * argument is a String, the number of arguments alone decides which overload runs.
     */
    public void logEvent(String nameEvent, String category, String city, String service, String servizio, String zona, String targa, @Nullable String idInterazione) {
        Log.d("MyFirebaseAnalytics", "logEvent - " + nameEvent + ", " + city + ", " + service + ", " + servizio + ", " + zona + ", " + targa + ", " + idInterazione);

        try {
            // The operator name comes from the device's telephony service via the stored context.
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String operatore = telephonyManager.getNetworkOperatorName();

            Bundle b = new Bundle();
            b.putString("operatore", operatore);
            b.putString("category", category);
            // Each key prefixes the one above it, e.g. category "A", city "B", service "C" and
            // item "D" give city "A-B", service "A-B-C" and serviceItem "A-B-C-D".
            b.putString("city", category + "-" + city);
            b.putString("service", category + "-" + city + "-" + service);
            b.putString("serviceItem",  category + "-" + city + "-" + service + "-" + servizio);
            b.putString("zone", zona);
            b.putString("targa", targa);
            if (idInterazione != null)
                b.putString("state", idInterazione);

            firebaseAnalytics.logEvent(nameEvent, b);
        }
        catch (Exception e){
            Log.d("MyFirebaseAnalytics", "logEvent EXC " + e);
        }
    }
}
