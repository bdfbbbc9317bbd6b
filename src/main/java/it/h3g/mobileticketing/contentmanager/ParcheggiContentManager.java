/*
 * Holds the parking options list in a static field, along with a keyed map of observers.
 * setParcheggi replaces the list and calls onContentChange on each observer, passing the Parcheggi
 * constant as the name of what changed. getParcheggi fills the list with built-in default entries
 * the first time it finds the field null. It returns the same list object on every call until
 * setParcheggi replaces it.
 */
package it.h3g.mobileticketing.contentmanager;

import android.support.annotation.Nullable;

import it.h3g.mobileticketing.contentmanager.observables.IParcheggiContentManagerObservable;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Una classe che rappresenta un punto di scambio tra i vari fragment
 * che consente di comunicare e tenere sincronizzato lo stato della home di Parcheggi
 */
public class ParcheggiContentManager {

    /**
     * Name passed to listeners by setParcheggi, so a listener shared with other managers can tell
     * this change apart.
     */
    public static final String Parcheggi = "Parcheggi";

    /**
     * Null until setParcheggi is called or getParcheggi first builds the defaults.
     */
    private static List<ParcheggiFragment.Parcheggi> sParcheggi;

    private static Map<String, IParcheggiContentManagerObservable> sListeners;

    /**
     * Shared by addListener, removeListener and notifyAllListeners, so the map is never changed
     * during a notification.
     */
    private static Object sLockable = new Object();

    public static void addListener(String key, IParcheggiContentManagerObservable listener) {
        synchronized (sLockable) {
            if (sListeners == null) {
                // Created lazily. Putting an existing key replaces the earlier listener for that
                // key.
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

    public static void setParcheggi(List<ParcheggiFragment.Parcheggi> parcheggi) {
        sParcheggi = parcheggi;
        notifyAllListeners(Parcheggi);
    }

    public static List<ParcheggiFragment.Parcheggi> getParcheggi() {
        // Also reached after setParcheggi(null). The next call then rebuilds the three defaults
        // instead of returning null.
        if (sParcheggi == null) {
            sParcheggi = new ArrayList<>();
            // Five zone labels, attached only to the third default entry; the first two pass null
            // for zones.
            List<String> zone = new ArrayList<>();
            zone.add("Zona 1");
            zone.add("Zona 2");
            zone.add("Zona 3");
            zone.add("Zona 4");
            zone.add("Zona 5");
            sParcheggi.add(new ParcheggiFragment.Parcheggi("Ordinario urbano 1","Durata 90 minuti","L'app compone automaticamente l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.","1.50€",null));
            sParcheggi.add(new ParcheggiFragment.Parcheggi("Ordinario urbano 2","Durata 90 minuti","L'app compone l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.","1.50€",null));
            sParcheggi.add(new ParcheggiFragment.Parcheggi("Ordinario urbano 3","Durata 90 minuti","L'app compone l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.","1.50€",zone));
        }
        return sParcheggi;
    }

    /**
     * The name can be null by annotation, but the only caller here passes the Parcheggi constant.
     */
    private static void notifyAllListeners(@Nullable String name) {
        synchronized (sLockable) {
            if (sListeners != null) {
                Iterator<String> it = sListeners.keySet().iterator();
                while (it.hasNext()) {
                    IParcheggiContentManagerObservable l = sListeners.get(it.next());
                    l.onContentChange(name);
                }
            }
        }
    }
}
