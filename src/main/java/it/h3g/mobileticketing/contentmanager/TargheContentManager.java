package it.h3g.mobileticketing.contentmanager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;
import it.h3g.mobileticketing.utils.DBHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Una classe che rappresenta un punto di scambio tra i vari fragment
 * che consente di comunicare e tenere sincronizzati lo stato dei Content.
 */
public class TargheContentManager {

    public static final String Targhe = "Targhe";
    public static final String PreferredTarga = "PreferredTarga";

    private static List<ParcheggiFragment.Targhe> sTarghe = null;

    private static String sPreferredTarga = null;

    private static Map<String, ITargheContentManagerObservable> sListeners;

    private static Object sLockable = new Object();

    private static ParcheggiFragment.Targhe sTargheForSendSms;

    public static void addListener(String key, ITargheContentManagerObservable listener) {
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

    public static void setTarghe(List<ParcheggiFragment.Targhe> targhe) {
        sTarghe = targhe;
        notifyAllListeners(Targhe);
    }

    /**
     * Fornisce la targa correntemente preferita dall'utente
     *
     * @return la targa correntemente preferita
     */
    public static ParcheggiFragment.Targhe getPreferredTarga() {
        // Title comparison ignores case here but uses equals in setPreferredTarga and deleteTarga,
        // so titles that differ only in case behave differently.
        if ((sTarghe != null) && (sPreferredTarga != null)) {
            for (int i = 0; i < sTarghe.size(); i++) {
                if (sTarghe.get(i).getTitle().equalsIgnoreCase(sPreferredTarga)) {
                    // La targa è contenuta e ritorno l'oggetto
                    return sTarghe.get(i);
                }
            }
        } else if ((sTarghe != null) && (sTarghe.size() > 0) && (sPreferredTarga == null)) {
            // Se non sono definite targhe preferite setto a default la prima
            setPreferredTargaFromDb(sTarghe.get(0).getTitle());
            return sTarghe.get(0);
        }
        // Also returns null when a preferred plate is set but no longer in the list.
        return null;
    }

    /**
     * Ignored unless the plate is in the cached list, so getTarghe or setTarghe must have loaded
     * it first. The DB write and notification happen only on an actual change.
     */
    public static void setPreferredTarga(Context context, String preferredTarga) {
        Log.d("TargheContentManager", "setPreferredTarga " + preferredTarga);
        // Se la targa non è contenuta nela lista delle targhe esci senza far nulla
        if (!sTargheContainsTarga(preferredTarga)) {
            return;
        }
        // Consento di cambiare la targa preferita solo se non ne è stata già impostata una
        // oppure se è diversa da quella preferita
        if ((sPreferredTarga == null) || (!sPreferredTarga.equals(preferredTarga))) {
            sPreferredTarga = preferredTarga;

            // Sostituisco la preferenza per la targa
            DBHelper.getInstance(context).insertVehicleFavourite(sPreferredTarga, false);

            notifyAllListeners(PreferredTarga);
        }
    }

    /**
     * Setto la targa senza notificare i listener e senza salvare in db.
     * @param preferredTarga
     */
    public static void setPreferredTargaFromDb(String preferredTarga) {
        // Consento di cambiare la targa preferita solo se non ne è stata già impostata una
        // oppure se è diversa da quella preferita
        if ((sPreferredTarga == null) || (!sPreferredTarga.equals(preferredTarga))) {
            sPreferredTarga = preferredTarga;
        }
    }

    private static boolean sTargheContainsTarga(String targa) {
        if (sTarghe == null) return false;
        for (int i = 0; i < sTarghe.size(); i++) {
            if (sTarghe.get(i).getTitle().equalsIgnoreCase(targa)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the whole list from the DB after inserting, so the cache reflects DB order and
     * content, not the passed object.
     */
    public static void addNewTarga(Context context, ParcheggiFragment.Targhe newTarga) {
        DBHelper db = DBHelper.getInstance(context);
        db.insertIntoVehicles(newTarga, false);
        sTarghe = db.getAllVehicles();
        notifyAllListeners(Targhe);
    }

    /**
     * targa's title must be non-null. If the deleted plate was preferred, the new preferred plate
     * is set in memory only, not saved as a favourite.
     */
    public static void deleteTarga(Context context, ParcheggiFragment.Targhe targa) {
        DBHelper db = DBHelper.getInstance(context);
        db.deleteVehicle(targa.getTitle());
        sTarghe = db.getAllVehicles();

        // Se la targa eliminata era la preferita, la prima rimasta diventa preferita
        if (targa.getTitle().equals(sPreferredTarga)) {
            if (sTarghe != null && sTarghe.size() > 0) {
                sPreferredTarga = sTarghe.get(0).getTitle();
            } else {
                sPreferredTarga = null;
            }
        }
        notifyAllListeners(Targhe);
    }

    /**
     * Always rereads from the DB and replaces the cache, without notifying listeners.
     */
    public static List<ParcheggiFragment.Targhe> getTarghe(Context context) {
        DBHelper db = DBHelper.getInstance(context);
        sTarghe = db.getAllVehicles();
        return sTarghe;
    }

    private static void notifyAllListeners(@Nullable String name) {
        Log.d ("TargheContentManager", "notifyAllListeners ");
        synchronized (sLockable) {
            if (sListeners != null) {
                Iterator<String> it = sListeners.keySet().iterator();
                while (it.hasNext()) {
                    ITargheContentManagerObservable l = sListeners.get(it.next());
                    l.onContentChange(name);
                }
            }
        }
    }

    /**
     * Shared holder with no DB or listener involvement; it stays set until replaced.
     */
    public static ParcheggiFragment.Targhe getTargheForSendSms() {
        return sTargheForSendSms;
    }

    public static void setTargheForSendSms(ParcheggiFragment.Targhe targhe) {
        sTargheForSendSms = targhe;
    }
}
