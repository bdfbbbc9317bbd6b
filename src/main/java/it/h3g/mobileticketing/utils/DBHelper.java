/*
 * Keeps an app's local data in one SQLite database: a service catalogue (services, their items,
 * and each item's zones), favourite items, saved vehicle plates with one preferred plate, purchase
 * records, notification settings, a single info row, and per-service tutorial flags. Callers get
 * the one DBHelper through getInstance, and onCreate builds the tables the first time the file is
 * opened. Most public methods open a handle, run one query or write, map rows into model objects
 * with the private build helpers, and close the handle. insertIntoServices replaces the whole
 * catalogue, while getServices and the lookup methods read it back, linking services, items and
 * zones by id in Java code. Most methods catch SQLException, log it, and return null, false or -1
 * instead of throwing.
 */
package it.h3g.mobileticketing.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import it.ixretro.model.welcomeapp.Duration;
import it.ixretro.model.welcomeapp.InfoPrivacy;
import it.ixretro.model.welcomeapp.InfoServices;
import it.ixretro.model.welcomeapp.InfoZone;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.ServicesV2;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.fragments.ParcheggiFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper subclass used as a process-wide singleton, since the constructor is private and
 * getInstance is the only way to build it. Table names, CREATE and DROP statements, and
 * column-name constants are kept as static strings, so that SQL text, ContentValues keys and
 * getColumnIndex lookups all use the same spellings.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open a different file,
     * and data kept in the current file is no longer read.
     */
    private static final String DATABASE_NAME 		= "GOQUICKDB";

    private static final String S_TAG = DBHelper.class.getSimpleName();

    private static final String SERVICES_TABLE 					= "SERVICES";
    /**
     * The id primary key is filled from the downloaded catalogue, not autoincremented, so two
     * services with the same id cannot both be stored: the second insert returns -1. city, code,
     * name and type are NOT NULL, so a service whose model returns null for any of them is
     * rejected by insert.
     */
    private static final String SERVICES_TABLE_CREATE 	        = "create table if not exists SERVICES(id integer primary key, "
                                                                    + "city text not null,"
                                                                    + "code text not null,"
                                                                    + "name text not null,"
                                                                    + "type text not null,"
                                                                    + "sender text,"
                                                                    + "icon text,"
                                                                    + "lat double,"
                                                                    + "lon double,"
                                                                    + "sms text,"
                                                                    + "info text,"
                                                                    + "web text,"
                                                                    + "telephone text,"
                                                                    + "email text);";
    private static final String SERVICE_DETAILS_TABLE			= "SERVICE_DETAILS";
    /**
     * Holds service items; the service column stores the parent service id, and every catalogue
     * lookup finds a service's items by filtering on it.
     */
    private static final String SERVICE_DETAILS_TABLE_CREATE    = "create table if not exists SERVICE_DETAILS(id integer primary key, "
                                                                    + "service integer not null,"
                                                                    + "duration_type text,"
                                                                    + "duration_description text,"
                                                                    + "duration_interval integer,"
                                                                    + "currency text,"
                                                                    + "description text,"
                                                                    + "zone text);";
    private static final String SERVICE_DETAILS_ZONE_TABLE			= "SERVICE_DETAILS_ZONE_TABLE";
    /**
     * Zone rows linked to an item through service_item_id. name and type hold the parent
     * InfoZone's name and typez and are repeated on each zone row of the item; buildInfoZones
     * reads them from the first row only. zorder, value, sms_text, shape and price belong to the
     * single Zone.
     */
    private static final String SERVICE_DETAILS_ZONE_TABLE_CREATE    = "create table if not exists SERVICE_DETAILS_ZONE_TABLE(id integer primary key, "
                                                                    + "service_item_id integer,"
                                                                    + "name text,"
                                                                    + "type text,"
                                                                    + "zorder integer,"
                                                                    + "zona_name text,"
                                                                    + "value text,"
                                                                    + "sms_text text,"
                                                                    + "shape text,"
                                                                    + "price double);";
    private static final String FAVOURITES_TABLE				= "FAVOURITES";
    /**
     * One row per favourited item and zone. There is no unique constraint, so insertIntoFavourites
     * adds a row even when an equal one exists; putFavouriteService looks for a match before
     * inserting.
     */
    private static final String FAVOURITES_TABLE_CREATE         = "create table if not exists FAVOURITES(_id integer primary key autoincrement,"
                                                                    + "service_id integer not null,"
                                                                    + "zone_id integer,"
                                                                    + "zone_text text,"
                                                                    + "user text);";
    private static final String VEHICLES_TABLE					= "VEHICLES";
    /**
     * license_plate is UNIQUE NOT NULL, so adding a plate that is already stored makes db.insert
     * return -1 and insertIntoVehicles return false.
     */
    private static final String VEHICLES_TABLE_CREATE               = "create table if not exists VEHICLES(_id integer primary key autoincrement, "
                                                                    + "license_plate text unique not null,"
                                                                    + "description text,"
                                                                    + "user text);";
    private static final String VEHICLE_FAVOURITE_TABLE			= "VEHICLE_FAVOURITE";
    /**
     * Holds the preferred plate; insertVehicleFavourite keeps it to one row by updating the first
     * row whenever any row exists.
     */
    private static final String VEHICLE_FAVOURITE_TABLE_CREATE      = "create table if not exists VEHICLE_FAVOURITE(_id integer primary key autoincrement, "
                                                                    + "license_plate text uniques);";
    private static final String NOTIFICHE_IMPOSTAZIONI_TABLE    = "NOTIFICHE_IMPOSTAZIONI";
    /**
     * Settings kept in a single row with four flags. SQLite stores booleans as integers 0 or 1,
     * which is why the readers test getInt(...) > 0. setNotificheImpostazioni creates the row on
     * its first write.
     */
    private static final String NOTIFICHE_IMPOSTAZIONI_TABLE_CREATE = "create table if not exists NOTIFICHE_IMPOSTAZIONI(id integer primary key autoincrement, "
                                                                        + "news boolean,"
                                                                        + "scadenza boolean,"
                                                                        + "areac boolean,"
                                                                        + "localizzami boolean);";
    private static final String PURCHACHES_TABLE    = "PURCHACHES";
    /**
     * One row per purchase. confirmed is stored as 0 or 1, timestamp holds the milliseconds given
     * by the caller and is read back as new Date(time). The telephone column receives the user
     * argument of putPurchasedService and is the key for lookups by number.
     */
    private static final String PURCHACHES_TABLE_CREATE = "create table if not exists PURCHACHES(_id integer primary key autoincrement,"
                                                                    + "service_item_id integer not null,"
                                                                    + "zone_id integer,"
                                                                    + "zone_text text,"
                                                                    + "targa text default null,"
                                                                    + "targa_desc text default null,"
                                                                    + "azienda_name text,"
                                                                    + "telephone text,"
                                                                    + "confirmed boolean,"
                                                                    + "timestamp bigint);";
    private static final String INFO_TABLE                    = "INFO";
    /**
     * Meant to hold one row; putInfo updates the first row when one exists. faq is UNIQUE NOT
     * NULL, so an insert whose faq is null fails and no row is written.
     */
    private static final String INFO_TABLE_CREATE = "create table if not exists INFO(_id integer primary key autoincrement, "
                                                            + "faq text unique not null,"
                                                            + "privacy_text text,"
                                                            + "privacy_url text,"
                                                            + "tec text,"
                                                            + "assets_url text,"
                                                            + "cost_msg text);";

    private static final String SERVICES_TUTORIAL_TABLE            = "SERVICES_TUTORIALS";
    /**
     * Per-service flag. No value is given for id when inserting, so SQLite assigns one as it does
     * for any INTEGER PRIMARY KEY.
     */
    private static final String SERVICES_TUTORIAL_TABLE_CREATE     = "create table if not exists SERVICES_TUTORIALS(id integer primary key, "
                                                                    + "service_id integer, tutorial_shown boolean default false);";
    /**
     * The DROP statements use "if exists", so running them on a table that is already gone does
     * not throw. insertIntoServices uses them to rebuild the catalogue, dropAllDb to reset tables.
     */
    private static final String SERVICE_DETAILS_TABLE_DROP          = "drop table if exists SERVICE_DETAILS;";
    private static final String SERVICES_TABLE_DROP                 = "drop table if exists SERVICES;";
    private static final String VEHICLES_TABLE_DROP                 = "drop table if exists VEHICLES;";
    private static final String VEHICLE_FAVOURITE_TABLE_DROP        = "drop table if exists VEHICLE_FAVOURITE;";
    private static final String FAVOURITES_TABLE_DROP               = "drop table if exists FAVOURITES;";
    private static final String NOTIFICHE_IMPOSTAZIONI_TABLE_DROP  = "drop table if exists NOTIFICHE_IMPOSTAZIONI;";
    private static final String PURCHACHES_TABLE_DROP  = "drop table if exists PURCHACHES;";
    private static final String SERVICES_TUTORIAL_TABLE_DROP       = "drop table if exists SERVICES_TUTORIALS;";
    private static final String SERVICE_DETAILS_ZONE_TABLE_DROP    = "drop table if exists SERVICE_DETAILS_ZONE_TABLE;";





    /**
     * Version handed to SQLiteOpenHelper; when the version stored in the file is lower, the helper
     * calls onUpgrade with both values before returning a handle.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static DBHelper sInstance;
    /**
     * Monitor for the creation step in getInstance; it is itself created on the first getInstance
     * call.
     */
    private static Object sInstanceLock;
    /**
     * Holds the context given to the single constructor call.
     */
    private static Context sContext;

    /**
     * Column names for SERVICES. They must match SERVICES_TABLE_CREATE, because buildService
     * resolves each through getColumnIndex, which returns -1 for a name the cursor does not have.
     */
    private static final String SERVICES_TABLE_FIELD_ID                     = "id";
    private static final String SERVICES_TABLE_FIELD_CODE 					= "code";
    private static final String SERVICES_TABLE_FIELD_NAME 					= "name";
    private static final String SERVICES_TABLE_FIELD_TYPE 					= "type";
    private static final String SERVICES_TABLE_FIELD_WEB 					= "web";
    private static final String SERVICES_TABLE_FIELD_LAT 					= "lat";
    private static final String SERVICES_TABLE_FIELD_LON 					= "lon";
    private static final String SERVICES_TABLE_FIELD_CITY 					= "city";
    private static final String SERVICES_TABLE_FIELD_SMS 					= "sms";
    private static final String SERVICES_TABLE_FIELD_TELEPHONE 			    = "telephone";
    private static final String SERVICES_TABLE_FIELD_EMAIL 				    = "email";
    private static final String SERVICES_TABLE_FIELD_ICON 					= "icon";
    private static final String SERVICES_TABLE_FIELD_SENDER 				= "sender";
    private static final String SERVICES_TABLE_FIELD_INFO 					= "info";

    /**
     * Column names for SERVICE_DETAILS, used by insertIntoServices to write items and by
     * buildServiceItem to read them.
     */
    private static final String SERVICE_DETAILS_TABLE_FIELD_ID                          = "id";
    private static final String SERVICE_DETAILS_TABLE_FIELD_SERVICE                     = "service";
    private static final String SERVICE_DETAILS_TABLE_FIELD_DURATION_TYPE               = "duration_type";
    private static final String SERVICE_DETAILS_TABLE_FIELD_DURATION_DESCRIPTION        = "duration_description";
    private static final String SERVICE_DETAILS_TABLE_FIELD_DURATION_INTERVAL           = "duration_interval";
    private static final String SERVICE_DETAILS_TABLE_FIELD_CURRENCY                    = "currency";
    private static final String SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION                 = "description";
    private static final String SERVICE_DETAILS_TABLE_FIELD_ZONE                        = "zone";


    /**
     * Column names for FAVOURITES; service_id holds the item id passed by callers, not a SERVICES
     * id.
     */
    private static final String FAVOURITES_TABLE_FIELD_ID                                = "_id";
    private static final String FAVOURITES_TABLE_FIELD_SERVICE_ID                                = "service_id";
    private static final String FAVOURITES_TABLE_FIELD_ZONE_ID                       = "zone_id";
    private static final String FAVOURITES_TABLE_FIELD_ZONE_TEXT                    = "zone_text";
    private static final String FAVOURITES_TABLE_FIELD_USER                   =   "user";

    private static final String VEHICLES_TABLE_FIELD_ID                    = "_id";
    private static final String VEHICLES_TABLE_FIELD_LICENSE_PLATE           = "license_plate";
    private static final String VEHICLES_TABLE_FIELD_DESCRIPTION               = "description";
    private static final String VEHICLES_TABLE_FIELD_USER               = "user";

    private static final String VEHICLE_FAVOURITE_TABLE_FIELD_ID            = "_id";
    private static final String VEHICLE_FAVOURITE_TABLE_FIELD_LICENSE_PLATE = "license_plate";

    /**
     * Public so that callers can pass them as the field argument of
     * getNotificheImpostazioni(String) and setNotificheImpostazioni; the value is used as a column
     * name.
     */
    public static final String NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_ID    = "id";
    public static final String NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_NEWS = "news";
    public static final String NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_SCADENZA = "scadenza";
    public static final String NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_AREAC = "areac";
    public static final String NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_LOCALIZZAMI = "localizzami";

    /**
     * Column names for PURCHACHES, read together by buildAcquisti.
     */
    private static final String PURCHACHES_TABLE_FIELD_ID                    = "_id";
    private static final String PURCHACHES_TABLE_FIELD_SERVICE_ITEM_ID           = "service_item_id";
    private static final String PURCHACHES_TABLE_FIELD_ZONE_ID               = "zone_id";
    private static final String PURCHACHES_TABLE_FIELD_ZONE_TEXT               = "zone_text";
    private static final String PURCHACHES_TABLE_FIELD_USER               = "user";
    private static final String PURCHACHES_TABLE_FIELD_TIMESTAMP               = "timestamp";
    private static final String PURCHACHES_TABLE_FIELD_BUY_COUNT               = "buy_count";
    private static final String PURCHACHES_TABLE_FIELD_TARGA               = "targa";
    private static final String PURCHACHES_TABLE_FIELD_TARGA_DESC               = "targa_desc";
    private static final String PURCHACHES_TABLE_FIELD_CONFIRMED               = "confirmed";
    private static final String PURCHACHES_TABLE_FIELD_TELEPHONE               = "telephone";
    private static final String PURCHACHES_TABLE_FIELD_AZIENDA_NAME               = "azienda_name";

    /**
     * Column names for INFO, shared by putInfo and buildInfo.
     */
    private static final String INFO_TABLE_FIELD_ID               = "_id";
    private static final String INFO_TABLE_FIELD_FAQ               = "faq";
    private static final String INFO_TABLE_FIELD_PRIVACY_TEXT                = "privacy_text";
    private static final String INFO_TABLE_FIELD_PRIVACY_URL               = "privacy_url";
    private static final String INFO_TABLE_FIELD_TEC               = "tec";
    private static final String INFO_TABLE_FIELD_ASSETS_URL               = "assets_url";
    private static final String INFO_TABLE_FIELD_COST_MSG               = "cost_msg";

    /**
     * Column names for SERVICE_DETAILS_ZONE_TABLE; ZONA_VALUE maps to the value column and
     * ZONA_ORDER to zorder.
     */
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ID                = "id";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_NAME                = "name";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_TYPE               = "type";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID               = "service_item_id";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_NAME               = "zona_name";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_VALUE               = "value";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_ORDER               = "zorder";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SMSTEXT               = "sms_text";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SHAPE               = "shape";
    private static final String SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_PRICE               = "price";


    /**
     * Column names for SERVICES_TUTORIALS; lookups go by service_id, not by id.
     */
    private static final String SERVICES_TUTORIAL_TABLE_FIELD_ID           = "id";
    private static final String SERVICES_TUTORIAL_TABLE_FIELD_SERVICE_ID   = "service_id";
    private static final String SERVICES_TUTORIAL_TABLE_FIELD_SHOWN        = "tutorial_shown";


    /**
     * Only getInstance calls this; no database is opened here, because SQLiteOpenHelper opens or
     * creates the file on the first getWritableDatabase or getReadableDatabase call.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sContext = context;
    }

    /**
     * Holder for one FAVOURITES row. It is an inner, non-static class, so an instance needs an
     * enclosing DBHelper; getAllFavourites builds them from the singleton. serviceItemId is filled
     * from the service_id column.
     */
    public class Favourite{
        private long serviceItemId, zoneId;
        private String zoneText;

        public Favourite(long serviceItemId, long zoneId, String zoneText) {
            this.serviceItemId = serviceItemId;
            this.zoneId = zoneId;
            this.zoneText = zoneText;
        }

        public long getServiceItemId() {
            return serviceItemId;
        }

        public void setServiceItemId(long serviceItemId) {
            this.serviceItemId = serviceItemId;
        }

        public long getZoneId() {
            return zoneId;
        }

        public void setZoneId(long zoneId) {
            this.zoneId = zoneId;
        }

        public String getZoneText() {
            return zoneText;
        }

        public void setZoneText(String zoneText) {
            this.zoneText = zoneText;
        }
    }

    /**
     * Holder for one PURCHACHES row, built by buildAcquisti in the constructor's argument order.
     * time is the stored timestamp in milliseconds since the epoch.
     */
    public class Acquisti{
        private long id;
        private long serviceItemId, zoneId;
        private long time;
        private String targa, targaDesc, zoneText, telephone, aziendaName;
        private boolean confirmed;


        public Acquisti(long id, long serviceItemId, long zoneId, String zoneText, long time, String targa, String targaDesc, boolean confirmed, String telephone, String aziendaName) {
            this.id = id;
            this.serviceItemId = serviceItemId;
            this.zoneId = zoneId;
            this.zoneText = zoneText;
            this.time = time;
            this.targa = targa;
            this.targaDesc = targaDesc;
            this.confirmed = confirmed;
            this.telephone = telephone;
            this.aziendaName = aziendaName;
        }

        public String getTarga(){return targa;}

        public String getTargaDesc(){return targaDesc;}

        public long getServiceItemId() {
            return serviceItemId;
        }

        public long getZoneId() {
            return zoneId;
        }

        public long getId() {
            return id;
        }

        public long getTime() {
            return time;
        }

        public boolean getConfirmed() {
            return confirmed;
        }

        public String getTelephone(){return telephone;}

        public String getZoneText(){return zoneText;}

        /**
         * Each formatter below is created per call and uses the default locale and time zone. For
         * time 0 with a UTC zone, getTimeAsDateString gives 01/01/1970 00:00:00, getTimeAsString
         * gives 00:00:00 and getDateAsString gives 01/01/1970.
         */
        public Date getTimeAsDate(){return new Date(time);}

        public String getTimeAsDateString(){return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time));}
        public String getTimeAsString(){return new SimpleDateFormat("HH:mm:ss").format(new Date(time));}
        public String getDateAsString(){return new SimpleDateFormat("dd/MM/yyyy").format(new Date(time));}
    }


    /**
     * Returns the shared helper, building it on the first call that brings a context. Once it
     * exists, later calls return it whatever context they pass, including null. The creation step
     * checks sInstance again inside the synchronized block, so two threads that both saw null
     * create one instance between them.
     */
    public static DBHelper getInstance(Context context) {
        if(sInstanceLock == null){
            sInstanceLock = new Object();
        }
        if(sInstance == null){
            // A null context only returns null before the instance exists; after that the check
            // above is skipped.
            if(context == null)
                return null;
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new DBHelper(context);
                }
            }
        }
        return sInstance;
    }





    /**
     * SQLiteOpenHelper calls this when DATABASE_VERSION is higher than the version stored in the
     * file; with the body empty, the existing tables and rows stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Runs once, when the database file is first created, with the handle being created; passing
     * it on lets createDb work without calling getWritableDatabase again during creation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDb(db);
    }

    /**
     * Runs every CREATE statement; each uses "if not exists", so on an existing database only
     * missing tables are added and data stays. A null db means the caller has no handle, as in
     * dropAllDb, and a writable one is fetched. A failing statement skips the ones after it, and
     * the error is only logged.
     */
    private void createDb(@Nullable SQLiteDatabase db){
        try {
            if(db == null){
                db = getWritableDatabase();
            }
            db.execSQL(SERVICES_TABLE_CREATE);
            db.execSQL(SERVICE_DETAILS_TABLE_CREATE);
            db.execSQL(FAVOURITES_TABLE_CREATE);
            db.execSQL(VEHICLES_TABLE_CREATE);
            db.execSQL(VEHICLE_FAVOURITE_TABLE_CREATE);
            db.execSQL(NOTIFICHE_IMPOSTAZIONI_TABLE_CREATE);
            db.execSQL(PURCHACHES_TABLE_CREATE);
            db.execSQL(INFO_TABLE_CREATE);
            db.execSQL(SERVICES_TUTORIAL_TABLE_CREATE);
            db.execSQL(SERVICE_DETAILS_ZONE_TABLE_CREATE);
        } catch (SQLException exc){
            Log.d(S_TAG, "createDb exc: " + exc);
        }
    }



    /**
     * Deletes the plate from VEHICLES and also from VEHICLE_FAVOURITE, so the preferred plate row
     * is removed with the vehicle. The result reflects only the VEHICLES delete: true when at
     * least one row went away.
     */
    public boolean deleteVehicle(@NonNull String targa){
        try{
            SQLiteDatabase db = getWritableDatabase();

            int b = db.delete(VEHICLES_TABLE,
                    VEHICLES_TABLE_FIELD_LICENSE_PLATE + " = ? ", new String[]{targa});
            db.delete(VEHICLE_FAVOURITE_TABLE,
                    VEHICLE_FAVOURITE_TABLE_FIELD_LICENSE_PLATE + " = ? ", new String[]{targa});

            db.close();
            return b > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "deleteVehicle exc: " + exc);
            return false;
        }
    }
    /**
     * Replaces the stored catalogue with the given one. ok adds up the row ids returned by the
     * SERVICES and SERVICE_DETAILS inserts, where insert returns -1 on failure; zone inserts are
     * not counted. For example, service row id 5 and item row id 7 give 12 and the method returns
     * true. A null services list returns false before the database is touched.
     */
    public boolean insertIntoServices(@NonNull ServicesV2 services) {
        try {
            if (services.getServices() == null) { return false;}
            SQLiteDatabase db = getWritableDatabase();
            // The three catalogue tables are dropped and recreated before inserting, so rows from
            // the previous catalogue are gone. An empty list therefore leaves the tables empty, ok
            // stays 0 and the method returns false.
            db.execSQL(SERVICES_TABLE_DROP);
            db.execSQL(SERVICE_DETAILS_TABLE_DROP);
            db.execSQL(SERVICES_TABLE_CREATE);
            db.execSQL(SERVICE_DETAILS_TABLE_CREATE);
            db.execSQL(SERVICE_DETAILS_ZONE_TABLE_DROP);
            db.execSQL(SERVICE_DETAILS_ZONE_TABLE_CREATE);
            long ok = 0;
            for(int i = 0; i < services.getServices().size(); i++) {
                ContentValues cv = new ContentValues();
                // The row id is taken from the model, so stored ids equal the catalogue ids that
                // getServiceForId and the item lookups search by.
                cv.put(SERVICES_TABLE_FIELD_ID, services.getServices().get(i).getId());
                cv.put(SERVICES_TABLE_FIELD_CODE, services.getServices().get(i).getCode());
                cv.put(SERVICES_TABLE_FIELD_NAME, services.getServices().get(i).getName());
                cv.put(SERVICES_TABLE_FIELD_TYPE, services.getServices().get(i).getType());
                cv.put(SERVICES_TABLE_FIELD_ICON, services.getServices().get(i).getIcon());
                cv.put(SERVICES_TABLE_FIELD_LAT, services.getServices().get(i).getLat());
                cv.put(SERVICES_TABLE_FIELD_LON, services.getServices().get(i).getLon());
                cv.put(SERVICES_TABLE_FIELD_CITY, services.getServices().get(i).getCity());
                cv.put(SERVICES_TABLE_FIELD_SMS, services.getServices().get(i).getSms());
                cv.put(SERVICES_TABLE_FIELD_INFO, services.getServices().get(i).getInfo());
                cv.put(SERVICES_TABLE_FIELD_WEB, services.getServices().get(i).getWeb());
                cv.put(SERVICES_TABLE_FIELD_TELEPHONE, services.getServices().get(i).getTelephone());
                cv.put(SERVICES_TABLE_FIELD_SENDER, services.getServices().get(i).getSender());
                cv.put(SERVICES_TABLE_FIELD_EMAIL, services.getServices().get(i).getEmail());

                // For a table whose key is INTEGER PRIMARY KEY, insert returns the rowid, which
                // here is the service id put above.
                ok += db.insert(SERVICES_TABLE, null, cv);

                // A service with a null item list is stored with no SERVICE_DETAILS rows.
                if(services.getServices().get(i).getItems() != null){
                    for(int j = 0; j < services.getServices().get(i).getItems().size(); j++){
                        ContentValues cv2 = new ContentValues();
                        // The item keeps its catalogue id, which the zone rows below reuse as
                        // service_item_id.
                        cv2.put(SERVICE_DETAILS_TABLE_FIELD_ID, services.getServices().get(i).getItems().get(j).getId());
                        cv2.put(SERVICE_DETAILS_TABLE_FIELD_SERVICE, services.getServices().get(i).getItems().get(j).getService());
                        cv2.put(SERVICE_DETAILS_TABLE_FIELD_CURRENCY, services.getServices().get(i).getItems().get(j).getCurrency());
                        cv2.put(SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION, services.getServices().get(i).getItems().get(j).getDescription());
                        // An item without a duration leaves the duration columns NULL.
                        if (services.getServices().get(i).getItems().get(j).getDuration() != null) {
                            cv2.put(SERVICE_DETAILS_TABLE_FIELD_DURATION_DESCRIPTION, services.getServices().get(i).getItems().get(j).getDuration().getDescription());
                            cv2.put(SERVICE_DETAILS_TABLE_FIELD_DURATION_TYPE, services.getServices().get(i).getItems().get(j).getDuration().getType());
                            cv2.put(SERVICE_DETAILS_TABLE_FIELD_DURATION_INTERVAL, services.getServices().get(i).getItems().get(j).getDuration().getInterval());
                        }
                        long ok2 = db.insert(SERVICE_DETAILS_TABLE, null, cv2);
                        if(ok2 == -1){
                            Log.d(S_TAG, "insertIntoServices an error occurred when insert a SERVICE_DETAILS_TABLE row");
                        }
                        ok += ok2;


                        // A null zone object writes no zone rows, so the read methods skip setZone
                        // for this item.
                        if(services.getServices().get(i).getItems().get(j).getZone() != null) {
                            // One zone row per entry, using the zone's own id as primary key. If
                            // two entries share an id, the second insert fails, returns -1 and is
                            // only logged.
                            if(services.getServices().get(i).getItems().get(j).getZone().getZones() != null && services.getServices().get(i).getItems().get(j).getZone().getZones().size() > 0){
                                for(int k = 0; k < services.getServices().get(i).getItems().get(j).getZone().getZones().size(); k++){
                                    ContentValues cv3 = new ContentValues();
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ID, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getId());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID, services.getServices().get(i).getItems().get(j).getId());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_TYPE, services.getServices().get(i).getItems().get(j).getZone().getTypez());
                                    // Null InfoZone and zone names are stored as empty strings in
                                    // this branch, so they read back as "" rather than null.
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_NAME, services.getServices().get(i).getItems().get(j).getZone().getName() != null ? services.getServices().get(i).getItems().get(j).getZone().getName() : "");
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_NAME, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getName() != null ? services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getName() : "");
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_ORDER, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getOrder());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_VALUE, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getValue());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_PRICE, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getPrice());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SHAPE, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getShape());
                                    cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SMSTEXT, services.getServices().get(i).getItems().get(j).getZone().getZones().get(k).getSmstext());

                                    long ok3 = db.insert(SERVICE_DETAILS_ZONE_TABLE, null, cv3);
                                    if(ok3 == -1){
                                        Log.d(S_TAG, "insertIntoServices an error occurred when insert a SERVICE_DETAILS_ZONE_TABLE row");
                                    }
                                }
                            } else{
                                // An item whose zone object has a null or empty zone list gets one
                                // row with only the item id, type and name. SQLite assigns its id,
                                // and the name is stored as is, so null stays NULL. buildInfoZones
                                // later turns this row into a single Zone with order 0, price 0.0
                                // and null value.
                                ContentValues cv3 = new ContentValues();
                                cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID, services.getServices().get(i).getItems().get(j).getId());
                                cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_TYPE, services.getServices().get(i).getItems().get(j).getZone().getTypez());
                                cv3.put(SERVICE_DETAILS_ZONE_TABLE_FIELD_NAME, services.getServices().get(i).getItems().get(j).getZone().getName());

                                db.insert(SERVICE_DETAILS_ZONE_TABLE, null, cv3);
                            }
                        }
                    }
                }
            }
            // The handle closes after the last insert; the try has no finally, so a thrown
            // SQLException skips this close.
            db.close();
            return ok > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "insertIntoServices exc: " + exc);
            return false;
        }
    }

    /**
     * Reads the whole catalogue back with its items and their zones, so that it can be saved
     * again as it is. It returns null when the SERVICES table is empty. On an SQL error midway,
     * it returns the partly filled object.
     */
    public ServicesV2 getServices(){
        // db is declared outside the try, so the finally block closes it on every exit, including
        // the early null return and the error path.
        SQLiteDatabase db = null;
        ServicesV2 servicesV2 = null;
        try{
            db = getWritableDatabase();
            // Reads all SERVICES rows in the order SQLite returns them, with no ORDER BY.
            Cursor c = db.rawQuery("SELECT * FROM " + SERVICES_TABLE + ";", null);
            // An empty table closes the cursor and returns null, not an empty ServicesV2; the
            // finally block still closes db.
            if (c.getCount() <= 0) {
                if(c != null){try{c.close();}catch (Exception e){}}
                return null;
            }
            c.moveToFirst();
            servicesV2 = new ServicesV2();
            while (!c.isAfterLast()) {
                Service service = buildService(c);
                // One query per service. Items come back sorted by description text, not by
                // insertion order, and the service id is written into the SQL as a number.
                Cursor resultSetServiceItem = db.rawQuery("SELECT * FROM "
                        + SERVICE_DETAILS_TABLE+ " WHERE " + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "=" + service.getId()
                        + " ORDER BY " + SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION + ";", null);
                if(resultSetServiceItem != null && resultSetServiceItem.getCount() > 0){
                    resultSetServiceItem.moveToFirst();
                    List<ServiceItem> items = new ArrayList<>();
                    while(!resultSetServiceItem.isAfterLast()){
                        ServiceItem item = buildServiceItem(resultSetServiceItem);
                        // Zones are queried per item with the id bound as a string; since
                        // service_item_id has integer affinity, SQLite converts "7" to 7 before
                        // comparing, so the match works.
                        Cursor zones = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_ZONE_TABLE + " WHERE "
                                + SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID + "=?;", new String[]{item.getId() + ""});
                        // When an item has no zone rows, setZone is not called and the item keeps
                        // whatever zone ServiceItem starts with.
                        if(zones.getCount() > 0){
                            item.setZone(buildInfoZones(zones));
                        }
                        zones.close();
                        items.add(item);
                        resultSetServiceItem.moveToNext();
                    }
                    service.setItems(items);
                }

                // The item cursor is closed before moving on to the next service; close errors are
                // ignored.
                if(resultSetServiceItem != null){try{resultSetServiceItem.close();}catch (Exception e){}}
                servicesV2.getServices().add(service);

                c.moveToNext();
            }
            if(c != null){try{
                c.close();
            }catch (Exception e){}}
            return servicesV2;
        } catch (SQLException exc){
            Log.d(S_TAG, "getServices exc: " + exc);
            return servicesV2;
        } finally {
            if(db != null){db.close();}
        }
    }


    /**
     * Stores the plate from getTitle and its description. With setFavourite true, it also makes
     * the plate the preferred one. That call happens even when the insert failed, for example on a
     * plate that is already stored, and the return value reports only the insert.
     */
    public boolean insertIntoVehicles(@NonNull ParcheggiFragment.Targhe targa, boolean setFavourite){
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(VEHICLES_TABLE_FIELD_LICENSE_PLATE, targa.getTitle());
            cv.put(VEHICLES_TABLE_FIELD_DESCRIPTION, targa.getDescription());
            long ok = db.insert(VEHICLES_TABLE, null, cv);
            if(setFavourite) insertVehicleFavourite(targa.getTitle(), false);
            db.close();
            return ok > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "insertIntoVehicles exc: " + exc);
            return false;
        }

    }

    /**
     * Keeps VEHICLE_FAVOURITE to one row: it inserts when the table is empty, and otherwise
     * overwrites the plate on the first row found. The ContentValues key uses the VEHICLES
     * constant, which has the same spelling as the VEHICLE_FAVOURITE column.
     */
    public void insertVehicleFavourite(String targa, boolean close){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + VEHICLE_FAVOURITE_TABLE + ";", null);
            if(resultSet.getCount() == 0){
                ContentValues cv = new ContentValues();
                cv.put(VEHICLES_TABLE_FIELD_LICENSE_PLATE, targa);
                db.insert(VEHICLE_FAVOURITE_TABLE, null, cv);
            } else {
                resultSet.moveToFirst();
                ContentValues cv = new ContentValues();
                cv.put(VEHICLES_TABLE_FIELD_LICENSE_PLATE, targa);
                // The first row's _id is read from the cursor, so only that one row changes, even
                // if more rows exist.
                db.update(VEHICLE_FAVOURITE_TABLE, cv, VEHICLE_FAVOURITE_TABLE_FIELD_ID + " = ? ",
                        new String[]{resultSet.getString(resultSet.getColumnIndex(VEHICLE_FAVOURITE_TABLE_FIELD_ID))});
            }
            // Passed on after either branch, as long as no SQLException was thrown before this
            // point.
            TargheContentManager.setPreferredTargaFromDb(targa);
        } catch (SQLException exc){
            Log.d(S_TAG, "insertVehicleFavourite exc: " + exc);
        }
    }

    /**
     * Returns every favourite as an array in cursor order, sized from getCount. An empty table
     * returns null rather than an empty array. Ids are read with getInt, so a NULL zone_id comes
     * back as 0.
     */
    public Favourite[] getAllFavourites(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + FAVOURITES_TABLE + ";", null);
            if(resultSet.getCount() == 0) return null;
            resultSet.moveToFirst();
            Favourite[] result = new Favourite[resultSet.getCount()];
            int i = 0;
            while (!resultSet.isAfterLast()) {
                int serviceId = resultSet.getInt(resultSet.getColumnIndex(FAVOURITES_TABLE_FIELD_SERVICE_ID));
                int zoneId = resultSet.getInt(resultSet.getColumnIndex(FAVOURITES_TABLE_FIELD_ZONE_ID));
                String zone = resultSet.getString(resultSet.getColumnIndex(FAVOURITES_TABLE_FIELD_ZONE_TEXT));
                result[i] = new Favourite(serviceId, zoneId, zone);
                resultSet.moveToNext();
                i++;
            }
            db.close();
            return result;
        } catch (SQLException exc){
            Log.d(S_TAG, "getAllFavourites exc: " + exc);
            return null;
        }
    }


    /**
     * Checks for a favourite by item and zone id. zone_text is only compared when zoneText is
     * non-null, so with a stored row (3, 1, "A"), the call (3, 1, null) gives true and (3, 1, "B")
     * gives false. The ids are written into the SQL as numbers; the text is bound as a parameter.
     */
    public boolean isInFavourite(@NonNull int serviceItemId, int zoneId, String zoneText){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet;
            if(zoneText == null)
                resultSet = db.rawQuery("SELECT * FROM " + FAVOURITES_TABLE + " WHERE "
                        + FAVOURITES_TABLE_FIELD_SERVICE_ID + "=" + serviceItemId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=" + zoneId
                        + ";", null);
            else resultSet = db.rawQuery("SELECT * FROM " + FAVOURITES_TABLE + " WHERE "
                        + FAVOURITES_TABLE_FIELD_SERVICE_ID + "=" + serviceItemId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=" + zoneId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_TEXT + "=?"
                        + ";", new String[]{zoneText});
            boolean b  = resultSet.getCount() > 0;
            db.close();
            return b;
        } catch (SQLException exc){
            Log.d(S_TAG, "isInFavourite exc: " + exc);
            return false;
        }
    }

    /**
     * Appends a row with no duplicate check; true when insert returns a positive row id, false on
     * failure.
     */
    public boolean insertIntoFavourites(@NonNull int serviceId, int zoneId, String zoneText, String user){
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(FAVOURITES_TABLE_FIELD_SERVICE_ID, serviceId);
            cv.put(FAVOURITES_TABLE_FIELD_ZONE_ID, zoneId);
            cv.put(FAVOURITES_TABLE_FIELD_ZONE_TEXT, zoneText);
            cv.put(FAVOURITES_TABLE_FIELD_USER, user);
            long ok = db.insert(FAVOURITES_TABLE, null, cv);
            db.close();
            return ok > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "insertIntoFavourites exc: " + exc);
            return false;
        }
    }
    /**
     * A negative zone_id deletes every favourite of the item whatever its zone, while zero or more
     * deletes only that zone. With rows (3, 0) and (3, 2), zone_id -1 removes both and zone_id 2
     * removes only (3, 2). zone_text is not part of either filter.
     */
    public boolean deleteFavourite(@NonNull int service_item_id, int zone_id){
        try{
            SQLiteDatabase db = getWritableDatabase();
            int ok;
            if(zone_id < 0)
                ok = db.delete(FAVOURITES_TABLE, FAVOURITES_TABLE_FIELD_SERVICE_ID + " = ? ", new String[]{service_item_id + ""});
            else ok = db.delete(FAVOURITES_TABLE, FAVOURITES_TABLE_FIELD_SERVICE_ID + " = ? AND zone_id = ? ", new String[]{service_item_id + "", zone_id + ""});
            db.close();
            return ok > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "deleteFavourite exc: " + exc);
            return false;
        }
    }

    /**
     * Sets or clears a favourite after looking for matching rows, using the same rules as
     * isInFavourite. No match with toSet inserts and returns whether the insert worked. No match
     * without toSet changes nothing and returns true. A match without toSet deletes the matching
     * rows and returns false. A match with toSet changes nothing and returns false.
     */
    public boolean putFavouriteService(@NonNull int itemId, int zoneId, String zoneText, boolean toSet){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor resultSet;
            if(zoneText != null)
                resultSet = db.rawQuery("SELECT * FROM " + FAVOURITES_TABLE + " WHERE "
                        + FAVOURITES_TABLE_FIELD_SERVICE_ID + "=" + itemId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=" + zoneId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_TEXT + "=?"
                        + ";", new String[]{zoneText});
            else resultSet = db.rawQuery("SELECT * FROM " + FAVOURITES_TABLE + " WHERE "
                        + FAVOURITES_TABLE_FIELD_SERVICE_ID + "=" + itemId + " AND "
                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=" + zoneId
                        + ";", null);

            // getCount decides the branch; a zone_text of NULL in the table never equals a
            // non-null zoneText, so such rows count as no match in the text query.
            if(resultSet.getCount() == 0){
                if(toSet){
                    ContentValues cv = new ContentValues();
                    cv.put(FAVOURITES_TABLE_FIELD_SERVICE_ID, itemId);
                    cv.put(FAVOURITES_TABLE_FIELD_ZONE_ID, zoneId);
                    cv.put(FAVOURITES_TABLE_FIELD_ZONE_TEXT, zoneText);
                    long ok = db.insert(FAVOURITES_TABLE, null, cv);
                    db.close();
                    return ok > 0;
                }
                return true;
            } else {
                if(!toSet){
                    // The delete filter mirrors the query: with a null zoneText, rows for the item
                    // and zone are removed whatever their text.
                    if(zoneText == null){
                        db.delete(FAVOURITES_TABLE,
                                FAVOURITES_TABLE_FIELD_SERVICE_ID + "=? AND "
                                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=?",
                                new String[]{itemId+"", zoneId + ""});
                    } else {
                        db.delete(FAVOURITES_TABLE,
                                FAVOURITES_TABLE_FIELD_SERVICE_ID + "=? AND "
                                        + FAVOURITES_TABLE_FIELD_ZONE_ID + "=? AND "
                                        + FAVOURITES_TABLE_FIELD_ZONE_TEXT + "=?",
                                new String[]{itemId+"", zoneId + "", zoneText});
                    }
                    db.close();
                    return false;
                }
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "putFavouriteService exc: " + exc);
        }
        return false;
    }

    /**
     * Returns every stored vehicle as a Targhe of plate and description, in cursor order. On an
     * empty table moveToFirst fails and isAfterLast is already true, so the loop does not run and
     * an empty list comes back; null is returned only on SQLException.
     */
    public List<ParcheggiFragment.Targhe> getAllVehicles(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + VEHICLES_TABLE + ";", null);
            resultSet.moveToFirst();
            List<ParcheggiFragment.Targhe> result = new ArrayList<>();
            while (!resultSet.isAfterLast()) {
                String licensePlate = resultSet.getString(resultSet.getColumnIndex(VEHICLES_TABLE_FIELD_LICENSE_PLATE));
                String description = resultSet.getString(resultSet.getColumnIndex(VEHICLES_TABLE_FIELD_DESCRIPTION));
                String user = resultSet.getString(resultSet.getColumnIndex(VEHICLES_TABLE_FIELD_USER));

                Log.d(S_TAG, "getAllVehicles row " + licensePlate + ", " + description);
                result.add(new ParcheggiFragment.Targhe(licensePlate, description));

                resultSet.moveToNext();
            }
            db.close();
            return result;
        } catch (SQLException exc){
            Log.d(S_TAG, "getAllVehicles exc: " + exc);
            return null;
        }
    }

    /**
     * Returns the purchases stored for a telephone with the given confirmed state, or null when
     * none match. The flag is written into the SQL as 1 or 0 to match how booleans are stored. A
     * null tel becomes the text "null" through String.valueOf, so it only matches rows whose
     * telephone is that text.
     */
    public List<Acquisti> getPurchasedService(String tel, boolean confirmed){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + " WHERE "
                    + PURCHACHES_TABLE_FIELD_TELEPHONE + "=? AND " + PURCHACHES_TABLE_FIELD_CONFIRMED + "="+ (confirmed ? "1" : "0") +  ";",
                    new String[]{String.valueOf(tel)});
            if(resultSet != null && resultSet.getCount() > 0) {
                List<Acquisti> acquisti = new ArrayList<>();
                resultSet.moveToFirst();
                    while(!resultSet.isAfterLast()){
                        acquisti.add(buildAcquisti(resultSet));
                        resultSet.moveToNext();
                    }

                // The size check holds whenever this point is reached, since the branch above
                // requires at least one row.
                if(acquisti != null && acquisti.size() > 0){
                    Collections.sort(acquisti, new Comparator<Acquisti>() {
                        @Override
                        public int compare(Acquisti o1, Acquisti o2) {
                            // Sorts purchases by timestamp ascending, oldest first.
                            return Long.compare(o1.getTime(), o2.getTime());
                        }
                    });
                }

                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "getPurchasedService close cursor exc: " + e);}}
                return acquisti;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getPurchasedService exc: " + exc);
        }
        return null;
    }

    /**
     * Reads every row with the given confirmed state and filters by company name in Java. A row is
     * kept when its name equals aName, contains it, or is contained in it: with aName "Parking
     * Co", stored "Parking Co", "Parking Co North" and "Co" all match. Rows with a NULL name are
     * skipped. No rows at all gives null; rows with no match give an empty list.
     */
    public List<Acquisti> getPurchasedServiceFromName(String aName, boolean confirmed){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + " WHERE "
                    + PURCHACHES_TABLE_FIELD_CONFIRMED + "="+ (confirmed ? "1" : "0") +  ";", null);
            if(resultSet != null && resultSet.getCount() > 0) {
                List<Acquisti> acquisti = new ArrayList<>();
                resultSet.moveToFirst();
                while(!resultSet.isAfterLast()){
                    String aziendaName = resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_AZIENDA_NAME));
                    // aName must be non-null once a named row is met: equals(null) is false, then
                    // contains(null) throws NullPointerException, which the SQLException handler
                    // does not catch.
                    if(aziendaName != null){
                        if(aziendaName.equals(aName) || aziendaName.contains(aName) || aName.contains(aziendaName)){
                            Log.d(S_TAG, "getPurchasedServiceFromName founded for aziendaName " + aName + " row with field azienda " + aziendaName);
                            Acquisti a = buildAcquisti(resultSet);
                            acquisti.add(a);
                        }
                    }

                    resultSet.moveToNext();
                }

                // Matches are sorted by timestamp with the same comparison as getPurchasedService.
                if(acquisti != null && acquisti.size() > 0){
                    Collections.sort(acquisti, new Comparator<Acquisti>() {
                        @Override
                        public int compare(Acquisti o1, Acquisti o2) {
                            return Long.compare(o1.getTime(), o2.getTime());
                        }
                    });
                }

                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "getPurchasedServiceFromName close cursor exc: " + e);}}
                return acquisti;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getPurchasedServiceFromName exc: " + exc);
        }
        return null;
    }

    /**
     * Marks as confirmed the oldest unconfirmed purchase for this telephone. Rows are sorted by
     * timestamp ascending, and only the first one is updated. With no match nothing is updated and
     * the method returns false.
     */
    public boolean confirmPurchasedService(String tel){
        try{
            SQLiteDatabase db = getWritableDatabase();
            long ok = -1;
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + " WHERE "
                    + PURCHACHES_TABLE_FIELD_TELEPHONE + "=? AND " + PURCHACHES_TABLE_FIELD_CONFIRMED + "=FALSE;",
                    new String[]{String.valueOf(tel)});
            // With no unconfirmed rows for the number, the method skips to the final return false
            // without closing the handle or cursor.
            if(resultSet != null && resultSet.getCount() > 0){
                List<Acquisti> acquisti = new ArrayList<>();
                    resultSet.moveToFirst();
                    while(!resultSet.isAfterLast()){
                        acquisti.add(buildAcquisti(resultSet));
                        resultSet.moveToNext();
                    }

                if(acquisti != null && acquisti.size() > 0){
                    Collections.sort(acquisti, new Comparator<Acquisti>() {
                        @Override
                        public int compare(Acquisti o1, Acquisti o2) {
                            return Long.compare(o1.getTime(), o2.getTime());
                        }
                    });

                    // ContentValues stores true as the integer 1, so getPurchasedService(tel,
                    // true) and getConfirmedPurchasedServices find the row afterwards.
                    ContentValues cv = new ContentValues();
                    cv.put(PURCHACHES_TABLE_FIELD_CONFIRMED, true);
                    // Only the first row after the sort is updated; with timestamps 100 and 50,
                    // the row stamped 50 is confirmed.
                    ok = db.update(PURCHACHES_TABLE, cv, PURCHACHES_TABLE_FIELD_ID + " = ? ",
                            new String[]{acquisti.get(0).getId()+""});
                }

                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "confirmPurchasedService close cursor exc: " + e);}}
                return ok > 0;
            }

        } catch (SQLException exc){Log.d(S_TAG, "confirmPurchasedService exc: " + exc);}
        return false;
    }

    /**
     * Confirms one purchase by its row id; an unknown id updates nothing and returns false.
     */
    public boolean confirmPurchasedService(long id){
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cvq = new ContentValues();
            cvq.put(PURCHACHES_TABLE_FIELD_CONFIRMED, true);
            long a = db.update(PURCHACHES_TABLE, cvq, PURCHACHES_TABLE_FIELD_ID + " = ? ", new String[]{id +""});
            db.close();
            return a > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "confirmPurchasedService exc: " + exc);
            return false;
        }

    }

    /**
     * Inserts one purchase and returns the new row id, or -1 when insert fails or an SQLException
     * is caught. The user argument goes into the telephone column, which the by-number lookups and
     * confirmPurchasedService(String) filter on. The returned id is what
     * confirmPurchasedService(long), removePurchasedService and getPurchasedService(Long) take.
     */
    public long putPurchasedService(@NonNull int itemId, int zoneId, String zoneText, long timestamp,String targa, String targaDesc, boolean confirmed, String user, String azienda){
        try{
            SQLiteDatabase db = getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put(PURCHACHES_TABLE_FIELD_SERVICE_ITEM_ID, itemId);
            cv.put(PURCHACHES_TABLE_FIELD_ZONE_ID, zoneId);
            cv.put(PURCHACHES_TABLE_FIELD_ZONE_TEXT, zoneText);
            cv.put(PURCHACHES_TABLE_FIELD_TIMESTAMP, timestamp);
            cv.put(PURCHACHES_TABLE_FIELD_TARGA, targa);
            cv.put(PURCHACHES_TABLE_FIELD_TARGA_DESC, targaDesc);
            cv.put(PURCHACHES_TABLE_FIELD_CONFIRMED, confirmed);
            cv.put(PURCHACHES_TABLE_FIELD_TELEPHONE, user);
            cv.put(PURCHACHES_TABLE_FIELD_AZIENDA_NAME, azienda);

            long id = db.insert(PURCHACHES_TABLE, null, cv);

            db.close();
            return id;
        } catch (SQLException exc){
            Log.d(S_TAG, "putPurchasedService exc: " + exc);
        }
        return -1;
    }

    /**
     * Deletes one purchase by row id; true when a row was removed.
     */
    public boolean removePurchasedService(@NonNull long id){
        try{
            SQLiteDatabase db = getWritableDatabase();
            long a = db.delete(PURCHACHES_TABLE,
                    PURCHACHES_TABLE_FIELD_ID + "=?", new String[]{id+""});
            db.close();
            return a > 0;
        } catch (SQLException exc){
            Log.d(S_TAG, "removePurchasedService exc: " + exc);
            return false;
        }
    }

    // Removes unconfirmed purchases older than five days
    public boolean cleanPurchasedServices(){
        try{
            SQLiteDatabase db = getWritableDatabase();
            long a = -1;
            // Only unconfirmed rows are read, so confirmed purchases are kept whatever their age.
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + " WHERE "
                    + PURCHACHES_TABLE_FIELD_CONFIRMED + "=0;", null);
            if(resultSet != null && resultSet.getCount() > 0){
                resultSet.moveToFirst();
                // The cutoff is computed once before the loop: now moved back five calendar days
                // in the default time zone. At noon on the 10th, the cutoff is noon on the 5th.
                Calendar todayCal = Calendar.getInstance();
                todayCal.add(Calendar.DAY_OF_YEAR, -5);
                while(!resultSet.isAfterLast()){
                    Acquisti acquisti = buildAcquisti(resultSet);
                    Calendar calAcquisto = Calendar.getInstance();
                    calAcquisto.setTime(new Date(acquisti.getTime()));
                    // after is strict, so a purchase made exactly at the cutoff is kept. With the
                    // cutoff at noon on the 5th, a purchase at 11:59 that day is deleted and one
                    // at 12:01 stays.
                    if(todayCal.after(calAcquisto)){
                        a += db.delete(PURCHACHES_TABLE,
                                PURCHACHES_TABLE_FIELD_ID + "=?", new String[]{acquisti.getId()+""});
                    }
                    resultSet.moveToNext();
                }
                return a > 0;
            }
        } catch (SQLException exc){Log.d(S_TAG, "cleanPurchasedServices exc: " + exc);}
        return false;
    }

    /**
     * Returns every purchase, confirmed or not, in cursor order without sorting; null when the
     * table is empty.
     */
    public List<Acquisti> getAllPurchasedServices(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + ";", null);
            if(resultSet != null && resultSet.getCount() > 0){
            resultSet.moveToFirst();
            List<Acquisti> result = new ArrayList<>();
            while (!resultSet.isAfterLast()) {
                Acquisti a = buildAcquisti(resultSet);
                result.add(a);
                resultSet.moveToNext();
            }
            db.close();
            Log.d(S_TAG, "getAllPurchasedService return acquisti "+result.size());
            return result;
            }
        } catch (SQLException exc){Log.d(S_TAG, "getAllPurchasedService exc: " + exc);}
        return null;
    }

    /**
     * Returns only confirmed purchases, unsorted; null when there are none.
     */
    public List<Acquisti> getConfirmedPurchasedServices(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE + " WHERE "
                    + PURCHACHES_TABLE_FIELD_CONFIRMED + "=1;", null);
            if(resultSet != null && resultSet.getCount() > 0){
            resultSet.moveToFirst();
            List<Acquisti> result = new ArrayList<>();
            while (!resultSet.isAfterLast()) {
                Acquisti a = buildAcquisti(resultSet);
                result.add(a);
                resultSet.moveToNext();
            }
            Log.d(S_TAG, "getConfirmedPurchasedServices return acquisti "+result.size());
            return result;
            }
        } catch (SQLException exc){Log.d(S_TAG, "getConfirmedPurchasedServices exc: " + exc);}
        return null;
    }

    /**
     * Builds three purchases in memory without reading the database, stamped 90, 190 and 290
     * seconds before now. All three share id 1, so none of them can be found again by id.
     */
    public List<Acquisti> getPurchasedServicesFake(){
        try{
            List<Acquisti> result = new ArrayList<>();
            result.add(new Acquisti(1, 2, 3, "zone1", System.currentTimeMillis() - 90000, "targa", null, false, "3000000000", "ATM"));
            result.add(new Acquisti(1, 69, 3, "zone2", System.currentTimeMillis() - 190000, "targa",null, false, "3000000000", "ATM"));
            result.add(new Acquisti(1, 108, 3, "zone3", System.currentTimeMillis() - 290000, "targa",null, false, "3000000000", "ATM"));

            return result;
        } catch (SQLException exc){Log.d(S_TAG, "getConfirmedPurchasedServices exc: " + exc);}
        return null;
    }

    /**
     * Returns one purchase by row id, or null when none matches. The id is written into the SQL,
     * so a null id gives the condition _id=null, which matches no row in SQLite, and the method
     * returns null.
     */
    public Acquisti getPurchasedService(Long id){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE
                    + " WHERE " + PURCHACHES_TABLE_FIELD_ID + "=" + id + ";", null);
            if(resultSet != null && resultSet.getCount() > 0) {

                resultSet.moveToFirst();

                    Acquisti result = buildAcquisti(resultSet);
                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "getPurchasedService close cursor exc: " + e);}}
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getPurchasedService exc: " + exc);
        }
        return null;
    }

    /**
     * Returns the purchase only when both the id and the confirmed state match; otherwise null.
     */
    public Acquisti getPurchasedService(Long id, boolean confirmed){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE
                    + " WHERE " + PURCHACHES_TABLE_FIELD_ID + "=" + id + " AND "
                    + PURCHACHES_TABLE_FIELD_CONFIRMED + "=" + (confirmed ? "TRUE" : "FALSE") +";", null);
            if(resultSet != null && resultSet.getCount() > 0) {

                resultSet.moveToFirst();

                Acquisti result = buildAcquisti(resultSet);
                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "getPurchasedService close cursor exc: " + e);}}
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getPurchasedService exc: " + exc);
        }
        return null;
    }

    /**
     * Returns one purchase for the number and confirmed state. There is no ORDER BY and no sort,
     * so it is the first row SQLite returns, unlike getPurchasedService(tel, confirmed), which
     * sorts its list by timestamp.
     */
    public Acquisti getPurchasedServiceByNumber(String telephone, boolean confirmed){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + PURCHACHES_TABLE
                    + " WHERE " + PURCHACHES_TABLE_FIELD_TELEPHONE + "=? AND "
                    + PURCHACHES_TABLE_FIELD_CONFIRMED + "=" + (confirmed ? "1" : "0") +";",
                    new String[]{String.valueOf(telephone)});
            if(resultSet != null && resultSet.getCount() > 0) {

                resultSet.moveToFirst();

                Acquisti result = buildAcquisti(resultSet);
                db.close();
                if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.d(S_TAG, "getPurchasedServiceByNumber close cursor exc: " + e);}}
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getPurchasedServiceByNumber exc: " + exc);
        }
        return null;
    }


    /**
     * Returns the services of one city, or null when there are none or an SQLException is caught,
     * which is not logged. With distinct true, GROUP BY city runs over rows already limited to
     * that city, so at most one service comes back: three services in one city give three results
     * without it and one with it. Which of the three SQLite picks is not fixed by the query.
     */
    public List<Service> getAllServicesForCity(String city, boolean distinct){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM "
                        + SERVICES_TABLE+ " WHERE " + SERVICES_TABLE_FIELD_CITY + "=?" + (distinct ? " GROUP BY " + SERVICES_TABLE_FIELD_CITY + ";" : ";"),
                        new String[]{String.valueOf(city)});
            if(resultSet.getCount() > 0){
                List<Service> result = new ArrayList<>();
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    Service srv = buildService(resultSet);
                    result.add(srv);
                    resultSet.moveToNext();
                }

                Log.d(S_TAG, "getAllServicesForCity return " + ("services list size " + result.size()));
                db.close();
                return result;
            }
        } catch (SQLException exc){
        }
        return null;
    }

    /**
     * Returns one city string per SERVICES row, duplicates and null cities included: services in
     * X, X and Y give [X, X, Y]. An empty table returns null.
     */
    public List<String> getAllCityServices(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + SERVICES_TABLE + ";", null);
            if(resultSet.getCount() > 0){
                List<String> result = new ArrayList<>();
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    String city = resultSet.getString(resultSet.getColumnIndex(SERVICES_TABLE_FIELD_CITY));
                    result.add(city);
                    resultSet.moveToNext();
                }

                Log.d(S_TAG, "getAllCityServices return " + ("cities list size " + result.size()));
                db.close();
                return result;
            } else {Log.d(S_TAG, "getAllCityServices return " + "null");}
        } catch (SQLException exc){
        }
        return null;
    }

    /**
     * Returns one representative service per city through GROUP BY, skipping rows whose city is
     * null or empty. Cities X, X and "" give one service for X. The service picked for a city is
     * chosen by SQLite, and the items of the service are not loaded.
     */
    public List<Service> getAllDistinctCityServices(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + SERVICES_TABLE + " GROUP BY " + SERVICES_TABLE_FIELD_CITY + ";", null);
            if(resultSet.getCount() > 0){
                List<Service> result = new ArrayList<>();
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    if(resultSet.getString(resultSet.getColumnIndex(SERVICES_TABLE_FIELD_CITY)) != null
                            && resultSet.getString(resultSet.getColumnIndex(SERVICES_TABLE_FIELD_CITY)) != ""
                            && !resultSet.getString(resultSet.getColumnIndex(SERVICES_TABLE_FIELD_CITY)).equals("")
                            && resultSet.getString(resultSet.getColumnIndex(SERVICES_TABLE_FIELD_CITY)).length() > 0){
                        Service srv = buildService(resultSet);
                        result.add(srv);
                    }

                    resultSet.moveToNext();
                }

                db.close();
                return result;
            } else {Log.d(S_TAG, "getAllDistinctCityServices return " + "null");}
            db.close();
        } catch (SQLException exc){
        }
        return null;
    }

    /**
     * Returns the service with the given catalogue id, without its items, or null. The cursor is
     * declared outside the try so the finally block can close it on every path.
     */
    public Service getServiceForId(int id){
        SQLiteDatabase db = null;
        Cursor resultSet = null;
        try{
            db = getWritableDatabase();
            resultSet = db.rawQuery("SELECT * FROM " + SERVICES_TABLE + " WHERE "
                    + SERVICES_TABLE_FIELD_ID + "=" + id + ";", null);
            if(resultSet != null && resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                Service result = buildService(resultSet);
                try{
                    if(resultSet != null) {resultSet.close();}
                    db.close();
                } catch (Exception e){ Log.d(S_TAG, "getServiceForId close cursor exc: " + e); }
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getServiceForId exc: " + exc);
        } finally {
            if(resultSet != null){try{resultSet.close();} catch (Exception e){Log.d(S_TAG, "getServiceForId close cursor exc: " + e);}}
        }
        return null;
    }

    /**
     * Returns the item with the given id, with its InfoZone when zone rows exist for it, or null
     * when the id is unknown.
     */
    public ServiceItem getServiceItemForId(int id){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_TABLE + " WHERE "
                    + SERVICE_DETAILS_TABLE_FIELD_ID + "=" + id + ";", null);
            if(resultSet != null && resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                Cursor zone_resultSet = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_ZONE_TABLE + " WHERE "
                        + SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID + "=" + id + ";", null);
                ServiceItem result = buildServiceItem(resultSet);

                if(zone_resultSet != null && zone_resultSet.getCount() > 0){
                    InfoZone infoZone = buildInfoZones(zone_resultSet);
                    result.setZone(infoZone);
                }
                try{
                    if(resultSet != null) {resultSet.close();}
                    if(zone_resultSet != null){zone_resultSet.close();}
                } catch (Exception e){ Log.d(S_TAG, "getServiceItemForId close cursor exc: " + e); }
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getServiceItemForId exc: " + exc);
        }
        return null;
    }

    /**
     * Looks up the item by id alone, as the one-argument overload does, and also attaches its
     * zones. The query text is logged before it runs.
     */
    public ServiceItem getServiceItemForId(Long key, int id, String city, String type, String name){
        try{
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT * FROM " + SERVICE_DETAILS_TABLE + " WHERE "
                    + SERVICE_DETAILS_TABLE_FIELD_ID + "=" + id + ";";
            Log.d(S_TAG, "getServiceItemForId query " +query );
            Cursor r = db.rawQuery(query, null);
            if(r != null && r.getCount() > 0) {
                r.moveToFirst();
                Cursor zone_resultSet = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_ZONE_TABLE + " WHERE "
                        + SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID + "=" + id + ";", null);
                ServiceItem result = buildServiceItem(r);

                if(zone_resultSet != null && zone_resultSet.getCount() > 0){
                    InfoZone infoZone = buildInfoZones(zone_resultSet);
                    result.setZone(infoZone);
                }
                db.close();
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getServiceItemForId exc: " + exc);
        }
        return null;
    }

    /**
     * Returns the service whose name equals the literal in the query, with all its items and their
     * zones. No match gives null; a match with no items gives the service without setItems. Items
     * come in the order SQLite returns them, not sorted by description.
     */
    public Service getServiceDuferco(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM " + SERVICES_TABLE + " WHERE "
                    + SERVICES_TABLE_FIELD_NAME + "='Duferco';", null);
            if(resultSet == null || resultSet.getCount() <= 0) { db.close(); return null; }
            resultSet.moveToFirst();
            Service result = buildService(resultSet);
            // The id is written in quotes; because the service column has integer affinity, SQLite
            // converts '5' to 5 and the match still works.
            Cursor c2 = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_TABLE + " WHERE "
                    + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "='" + result.getId() +"';", null);
            if(c2 == null || c2.getCount() <= 0){
                db.close();
                return result;
            }
            c2.moveToFirst();
            List<ServiceItem> items = new ArrayList<>();
            while (!c2.isAfterLast()) {
                ServiceItem item = buildServiceItem(c2);
                Cursor zone_resultSet = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_ZONE_TABLE + " WHERE "
                        + SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID + "=" + item.getId() + ";", null);
                if(zone_resultSet != null && zone_resultSet.getCount() > 0) {
                    InfoZone infoZone = buildInfoZones(zone_resultSet);
                    item.setZone(infoZone);
                }
                items.add(item);
                c2.moveToNext();
            }
            result.setItems(items);

            db.close();
            return result;
        } catch (SQLException exc){
            Log.d(S_TAG, "getServiceDuferco exc: " + exc);
            return null;
        }
    }


    /**
     * Counts services of one type in one city; 0 when none match and -1 only when an SQLException
     * is caught. A null argument becomes the text "null" through String.valueOf.
     */
    public int getServiceCountForTypeAndCity(String type, String city){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM "
                    + SERVICES_TABLE+ " WHERE " + SERVICES_TABLE_FIELD_TYPE + "=? AND " +
                    SERVICES_TABLE_FIELD_CITY + "=?;", new String[]{String.valueOf(type), String.valueOf(city)});
            if(resultSet != null) {
                int result = resultSet.getCount();
                try{
                    if(resultSet != null) {resultSet.close();}
                    db.close();
                } catch (Exception e){ Log.d(S_TAG, "getServiceCountForTypeAndCity close cursor exc: " + e); }
                return result;
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "getServiceCountForTypeAndCity exc: " + exc);
        }
        return -1;
    }

    /**
     * Returns the first service matching type, city and name, with items sorted by description and
     * each item's zones, or null. The arguments are bound in query order type, city, name, which
     * differs from the parameter order type, name, city.
     */
    public Service getServiceForTypeNameAndCity(String type, String name, String city){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM "
                    + SERVICES_TABLE + " WHERE " + SERVICES_TABLE_FIELD_TYPE + "=? AND "
                    + SERVICES_TABLE_FIELD_CITY + "=? AND "
                    + SERVICES_TABLE_FIELD_NAME + "=?;",
                    new String[]{String.valueOf(type), String.valueOf(city), String.valueOf(name)});
            Service result;
            if(resultSet != null && resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = buildService(resultSet);
                Cursor resultSetServiceItem = db.rawQuery("SELECT * FROM "
                        + SERVICE_DETAILS_TABLE+ " WHERE " + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "=" + result.getId()
                        + " ORDER BY " + SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION + ";", null);

                if(resultSetServiceItem != null && resultSetServiceItem.getCount() > 0){
                    Log.d(S_TAG, "getServiceForTypeNameAndCity for service: " + result.getId() + " resultSetServiceItem: " + resultSetServiceItem.getCount());
                    resultSetServiceItem.moveToFirst();
                    List<ServiceItem> items = new ArrayList<>();
                    while(!resultSetServiceItem.isAfterLast()){
                        ServiceItem item = buildServiceItem(resultSetServiceItem);
                        Cursor zone_resultSet = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_ZONE_TABLE + " WHERE "
                                + SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID + "=" + item.getId() + ";", null);
                        if(zone_resultSet != null && zone_resultSet.getCount() > 0){
                            InfoZone infoZone = buildInfoZones(zone_resultSet);
                            item.setZone(infoZone);
                        }
                        if(zone_resultSet != null){try{zone_resultSet.close();}catch (Exception e){Log.e(S_TAG, "getServiceForTypeNameAndCity close zone_resultSet exc ", e);}}
                        items.add(item);
                        resultSetServiceItem.moveToNext();
                    }
                    result.setItems(items);
                }

                if(resultSetServiceItem != null){try{resultSetServiceItem.close();}catch (Exception e){Log.e(S_TAG, "getServiceForTypeNameAndCity close resultSetServiceItem exc ", e);}}
            } else {
                result = null;
            }
            db.close();
            if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.e(S_TAG, "getServiceForTypeNameAndCity close resultSet exc ", e);}}
            return result;
        }catch (SQLException exc){
            Log.e(S_TAG, "getServiceForTypeNameAndCity exc ", exc);
        }
        return null;
    }

    /**
     * Returns one service per city through GROUP BY, limited to a type when type is non-null and
     * over all services when it is null. Each service gets its items sorted by description, but no
     * zones are loaded. No rows gives null.
     */
    public List<Service> getServicesForType(String type){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet;
            if(type != null){
                resultSet = db.rawQuery("SELECT * FROM "
                        + SERVICES_TABLE+ " WHERE " + SERVICES_TABLE_FIELD_TYPE + "=? GROUP BY " + SERVICES_TABLE_FIELD_CITY + ";",
                        new String[]{type});
            } else {
                resultSet = db.rawQuery("SELECT * FROM "
                        + SERVICES_TABLE+ " GROUP BY " + SERVICES_TABLE_FIELD_CITY + ";", null);
            }
            List<Service> result;
            if(resultSet != null && resultSet.getCount() > 0) {
                result = new ArrayList<>();
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    Service service = buildService(resultSet);
                    Cursor resultSetServiceItem = db.rawQuery("SELECT * FROM "
                            + SERVICE_DETAILS_TABLE+ " WHERE " + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "=" + service.getId()
                            + " ORDER BY " + SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION + ";", null);
                    if(resultSetServiceItem != null && resultSetServiceItem.getCount() > 0){
                        resultSetServiceItem.moveToFirst();
                        List<ServiceItem> items = new ArrayList<>();
                        while(!resultSetServiceItem.isAfterLast()){
                            items.add(buildServiceItem(resultSetServiceItem));
                            resultSetServiceItem.moveToNext();
                        }
                        service.setItems(items);
                    }

                    if(resultSetServiceItem != null){try{resultSetServiceItem.close();}catch (Exception e){Log.e(S_TAG, "getServiceForTypeNameAndCity close resultSetServiceItem exc ", e);}}
                    result.add(service);
                    resultSet.moveToNext();
                }

                Log.d(S_TAG, "getServicesForType services.size(): " + result.size());
            } else {
                result = null;
            }
            db.close();
            if(resultSet != null){try{resultSet.close();}catch (Exception e){Log.e(S_TAG, "getServiceForTypeNameAndCity close resultSet exc ", e);}}
            return result;
        } catch (SQLException exc){
            Log.d(S_TAG, "getServicesForType exc: " + exc);
        }
        return null;
    }


    /**
     * Returns every service of one type in one city with its items, unsorted and without zones;
     * null when nothing matches.
     */
    public List<Service> getAllServicesForTypeAndCity(String type, String city){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM "
                        + SERVICES_TABLE+ " WHERE " + SERVICES_TABLE_FIELD_TYPE + "=? AND " +
                        SERVICES_TABLE_FIELD_CITY + "=?;", new String[]{String.valueOf(type), String.valueOf(city)});

            if(resultSet != null && resultSet.getCount() > 0) {
                List<Service> result = new ArrayList<>();
                resultSet.moveToFirst();
                while (!resultSet.isAfterLast()) {
                    Service service = buildService(resultSet);
                    Cursor c2 = db.rawQuery("SELECT * FROM " + SERVICE_DETAILS_TABLE + " WHERE "
                            + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "='" + service.getId() +"';", null);
                    if(c2 != null && c2.getCount() > 0){
                        c2.moveToFirst();
                        List<ServiceItem> items = new ArrayList<>();
                        while (!c2.isAfterLast()) {
                            items.add(buildServiceItem(c2));
                            c2.moveToNext();
                        }
                        service.setItems(items);
                    }

                    result.add(service);
                    resultSet.moveToNext();
                }

                Log.d(S_TAG, "getAllServiceForTypeAndCity services.size(): " + result.size());
                db.close();
                return result;
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "getAllServiceForTypeAndCity exc: " + exc);
        }
        return null;
    }


    /**
     * Upserts the tutorial flag by service id. A first call inserts and returns the new row id;
     * later calls update and return the number of changed rows, for example 1. -1 means an
     * SQLException was caught.
     */
    public Long setIsTutorialShown(Long serviceId, boolean toSet){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor resultSet = db.rawQuery("SELECT * FROM "
                    + SERVICES_TUTORIAL_TABLE+ " WHERE " + SERVICES_TUTORIAL_TABLE_FIELD_SERVICE_ID + "='" + serviceId +"';", null);
            if(resultSet.getCount() == 0){
                ContentValues cv = new ContentValues();
                cv.put(SERVICES_TUTORIAL_TABLE_FIELD_SERVICE_ID, serviceId);
                cv.put(SERVICES_TUTORIAL_TABLE_FIELD_SHOWN, toSet);
                long ok = db.insert(SERVICES_TUTORIAL_TABLE, null, cv);
                db.close();
                return ok;
            } else {
                ContentValues cv = new ContentValues();
                cv.put(SERVICES_TUTORIAL_TABLE_FIELD_SHOWN, toSet);
                long ok = db.update(SERVICES_TUTORIAL_TABLE, cv, SERVICES_TUTORIAL_TABLE_FIELD_SERVICE_ID + " = ? ",
                        new String[]{serviceId+""});
                db.close();
                return ok;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "setIsTutorialShown exc: " + exc);
        }
        return -1L;
    }

    /**
     * Reads the flag of the first row for the service; false when no row exists, so an unknown
     * service counts as not shown.
     */
    public boolean isTutorialShown(Long serviceId){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + SERVICES_TUTORIAL_TABLE+ " WHERE " + SERVICES_TUTORIAL_TABLE_FIELD_SERVICE_ID + "='" + serviceId +"';", null);

            if(r.getCount() != 0){
                r.moveToFirst();
                boolean result = (r.getInt(r.getColumnIndex(SERVICES_TUTORIAL_TABLE_FIELD_SHOWN))) > 0;
                db.close();
                return result;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "isTutorialShown exc: " + exc);
        }
        return false;
    }

    /**
     * True when more than one item of the service has this description. Two items described "1
     * hour" for different zones give true; a single one gives false.
     */
    public boolean serviceItemHaveMoreZones(int serviceId, String description){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + SERVICE_DETAILS_TABLE+ " WHERE " + SERVICE_DETAILS_TABLE_FIELD_SERVICE + "='" + serviceId + "' AND "
                    + SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION + "=?;", new String[]{String.valueOf(description)});
            if(r != null){
                boolean result = r.getCount() > 1;
                db.close();
                return result;
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "serviceItemHaveMoreZones exc: " + exc);
        }
        return false;
    }


    /**
     * Returns the four flags in the fixed order news, scadenza, areac, localizzami. With no
     * settings row yet, all four are false; null means an SQLException was caught.
     */
    public boolean[] getNotificheImpostazioni(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + NOTIFICHE_IMPOSTAZIONI_TABLE+ ";", null);
            if(r.getCount() == 0){
                return new boolean[]{false, false, false, false};
            } else {
                r.moveToFirst();
                boolean news = (r.getInt(r.getColumnIndex(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_NEWS))) > 0;
                boolean scadenza = (r.getInt(r.getColumnIndex(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_SCADENZA))) > 0;
                boolean areac = (r.getInt(r.getColumnIndex(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_AREAC))) > 0;
                boolean localizzami = (r.getInt(r.getColumnIndex(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_LOCALIZZAMI))) > 0;
                return new boolean[]{news, scadenza, areac, localizzami};
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getNotificheImpostazioni exc: " + exc);
        }
        return null;
    }


    /**
     * field must be one of the public column constants: an unknown name makes getColumnIndex
     * return -1, and getInt(-1) throws. No settings row yet gives false.
     */
    public boolean getNotificheImpostazioni(String field){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + NOTIFICHE_IMPOSTAZIONI_TABLE+ ";", null);
            if(r.getCount() == 0){
                return false;
            } else {
                r.moveToFirst();
                boolean b = (r.getInt(r.getColumnIndex(field))) > 0;
                return b;
            }
        } catch (SQLException exc){
            Log.d(S_TAG, "getNotificheImpostazioni with field exc: " + exc);
        }
        return false;
    }

    /**
     * Updates the named flag on the existing row, or creates the row with that flag set and the
     * other three false. Only the update branch can return true, when a row changed; the insert
     * branch reaches the final return false.
     */
    public boolean setNotificheImpostazioni(String field, boolean value){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + NOTIFICHE_IMPOSTAZIONI_TABLE+ ";", null);
            if(r.getCount() != 0){
                r.moveToFirst();
                ContentValues cv = new ContentValues();
                cv.put(field, value);
                long ok = db.update(NOTIFICHE_IMPOSTAZIONI_TABLE, cv, NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_ID + " = ? ",
                        new String[]{r.getInt(r.getColumnIndex(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_ID))+""});
                db.close();
                return ok > 0;
            } else {
                ContentValues cv = new ContentValues();
                cv.put(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_NEWS, field.equals(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_NEWS) ? value : false);
                cv.put(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_SCADENZA, field.equals(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_SCADENZA) ? value : false);
                cv.put(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_AREAC, field.equals(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_AREAC) ? value : false);
                cv.put(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_LOCALIZZAMI, field.equals(NOTIFICHE_IMPOSTAZIONI_TABLE_FIELD_LOCALIZZAMI) ? value : false);
                db.insert(NOTIFICHE_IMPOSTAZIONI_TABLE, null, cv);
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "setNotificheImpostazioni exc: " + exc);
        }
        return false;
    }

    /**
     * Returns the first INFO row mapped by buildInfo, or null when the table is empty.
     */
    public InfoServices getInfo(){
        try{
            SQLiteDatabase db = getReadableDatabase();
            Cursor r = db.rawQuery("SELECT * FROM "
                    + INFO_TABLE+ ";", null);
            if(r == null || r.getCount() == 0){
                db.close();
                return null;
            } else {
                r.moveToFirst();
                InfoServices result = buildInfo(r);
                db.close();
                return result;
            }
        } catch (SQLException exc){Log.d(S_TAG, "getInfo exc: " + exc);}
        return null;
    }

    /**
     * Updates the first INFO row, or inserts one when the table is empty. r.getPrivacy() must be
     * non-null, because its text and url are read for either branch. Only the update branch can
     * return true; the insert branch ends at return false.
     */
    public boolean putInfo(InfoServices r){
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM "
                    + INFO_TABLE+ ";", null);
            if(c.getCount() > 0){
                c.moveToFirst();
                ContentValues cv = new ContentValues();
                cv.put(INFO_TABLE_FIELD_FAQ, r.getFaq());
                cv.put(INFO_TABLE_FIELD_PRIVACY_TEXT, r.getPrivacy().getText());
                cv.put(INFO_TABLE_FIELD_PRIVACY_URL, r.getPrivacy().getUrl());
                cv.put(INFO_TABLE_FIELD_ASSETS_URL, r.getAssets());
                cv.put(INFO_TABLE_FIELD_TEC, r.getTec());
                cv.put(INFO_TABLE_FIELD_COST_MSG, r.getCostmsg());

                long ok = db.update(INFO_TABLE, cv, INFO_TABLE_FIELD_ID + " = ? ",
                        new String[]{c.getInt(c.getColumnIndex(INFO_TABLE_FIELD_ID))+""});
                if(c != null){try{c.close();}catch (Exception e){}}
                db.close();
                return ok > 0;
            } else {
                ContentValues cv = new ContentValues();
                cv.put(INFO_TABLE_FIELD_FAQ, r.getFaq());
                cv.put(INFO_TABLE_FIELD_PRIVACY_TEXT, r.getPrivacy().getText());
                cv.put(INFO_TABLE_FIELD_PRIVACY_URL, r.getPrivacy().getUrl());
                cv.put(INFO_TABLE_FIELD_ASSETS_URL, r.getAssets());
                cv.put(INFO_TABLE_FIELD_TEC, r.getTec());
                cv.put(INFO_TABLE_FIELD_COST_MSG, r.getCostmsg());
                db.insert(INFO_TABLE, null, cv);
                if(c != null){try{c.close();}catch (Exception e){}}
            }
            db.close();
        } catch (SQLException exc){
            Log.d(S_TAG, "putInfo exc: " + exc);
        }
        return false;
    }

    /**
     * Maps the cursor's current SERVICES row to a Service without items. The cursor must be placed
     * on a row that has every SERVICES column. getDouble reads a NULL lat or lon as 0.0. Any
     * exception is logged and gives null.
     */
    private Service buildService(Cursor c){
        try {
            Service service = new Service();
            service.setCity(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_CITY)));
            service.setType(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_TYPE)));
            service.setEmail(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_EMAIL)));
            service.setCode(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_CODE)));
            service.setIcon(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_ICON)));
            service.setId(c.getLong(c.getColumnIndex(SERVICES_TABLE_FIELD_ID)));
            service.setLat(c.getDouble(c.getColumnIndex(SERVICES_TABLE_FIELD_LAT)));
            service.setLon(c.getDouble(c.getColumnIndex(SERVICES_TABLE_FIELD_LON)));
            service.setInfo(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_INFO)));
            service.setTelephone(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_TELEPHONE)));
            service.setWeb(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_WEB)));
            service.setSms(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_SMS)));
            service.setName(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_NAME)));
            service.setSender(c.getString(c.getColumnIndex(SERVICES_TABLE_FIELD_SENDER)));
            return service;
        } catch (Exception exc){
            Log.d(S_TAG, "buildService exc: " + exc);
            return null;
        }

    }

    /**
     * Maps the current SERVICE_DETAILS row. A Duration is created even when its columns are NULL,
     * so an item stored without a duration reads back with a non-null Duration whose interval is 0
     * and whose description and type are null.
     */
    private ServiceItem buildServiceItem(Cursor c){
        ServiceItem item = new ServiceItem();
        item.setId(c.getLong(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_ID)));
        item.setService(c.getLong(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_SERVICE)));
        item.setCurrency(c.getString(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_CURRENCY)));
        item.setDescription(c.getString(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_DESCRIPTION)));

        Duration dur = new Duration();
        dur.setDescription(c.getString(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_DURATION_DESCRIPTION)));
        dur.setInterval(c.getLong(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_DURATION_INTERVAL)));
        dur.setType(c.getString(c.getColumnIndex(SERVICE_DETAILS_TABLE_FIELD_DURATION_TYPE)));
        item.setDuration(dur);
        return item;
    }

    /**
     * Builds one InfoZone from all rows of the cursor, taking name and typez from the first row
     * and one Zone from each row. The cursor must hold at least one row, which every caller
     * checks, because reading from an empty cursor throws. The cursor ends after its last row.
     */
    private InfoZone buildInfoZones(Cursor resultSet){
        resultSet.moveToFirst();
        InfoZone result = new InfoZone();
        result.setName(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_NAME)));
        result.setTypez(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_TYPE)));
        List<Zone> zones = new ArrayList<>();
        while (!resultSet.isAfterLast()){
            Zone z = new Zone();
            z.setId(resultSet.getLong(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ID)));
            z.setServiceitem(resultSet.getLong(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_SERVICE_ITEM_ID)));
            z.setValue(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_VALUE)));
            z.setOrder(resultSet.getInt(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_ORDER)));
            z.setName(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_NAME)));
            z.setShape(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SHAPE)));
            z.setPrice(resultSet.getDouble(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_PRICE)));
            z.setSmstext(resultSet.getString(resultSet.getColumnIndex(SERVICE_DETAILS_ZONE_TABLE_FIELD_ZONA_SMSTEXT)));
            zones.add(z);
            resultSet.moveToNext();
        }
        result.setZones(zones);
        return result;
    }

    /**
     * Maps the current PURCHACHES row in the constructor's argument order. confirmed is true for
     * any stored value above 0, and a NULL zone_id or timestamp is read as 0.
     */
    private Acquisti buildAcquisti(Cursor resultSet){
        Acquisti result = new Acquisti(
                resultSet.getLong(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_ID)),
                resultSet.getLong(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_SERVICE_ITEM_ID)),
                resultSet.getLong(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_ZONE_ID)),
                resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_ZONE_TEXT)),
                resultSet.getLong(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_TIMESTAMP)),
                resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_TARGA)),
                resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_TARGA_DESC)),
                (resultSet.getInt(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_CONFIRMED)) > 0),
                resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_TELEPHONE)),
                resultSet.getString(resultSet.getColumnIndex(PURCHACHES_TABLE_FIELD_AZIENDA_NAME))
        );
        return result;
    }


    /**
     * Maps the current INFO row, with privacy text and url put into their own InfoPrivacy object.
     */
    private InfoServices buildInfo(Cursor resultSet){
        InfoServices result = new InfoServices();
        result.setCostmsg(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_COST_MSG)));
        result.setFaq(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_FAQ)));
        result.setTec(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_TEC)));
        result.setAssets(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_ASSETS_URL)));
        InfoPrivacy p = new InfoPrivacy();
        p.setText(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_PRIVACY_TEXT)));
        p.setUrl(resultSet.getString(resultSet.getColumnIndex(INFO_TABLE_FIELD_PRIVACY_URL)));
        result.setPrivacy(p);
        return result;
    }

    /**
     * Drops seven tables and then runs createDb, which recreates all ten with "if not exists".
     * INFO, SERVICES_TUTORIALS and SERVICE_DETAILS_ZONE_TABLE are not in the drop list, so their
     * rows survive the reset.
     */
    public void dropAllDb(){
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(SERVICES_TABLE_DROP);
            db.execSQL(FAVOURITES_TABLE_DROP);
            db.execSQL(VEHICLES_TABLE_DROP);
            db.execSQL(VEHICLE_FAVOURITE_TABLE_DROP);
            db.execSQL(SERVICE_DETAILS_TABLE_DROP);
            db.execSQL(NOTIFICHE_IMPOSTAZIONI_TABLE_DROP);
            db.execSQL(PURCHACHES_TABLE_DROP);

            // The null argument makes createDb fetch a writable handle itself; any SQLException
            // there is caught and logged inside createDb.
            createDb(null);
        } catch (SQLException exc){
            Log.d(S_TAG, "dropAllDb exc: " + exc);
        }



    }
}
