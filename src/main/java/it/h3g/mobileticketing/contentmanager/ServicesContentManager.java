package it.h3g.mobileticketing.contentmanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import it.ixretro.model.welcomeapp.InfoServices;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.ServicesV2;
import it.h3g.mobileticketing.MyFirebaseAnalytics;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.utils.DBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Una classe che rappresenta un punto di scambio tra i vari fragment e activities
 * che consente di comunicare e tenere sincronizzati lo stato dei Content.
 */
public class ServicesContentManager {

    private final static String S_TAG = ServicesContentManager.class.getSimpleName();

    private static ServicesV2 sServices;

    private static InfoServices sInfoServices;

    private static Map<String, IServicesContentManagerObservable> sListeners;

    private static Object sLockable = new Object();

    public static void addListener(String key, IServicesContentManagerObservable listener) {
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

    /**
     * Order matters: memory is updated, then the DB is written, then listeners are notified, so
     * listeners reading either source see the new services.
     */
    public static void setServices(Context context, ServicesV2 services) {
        sServices = services;
        DBHelper.getInstance(context).insertIntoServices(sServices);
        notifyAllListeners();
    }

    public static void setInfoServices(Context context, InfoServices info){
        sInfoServices = info;
        DBHelper.getInstance(context).putInfo(sInfoServices);
        notifyAllListeners();
    }

    /**
     * With null, sorts only the items of the first service in the cached sServices; otherwise
     * sorts the given service's items in place. Items are compared by lowercased, trimmed
     * description.
     */
    private static void sortService(@Nullable Service service) {
        if (service == null) {
            // Nothing to sort when there is no first service or it has no items.
            if (sServices != null && sServices.getServices() != null && !sServices.getServices().isEmpty()
                    && sServices.getServices().get(0).getItems() != null) {
                Collections.sort(sServices.getServices().get(0).getItems(), new Comparator<ServiceItem>() {
                @Override
                public int compare(ServiceItem si1, ServiceItem si2) {
                        try {
                            // A missing description sorts as an empty one, so the order stays
                            // consistent.
                            String d1 = (si1.getDescription() == null ? "" : si1.getDescription()).toLowerCase().trim();
                            String d2 = (si2.getDescription() == null ? "" : si2.getDescription()).toLowerCase().trim();
                            return d1.compareTo(d2);
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
            }
        } else if (service.getItems()!= null) {
            Collections.sort(service.getItems(), new Comparator<ServiceItem>() {
                @Override
                public int compare(ServiceItem si1, ServiceItem si2) {
                    try {
                        String d1 = (si1.getDescription() == null ? "" : si1.getDescription()).toLowerCase().trim();
                        String d2 = (si2.getDescription() == null ? "" : si2.getDescription()).toLowerCase().trim();
                        return d1.compareTo(d2);
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });
        }
    }

    public static ServicesV2 getServices() {
        return sServices;
    }

    /**
     * Replaces the in-memory cache with the DB copy and notifies listeners even if nothing
     * changed.
     */
    public static ServicesV2 getSavedServices(Context context) {
        sServices = DBHelper.getInstance(context).getServices();
        // Ordino i servizi in maniera alfabetica
        sortService(null);
        // Notifico i listeners che il content è cambiato
        notifyAllListeners();
        return sServices;
    }

    public static InfoServices getSavedInfoServices(Context context){
        return DBHelper.getInstance(context).getInfo();
    }

    /**
     * Ritorna la lista di servizi di un certo tipo, con gli elementi ordinati alfabeticamente
     * @param context
     * @param type
     * @return List<Service> servizi del tipo richiesto
     */
    public static List<Service> getServicesForType(Context context, String type) {
        List<Service> services = DBHelper.getInstance(context).getServicesForType(type);
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                // Ordino i servizi in maniera alfabetica
                sortService(services.get(i));
            }
        }
        return services;
    }

    /**
     * Returns null without touching the DB when type or city is null; category is passed through
     * even if null.
     */
    public static Service getServiceForTypeNameAndCity(
            Context context, @Nullable String type, String category, String city) {
        if (type == null || city == null) {
            return null;
        }
        Service service = DBHelper.getInstance(context).getServiceForTypeNameAndCity(type, category, city);
        // Ordino i servizi in maniera alfabetica
        sortService(service);
        return service;
    }

    /**
     * Ritorna il numero di servizi di un certo tipo per città.
     * @param context
     * @param type
     * @param city
     * @return int numero di elementi disponibili, -1 se type o city sono null
     */
    public static int getServiceCountForTypeAndCity(Context context, String type, String city) {
        if (type == null || city == null) {
            return -1;
        }
        return DBHelper.getInstance(context).getServiceCountForTypeAndCity(type, city);
    }

    /**
     * Ritorna la lista delle città dei servizi.
     * @param context
     * @return List<String>
     */
    public static List<String> getAllCityServices(Context context) {
        return DBHelper.getInstance(context).getAllCityServices();
    }

    /**
     * Ritorna la lista dei servizi distinti per città.
     * @param context
     * @return List<Service> i servizi nel DB
     */
    public static List<Service> getAllDistinctCityServices(Context context) {
        return DBHelper.getInstance(context).getAllDistinctCityServices();
    }

    public static Service getServicesForId(Context context, int id) {
        Service s = DBHelper.getInstance(context).getServiceForId(id);
        // Ordino i servizi in maniera alfabetica
        sortService(s);
        return s;
    }

    public static ServiceItem getServiceItemForId(Context context, Long id) {
        // id must be non-null and is narrowed to int, so values above Integer.MAX_VALUE wrap.
        return DBHelper.getInstance(context).getServiceItemForId(id.intValue());
    }

    public static ServiceItem getServiceItemForId(Context context, Long id, int customPrice, String data, String desc, String type) {
        return DBHelper.getInstance(context).getServiceItemForId(id, customPrice, data, desc, type);
    }

    public static Service getServiceDuferco(Context context) {
        return DBHelper.getInstance(context).getServiceDuferco();
    }

    public static List<DBHelper.Acquisti> getAllPurchasedServices(Context context) {
        List<DBHelper.Acquisti> list = DBHelper.getInstance(context).getAllPurchasedServices();
        if (list != null) {
            // Ordino gli acquisti dal più recente al meno recente
            Collections.sort(list, new Comparator<DBHelper.Acquisti>() {
                @Override
                public int compare(DBHelper.Acquisti ai1, DBHelper.Acquisti ai2) {
                    // A null entry compares equal to everything, so null entries keep no defined
                    // position.
                    if (ai1 != null && ai2 != null) {
                        return Long.compare(ai2.getTime(), ai1.getTime());
                    }
                    return 0;
                }
            });
        }
        return list;
    }

    public static List<DBHelper.Acquisti> getConfirmedPurchasedServices(Context context) {
        List<DBHelper.Acquisti> list = DBHelper.getInstance(context).getConfirmedPurchasedServices();
        if (list != null) {
            // Ordino gli acquisti dal più recente al meno recente
            Collections.sort(list, new Comparator<DBHelper.Acquisti>() {
                @Override
                public int compare(DBHelper.Acquisti ai1, DBHelper.Acquisti ai2) {
                    if (ai1 != null && ai2 != null) {
                        return Long.compare(ai2.getTime(), ai1.getTime());
                    }
                    return 0;
                }
            });
        }
        return list;
    }

    /**
     * Ritorna l'acquisto dell'id passato come argomento.
     * @param context
     * @param id Long
     * @return Acquisti che ha id come identificatore altrimenti null
     */
    public static DBHelper.Acquisti getPurchasedService(Context context, Long id) {
        return DBHelper.getInstance(context).getPurchasedService(id);
    }

    /**
     * Ritorna gli acquisti confermati o non confermati di un utente.
     * @param context
     * @param from telefono dell'utente
     * @param confirmed true o false in base al tipo di acquisti da recuperare
     * @return lista di acquisti
     */
    public static List<DBHelper.Acquisti> getPurchasedService(Context context, String from, boolean confirmed) {
        return DBHelper.getInstance(context).getPurchasedService(from, confirmed);
    }

    /**
     * Ritorna l'elenco degli acquisti il cui nome servizio è come quello passato in argomento.
     * @param context
     * @param from nome servizio ricevuto
     * @param confirmed true o false in base al tipo di acquisti da recuperare
     * @return lista acquisti
     */
    public static List<DBHelper.Acquisti> getPurchasedServiceFromName(Context context, String from, boolean confirmed) {
        return DBHelper.getInstance(context).getPurchasedServiceFromName(from, confirmed);
    }

    /**
     * Confermo l'acquisto di un servizio dal mittente "from"
     * nella data contenuta in "dateString"
     * @param context
     * @param from telefono o nome del mittente
     * @param dateString data di ricezione del messaggio dal venditore
     * @return true o false in base al buono esito dell'operazione
     */
    public static boolean confirmPurchasedService(Context context, String from, String dateString) {
        // Confirms the newest unconfirmed purchase from the sender made on the day found in
        // dateString. If no date token parses, it falls back to confirming by sender only.
        boolean ok = false;
        // Slashes and backslashes become dashes, so only the dd-MM patterns below can match; the
        // slash formats are reached only for tokens the dash formats reject.
        dateString = dateString.replace("/", "-");
        dateString = dateString.replace("\\", "-");
        // Day 1-31, month 1-12, year of 2 or 4 digits, for example "5-3-24" or "05-03-2024".
        // Without a match nothing is confirmed and false is returned.
        Pattern p = Pattern.compile("\\s*(0?[1-9]|[12][0-9]|3[01])[-](0?[1-9]|1[012])[-]((19|20)?\\d\\d)\\s*");
        Matcher matcher = p.matcher(dateString);
        if (matcher.find()) {
            // The string is split on single spaces and the first token that parses is used, so a
            // date glued to other text fails here even though the regex matched.
            String[] dateSplitted = dateString.split(" ");
            // SimpleDateFormat is lenient by default, so the four-digit pattern also accepts
            // "05-03-24" as year 24; the year fix-up below relies on that.
            SimpleDateFormat dateHHMM = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat dateHM = new SimpleDateFormat("dd-MM-yy");
            SimpleDateFormat dateddMMyy = new SimpleDateFormat("dd/MM/yy");
            SimpleDateFormat datedMMyy = new SimpleDateFormat("dd/MM/yyyy");
            Date d = null;
            for (int i = 0; i < dateSplitted.length; i++) {
                try {
                    d = dateHHMM.parse(dateSplitted[i]);
                    // Found
                    break;
                } catch (ParseException e) {
                    try {
                        d = dateHM.parse(dateSplitted[i]);
                        // Found
                        break;
                    } catch (ParseException ee) {
                        try {
                            d = dateddMMyy.parse(dateSplitted[i]);
                            // Found
                            break;
                        } catch (ParseException eee) {
                            try {
                                d = datedMMyy.parse(dateSplitted[i]);
                                // Found
                                break;
                            } catch (ParseException eeee) {
                                // Not Found
                            } // try parse dd/MM/yyyy
                        } // try parse dd/MM/yy
                    } // try parse dd-MM-yy
                } // try parse dd-MM-yyyy
            } // for
            if (d != null) {
                Calendar presentCalendar = Calendar.getInstance();
                presentCalendar.setTime(d);
                List<DBHelper.Acquisti> aList;
                // Digits and '+' only. An empty string also counts as a phone number.
                if (isAPhoneNumber(from)) {
                    String temp = from;
                    // The +39 prefix is stripped so the lookup matches numbers stored without it.
                    if (temp.startsWith("+39")) {
                        temp = temp.substring(3);
                    }
                    aList = ServicesContentManager.getPurchasedService(context, temp, false);
                } else {
                    aList = ServicesContentManager.getPurchasedServiceFromName(context, from, false);
                }
                if (aList != null) {
                    // Ordino i acquisti in maniera dal piu recente al meno recente
                    if (aList.size() > 1) {
                        Collections.sort(aList, new Comparator<DBHelper.Acquisti>() {
                            @Override
                            public int compare(DBHelper.Acquisti ai1, DBHelper.Acquisti ai2) {
                                return Long.compare(ai2.getTime(), ai1.getTime());
                            }
                        });
                    }
                    // Return the purchased service related to the elapsed date
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                    Date dAlternative;
                    for (int i = 0; i < aList.size(); i++) {
                        Calendar dateCalendar = Calendar.getInstance();
                        dAlternative = new Date(aList.get(i).getTime());
                        dateCalendar.setTime(dAlternative);
                        int year = presentCalendar.get(Calendar.YEAR);
                        // A two-digit year parsed as four digits yields year 24, which is mapped
                        // to 2024 here. Any year below 999 is moved forward by 2000.
                        if (year < 999) {
                            year += 2000;
                        }
                        // Matches on calendar day and year in the default time zone; the time of
                        // day is ignored. With the list sorted newest first, the most recent
                        // purchase of that day is chosen.
                        if (dateCalendar.get(Calendar.DAY_OF_YEAR) == presentCalendar.get(Calendar.DAY_OF_YEAR) &&
                            dateCalendar.get(Calendar.YEAR) == year) {

                            // Recupero l'item dall'id e utilizzo la variabile service per recuperare il name
                            Long id = Long.valueOf(aList.get(i).getServiceItemId());
                            ServiceItem si = getServiceItemForId(context, id);
                            if (si != null) {
                                Service service = getServicesForId(context, si.getService().intValue());
                                if (service != null) {
                                    MyFirebaseAnalytics.getInstance(context).logEvent(
                                            "buy_ticket_response",
                                            service.getType(),
                                            service.getCity(),
                                            service.getName(),
                                            si.getDescription(),
                                            aList.get(i).getZoneText(),
                                            aList.get(i).getTarga(),
                                            "ok"
                                    );
                                }
                            }
                            // Confirmation happens even if the analytics lookup found no item or
                            // service.
                            ok = DBHelper.getInstance(context).confirmPurchasedService(aList.get(i).getId());
                            return ok;
                        }
                    }
                }
            } else {
                // Reached only when the regex matched but no token parsed.
                ok = DBHelper.getInstance(context).confirmPurchasedService(from);
            }
        } else {
            Log.d(S_TAG,"confirmPurchasedService matcjer.find() return false");
        }
        return ok;
    }

    /**
     * Returns true for any string made only of digits and '+', including "++" or "".
     */
    private static boolean isAPhoneNumber(String from) {
        boolean result = true;
        for (int i = 0; i < from.length(); i++) {
            if (!Character.isDigit(from.charAt(i)) && from.charAt(i) != '+') {
                result = false;
                break;
            }
        }
        return result;
    }

    public static long putPurchasedService(Context context, @NonNull int serviceId, int zoneId, String zoneText, long time, String targa, String targaDesc, boolean isConfirmed, String telephone, String azienda) {
        return DBHelper.getInstance(context).putPurchasedService(serviceId, zoneId, zoneText, time, targa, targaDesc, isConfirmed, telephone, azienda);
    }

    public static boolean serviceItemHaveMoreZones(Context context, int serviceItemId, String excludeZone) {
        return DBHelper.getInstance(context).serviceItemHaveMoreZones(serviceItemId, excludeZone);
    }

    public static boolean removePurchasedService(Context context, @NonNull long id) {
        return DBHelper.getInstance(context).removePurchasedService(id);
    }

    public static boolean isTutorialShown(Context context, Long tutorialId) {
        return DBHelper.getInstance(context).isTutorialShown(tutorialId);
    }

    public static Long setIsTutorialShown(Context context, Long tutorialId, boolean isShown) {
        return DBHelper.getInstance(context).setIsTutorialShown(tutorialId, isShown);
    }

    private static void notifyAllListeners() {
        synchronized (sLockable) {
            if (sListeners != null) {
                Iterator<String> it = sListeners.keySet().iterator();
                while (it.hasNext()) {
                    IServicesContentManagerObservable l = sListeners.get(it.next());
                    l.onContentChange("");
                }
            }
        }
    }
}
