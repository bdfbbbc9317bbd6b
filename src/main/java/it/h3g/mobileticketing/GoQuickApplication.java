/*
 * Holds process-wide state for the app: a static context and instance set in onCreate, a lazily
 * built Volley request queue, a list of opened fragments, two flags and a static slot for the
 * current activity listener that other classes read. onCreate sets the context first, then starts
 * the API manager and possibly a service, and sets the instance last. The static service helpers
 * therefore work only after onCreate has begun, and getInstance returns null until onCreate has
 * finished.
 */
package it.h3g.mobileticketing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.services.PurchaseService;
import it.h3g.mobileticketing.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class GoQuickApplication extends Application {

    public static final String TAG = "GoQuickApplication";
    /**
     * Assigned as the last step of onCreate, so it is null during the calls that onCreate makes
     * before that.
     */
    private static GoQuickApplication mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Set at the very start of onCreate; startService and stopService dereference it, so they must
     * not run before then.
     */
    private static Context sApplicationContext;
    /**
     * Static slot shared by the whole process; HeaderRecyclerViewAdapter's click handler calls it
     * directly, so a listener must be set before a header card is clicked.
     */
    private static IActivityCommunication mActivityListener;
    private boolean mShowSMSPermissionAlert;
    private boolean mIsDataUpdated = true;
    /**
     * Stays null until the first addFraggment; a null list and an empty list both make
     * getLastFragmentOpened return null.
     */
    private List<Fragment> mLastFragmentOpened = null;

    public boolean isShowSMSPermissionAlert() {
        return mShowSMSPermissionAlert;
    }

    public void setShowSMSPermissionAlert(boolean mShowSMSPermissionAlert) {
        this.mShowSMSPermissionAlert = mShowSMSPermissionAlert;
    }

    public boolean isDataUpdated() {
        return mIsDataUpdated;
    }

    public void setDataUpdated(boolean mIsDataUpdated) {
        this.mIsDataUpdated = mIsDataUpdated;
    }

    /**
     * Appends without checking for duplicates, e.g. adding A, B, then A again leaves three entries
     * and A as the last.
     */
    public void addFraggment(Fragment f) {
        if (mLastFragmentOpened == null) {
            mLastFragmentOpened = new ArrayList<>();
        }
        mLastFragmentOpened.add(f);
    }

    /**
     * Empties the list but keeps the list object, so later adds reuse it.
     */
    public void clearLastFragmentOpened() {
        if (mLastFragmentOpened == null) {
            return;
        }

        mLastFragmentOpened.clear();
    }

    /**
     * Peeks without removing: with three entries it returns the one at index 2 on every call until
     * another add or a clear.
     */
    public Fragment getLastFragmentOpened() {
        if (mLastFragmentOpened == null || mLastFragmentOpened.isEmpty()) {
            return null;
        }

        return mLastFragmentOpened.get(mLastFragmentOpened.size() - 1);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so that classes in secondary dex files can
        // be loaded by the time onCreate needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationContext = this;
        // The alert flag is turned back on at every process start, whatever value it had before.
        mShowSMSPermissionAlert = true;

        //Inizializzo Api Volley
        RestApiManager.getInstance(this);

        //ATTIVO IL SERVIZIO PER LE NOTIFICHE DI SCADENZA
        try {
            // Any exception from the database lookup or from starting the service is swallowed, so
            // application startup still finishes and the instance still gets set.
            DBHelper db = DBHelper.getInstance(this);
            if (db.getNotificheImpostazioni("scadenza")) {
                startService(PurchaseService.class);
            }
        } catch (Exception e) {

        }
        mInstance = this;
    }

    /**
     * Builds an explicit intent on the application context, so the service is not tied to any one
     * activity.
     */
    public static void startService(Class c) {
        Intent intent = new Intent(sApplicationContext, c);
        sApplicationContext.startService(intent);
    }

    public static void stopService(Class c) {
        Intent intent = new Intent(sApplicationContext, c);
        sApplicationContext.stopService(intent);
    }

    public static void setCurrentCommunicationActivityListener(IActivityCommunication activityListener) {
        GoQuickApplication.mActivityListener = activityListener;
    }

    public static IActivityCommunication getCurrentCommunicationActivityListener() {
        return mActivityListener;
    }

    /**
     * The lock guards only this read; the method returns null until onCreate has assigned the
     * instance.
     */
    public static synchronized GoQuickApplication getInstance() {
        return mInstance;
    }

    /**
     * Created on first use with the application context; only this getter creates it, and
     * cancelPendingRequests never does.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {

            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * A null or empty tag falls back to TAG, e.g. tag "" gives TAG, while tag "list" is kept as it
     * is.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued. Requests added without a tag carry TAG, so
     * cancelPendingRequests(TAG) cancels them.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
