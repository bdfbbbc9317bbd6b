package it.h3g.mobileticketing.network;

import android.content.Context;
import android.view.View;

import it.ixretro.model.welcomeapp.Service;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.DBHelper;

/**
 * Singleton that runs home, info-services and services syncs in that order and reports one result
 * to the listener.
 */
public class DownloadDataManager {
    /**
     * Interfaccia utilizzata per lo scaricamento della risorsa
     */
    public interface DownloadDataManagerListener {
        /**
         * Metodo che interessa il completamento della risorsa
         *
         * @param result
         * @param service
         * @param position
         * @param view
         */
        void onCompleted(boolean result, Service service, int position,View view);
    }
 /**
  * Position and view are passed back untouched in the callback so the caller can find which item
  * started the download.
  */
 private View mView;

    private int mPosition;

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public View getView() {
        return mView;
    }

    public void setView(View mView) {
        this.mView = mView;
    }

    /**
     * Listener
     */
    private DownloadDataManagerListener mListener;

    public void setDownloadDataManagerListener(DownloadDataManagerListener listener) {
        mListener = listener;
    }
    /**
     * Context utilizzato per l'esecuzione dei download
     */
        private Context mContext;
        /**
         * Private so getInstance is the only way to create it. The first context passed is kept
         * for the whole process life.
         */
        private DownloadDataManager(Context context) {
            mContext = context;
        }
    /**
     * Istanza del manager eseguita come singleton
     */
    private static DownloadDataManager mInstance;
    /**
     * Metodo per la creazione della sola istanza valida del manager
     *
     * @param context
     * @return
     */
    public static DownloadDataManager getInstance(Context context){
          // Lazy creation without locking; intended for calls from one thread.
          if (mInstance == null){
              mInstance = new DownloadDataManager(context);
          }
        return mInstance;
    }
    /**
     * Starts the chain; each step runs only if the previous one succeeded, and the first failure
     * reports false.
     */
    public void syncData() {
        // Each download runs on its own copy of what was set, so one started for another item
        // before it ends reports its own service, position, view and listener; the singleton keeps
        // no view or listener once the download has started.
        DownloadDataManager download = new DownloadDataManager(mContext);
        download.mService = mService;
        download.mPosition = mPosition;
        download.mView = mView;
        download.mListener = mListener;
        mView = null;
        mListener = null;
        download.syncHome();

    }
    /**
     * Utilizzato per il salvataggio del servizio utilizzato per l'esecuzione del download
     */
    private Service mService;

    public Service getService() {
        return mService;
    }

    /**
     * Must be set before syncData, since syncServices dereferences its id.
     */
    public void setService(Service service) {
        mService = service;
    }

    /**
     * Methods that synchronize home data
     */
    private void syncHome() {

        // A fixed early date asks the server for home data changed since then.
        RestApiManager.getInstance(mContext).goquickV1HomeLastdateGet(
                "200101010000",
                new RestApiManager.RestApiManagerListener() {
                    @Override
                    public void onSuccess(
                            Object object, String tag) {
                        syncInfoServices();

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (mListener != null) {
                            mListener.onCompleted(false, mService, mPosition,mView);
                        }
                    }
                });
    }
    private void syncInfoServices(){

        RestApiManager.getInstance(mContext).goquickV2InfoServicesGet(
                new RestApiManager.RestApiManagerListener() {
                    @Override
                    public void onSuccess(Object object, String tag) {
                        syncServices();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (mListener != null) {
                            mListener.onCompleted(false, mService, mPosition,mView);
                        }

                    }
                });

    }
    private void syncServices(){
        RestApiManager.getInstance(mContext).goquickV2ServicesGet(
                new RestApiManager.RestApiManagerListener() {
                    @Override
                    public void onSuccess(Object object, String tag) {
                        // Looked up again after the services refresh to tell whether the stored
                        // service still exists.
                        Service serviceForId = DBHelper.getInstance(
                                mContext).getServiceForId(mService.getId().intValue());
                        ((GoQuickApplication) mContext.getApplicationContext())
                                .setDataUpdated(true);
                        // a null service means it is no longer in the database
                        if (serviceForId == null) {
                            if (mListener != null) {
                                // Reported as success with a null service, so listeners must
                                // handle null.
                                mListener.onCompleted(true, null, mPosition,mView);
                            }

                        } else {

                            if (mListener != null) {
                                mListener.onCompleted(true, mService, mPosition,mView);
                            }

                        }

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (mListener != null) {
                            mListener.onCompleted(false, mService, mPosition,mView);
                        }
                    }
                });
    }
}
