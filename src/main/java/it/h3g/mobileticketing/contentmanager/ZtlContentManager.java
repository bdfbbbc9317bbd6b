/*
 * Keeps a process-wide list of ZTL entries and a registry of change listeners, all in static
 * fields shared by every caller. Callers register under a string id with addListener and leave
 * with removeListener. setZtl replaces the list and then tells every registered listener, passing
 * the Ztl tag. getZtl builds three built-in entries the first time it runs while no list is set,
 * so it never returns null. Every read or write of the listener map happens inside a block
 * synchronized on sLockable.
 */
package it.h3g.mobileticketing.contentmanager;

import android.support.annotation.Nullable;

import it.h3g.mobileticketing.contentmanager.observables.IZtlContentManagerObservable;
import it.h3g.mobileticketing.fragments.ZtlFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZtlContentManager {

    /**
     * Tag handed to listeners in onContentChange so they can tell which content changed.
     */
    public static final String Ztl = "Ztl";

    private static Object sLockable = new Object();

    /**
     * Null until setZtl assigns it or getZtl fills the defaults.
     */
    private static List<ZtlFragment.Ztl> sZtl;

    /**
     * Created on the first addListener, so it stays null if nobody ever subscribes.
     */
    private static Map<String, IZtlContentManagerObservable> sListeners;

    public static void addListener(String id, IZtlContentManagerObservable listener) {
        synchronized (sLockable) {
            if (sListeners == null)
                sListeners = new HashMap<>();

            // Registering again with an id already in the map replaces the earlier listener.
            sListeners.put(id, listener);
        }
    }

    public static void removeListener(String id) {
        synchronized (sLockable) {
            // Removing before any listener was added does nothing.
            if (sListeners != null)
                sListeners.remove(id);
        }
    }

    public static void setZtl(List<ZtlFragment.Ztl> ztl) {
        // Passing null makes the next getZtl rebuild the default entries.
        ZtlContentManager.sZtl = ztl;
        // The list is assigned before listeners are told, so a listener that calls getZtl sees the
        // new list.
        notifyAllListeners(Ztl);
    }

    public static List<ZtlFragment.Ztl> getZtl() {
        if (sZtl == null) {
            sZtl = new ArrayList<>();
            // Default entries used until a list is set
            sZtl.add(new ZtlFragment.Ztl("Ordinario urbano 1",
                    "Durata 90 minuti",
                    "L'app compone automaticamente l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.",
                    "1.50€"));
            sZtl.add(new ZtlFragment.Ztl("Ordinario urbano 2",
                    "Durata 90 minuti",
                    "L'app compone l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.",
                    "1.50€"));
            sZtl.add(new ZtlFragment.Ztl("Ordinario urbano 3",
                    "Durata 90 minuti",
                    "L'app compone l'SMS, premi Acquista per l'invio della richiesta. Il costo dell'SMS di richiesta è di 12,5 cent/€ per i clienti Tre e 12,4 cent/€ per i clienti Wind.",
                    "1.50€"));
        }
        // Returns the stored list itself, so changes a caller makes to it are seen by every later
        // caller.
        return sZtl;
    }


    private static void notifyAllListeners(@Nullable String content) {
        synchronized (sLockable) {
            if (sListeners != null) {
                Set<String> ids = sListeners.keySet();
                for (String id : ids) {
                    // Listeners run in HashMap key order, not in registration order, and each one
                    // gets the same tag.
                    sListeners.get(id).onContentChange(content);
                }
            }
        }
    }
}
