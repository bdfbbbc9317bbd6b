/*
 * Keeps one shared Home object in a static field, plus a keyed map of observers. setHome stores
 * the new value and then calls onContentChange on each registered observer, so they can read it
 * back through getHome. getSavedHomeFromDb reads the stored copy from SharedPreferences, but it
 * neither updates the static field nor notifies observers.
 */
package it.h3g.mobileticketing.contentmanager;

import android.content.Context;

import it.ixretro.model.welcomeapp.Home;
import it.h3g.mobileticketing.contentmanager.observables.IHomeContentManagerObservable;
import it.h3g.mobileticketing.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Una classe che rappresenta un punto di scambio tra i vari fragment
 * che consente di comunicare e tenere sincronizzato lo stato della home
 */
public class HomeContentManager {

    private static Home sHome;

    /**
     * Created by the first addListener call. Each key holds one listener, so adding with a key
     * already in use replaces the earlier listener.
     */
    private static Map<String, IHomeContentManagerObservable> sListeners;

    /**
     * One lock guards adding, removing and notifying, so the map is never changed while a
     * notification walks it.
     */
    private static Object sLockable = new Object();

    public static void addListener(String key, IHomeContentManagerObservable listener) {
        synchronized (sLockable) {
            if (sListeners == null) {
                sListeners = new HashMap<>();
            }
            sListeners.put(key, listener);
        }
    }

    public static void removeListener(String key) {
        synchronized (sLockable) {
            if (sListeners != null) {
                sListeners.remove(key);
            }
        }
    }

    public static void setHome(Home home) {
        sHome = home;
        // The field is assigned before notifying, so a listener that calls getHome from its
        // callback sees the new value.
        notifyAllListeners();
    }

    public static Home getHome() {
        return sHome;
    }

    /**
     * Ritorna l'oggetto Home salvato nelle SharedPreferences.
     *
     * @param context
     * @return L'oggetto Home salvato
     */
    public static Home getSavedHomeFromDb(Context context) {
        // Only reads the stored copy; call setHome with the result if observers should see it.
        return Utils.getHomeObjectFromSharedPreferences(context);
    }

    private static void notifyAllListeners() {
        synchronized (sLockable) {
            if (sListeners != null) {
                // HashMap iteration order is unspecified, so listeners are called in no fixed
                // order.
                Iterator<String> it = sListeners.keySet().iterator();
                while (it.hasNext()) {
                    IHomeContentManagerObservable l = sListeners.get(it.next());
                    l.onContentChange();
                }
            }
        }
    }
}
