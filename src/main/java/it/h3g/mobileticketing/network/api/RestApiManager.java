/*
 * Wraps the app's REST calls to the backend, each one a Volley GET whose JSON reply Gson parses
 * into a model object. The parsed object is stored in a content manager and then handed to the
 * caller's listener. When a request fails, the saved copy (or, for the home screen, a bundled
 * resource) stands in, so callers often get onSuccess rather than onError. All methods build URLs
 * from the shared mBaseUrl and read resources through the Context that was kept when the singleton
 * was first created.
 */
package it.h3g.mobileticketing.network.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ixretro.model.welcomeapp.Home;
import it.ixretro.model.welcomeapp.InfoServices;
import it.ixretro.model.welcomeapp.ServicesV2;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.HomeContentManager;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.Utils;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class RestApiManager {

    /**
     * Created once by getInstance and returned by every later call.
     */
    private static RestApiManager mInstance = null;
    /**
     * Created lazily on the first getInstance call and guards only the creation of mInstance.
     */
    private static Lock mLock = null;
    /**
     * Static and set only by the constructor, so the context passed on the first getInstance call
     * is the one every request callback uses; contexts passed on later calls are ignored.
     */
    private static Context mContext;
    /**
     * Not final, so other code can reassign it; each method appends a relative path such as
     * "v2/info" at call time, so the value must end with a slash.
     */
    public static String mBaseUrl = "https://apps.backend.example/welcomeapp/goquick/";

    private RestApiManager(Context context) {
        mContext = context;
    }

    /**
     * Checks for null outside the lock, then again after taking it, so only the first caller to
     * get the lock while mInstance is null runs the constructor.
     */
    public static RestApiManager getInstance(Context context) {
        if (mInstance == null) {
            if (mLock == null) {
                mLock = new ReentrantLock(true);
            }
            mLock.lock();
            if (mInstance == null) {
                mInstance = new RestApiManager(context);
            }
            mLock.unlock();
        }
        return mInstance;
    }

    /**
     * onSuccess gets the parsed model and the method's name as tag on a live reply, but a
     * placeholder string and a null tag when saved data was used. onError gets a code and a
     * message that may be null.
     */
    public interface RestApiManagerListener {

        void onSuccess(Object responseData, String tag);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * Fetches the "v2/info" resource; on failure it reports success without data if
     * ServicesContentManager already holds saved info, else error code -1.
     */
    public void goquickV2InfoServicesGet(final RestApiManagerListener callback) {
        String url = mBaseUrl + "v2/info";

        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        // The JSONObject is turned back into text so Gson can map it onto
                        // InfoServices.
                        InfoServices infoServices = gson.fromJson(response.toString(), InfoServices.class);
                        // Stored before the callback runs, so a listener can read the new value
                        // from ServicesContentManager.
                        ServicesContentManager.setInfoServices(mContext, infoServices);
                        callback.onSuccess(infoServices, "goquickV2InfoServicesGet");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                InfoServices infos = ServicesContentManager.getSavedInfoServices(mContext);
                if (infos != null) {
                    // The payload is an empty string, so a listener must read the saved
                    // InfoServices from ServicesContentManager itself.
                    callback.onSuccess("", null);
                } else {
                    callback.onError(-1, null);
                }
            }
        });
        GoQuickApplication.getInstance().addToRequestQueue(mJsonObjectRequest, "goquickV2InfoServicesGet");
    }

    /**
     * Fetches the "v2/services" list, falling back to the saved list; when nothing usable is
     * saved, the failure is turned into one of four error codes.
     */
    public void goquickV2ServicesGet(final RestApiManagerListener callback) {
        String url = mBaseUrl + "v2/services";

        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        ServicesV2 servicesV2 = gson.fromJson(response.toString(), ServicesV2.class);
                        ServicesContentManager.setServices(mContext, servicesV2);
                        callback.onSuccess(servicesV2, "goquickV2ServicesGet");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ServicesV2 servicesV2 = ServicesContentManager.getSavedServices(mContext);
                // A saved object counts only if its list is non-null and holds at least one
                // service; an empty saved list falls through to the error mapping.
                if (servicesV2 != null && servicesV2.getServices() != null && servicesV2.getServices().size() > 0) {
                    ServicesContentManager.setServices(mContext, servicesV2);
                    callback.onSuccess("success", null);
                } else {
                    // Checked in order: no connectivity first, then a ConnectException cause, then
                    // an UnknownHostException cause. The two unreachable cases share one message
                    // but report different codes.
                    if (!Utils.connectionStatus(mContext)) {
                        callback.onError(Constants.NO_INTERNET_CONNECTION, mContext.getString(R.string.alert_abilita_connessione));
                    } else if (error.getCause() instanceof ConnectException) {
                        callback.onError(Constants.CONNECT_EXCEPTION, mContext.getString(R.string.alert_errore_server_unreachable));
                    } else if (error.getCause() instanceof UnknownHostException) {
                        callback.onError(Constants.SERVER_UNREACHABLE, mContext.getString(R.string.alert_errore_server_unreachable));
                    } else {
                        // Any other failure gets code -1 with the cause's message when there is a
                        // cause, otherwise the VolleyError's own message.
                        callback.onError(-1, error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
                    }
                }
            }
        });
        GoQuickApplication.getInstance().addToRequestQueue(mJsonObjectRequest, "qoquickV2Services");
    }

    /**
     * The lastdate string is appended as-is as the last path segment, e.g. "X" gives mBaseUrl +
     * "v1/home/X". Every path, failures included, ends in onSuccess, so this method never calls
     * onError.
     */
    public void goquickV1HomeLastdateGet(final String lastdate, final RestApiManagerListener callback) {
        String url = mBaseUrl + "v1/home/" + lastdate;

        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        Home home = gson.fromJson(response.toString(), Home.class);
                        // Kept in memory for the UI and written to SharedPreferences so the
                        // failure branch can restore it later.
                        HomeContentManager.setHome(home);
                        Utils.saveHomeObjectToSharedPreferences(mContext, home);
                        callback.onSuccess(home, "goquickV1HomeLastdateGet");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Home home = Utils.getHomeObjectFromSharedPreferences(mContext);
                if (home != null) {
                    HomeContentManager.setHome(home);
                    // The restored Home is already in HomeContentManager, so only a placeholder
                    // string is passed.
                    callback.onSuccess("success", null);
                } else {
                    // fall back to the bundled home content
                    InputStream inputStream = mContext.getResources().openRawResource(R.raw.home);
                    String jsonString = Utils.readJsonFile(inputStream);
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    // Parses the JSON text read from the raw "home" resource packaged with the
                    // app, used when no copy was ever saved.
                    home = gson.fromJson(jsonString, Home.class);
                    HomeContentManager.setHome(home);
                    callback.onSuccess("success", null);
                }
            }
        });
        GoQuickApplication.getInstance().addToRequestQueue(mJsonObjectRequest, "goquickV1HomeLastdateGet");
    }
}
