/*
 * Runs the splash screen: after a short delay it syncs the info services and then the services,
 * then opens MainActivity once the privacy terms are accepted. Each sync falls back to the copy
 * stored in DBHelper, or to bundled raw JSON, when the request fails, so the chain always moves on
 * to the next step. The static returned counter gates startActivity, and the static flags keep the
 * timer from starting again on later resumes and MainActivity from being opened twice. Without a
 * stored privacy_checked preference, a privacy web fragment is shown instead, and privacyAccepted
 * stores the flag and opens MainActivity after a delay.
 */
package it.h3g.mobileticketing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ixretro.model.welcomeapp.InfoServices;
import it.ixretro.model.welcomeapp.ServicesV2;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.PrivacySplashWebViewFragment;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set just before MainActivity is started, so the startActivity path and the privacyAccepted
     * timer open it only once between them.
     */
    static volatile boolean mainActivityStarted;
    /**
     * Makes onResume start the sync chain only on its first call after onCreate.
     */
    static volatile boolean launchTimerStarted;

    private final static String S_TAG = SplashActivity.class.getSimpleName();

    private final long interval = 200;
    /**
     * 200 ms times 3 gives 600 ms between accepting the privacy terms and opening the main screen.
     */
    private final long intervalFromPrivacy = interval * 3;
    private Handler handler;

    /**
     * Counts finished steps: the timer and each successful or fallen-back sync add one, and
     * startActivity goes on only once the count reaches 2.
     */
    static volatile int returned;

    private Fragment privacyFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Created on the UI thread, so the handler runs its runnables on the main looper.
        handler = new Handler();

        mainActivityStarted = false;
        launchTimerStarted = false;

        // Initialize the analytics singleton
        MyFirebaseAnalytics.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (launchTimerStarted) {
            return;
        } else {
            launchTimerStarted = true;
        }

        launchTimer();
    }

    /**
     * The privacy fragment needs a stored InfoServices entry with a privacy URL; without one, the
     * terms count as accepted at once. commitAllowingStateLoss lets the transaction go through
     * even if a network callback arrives after the state has been saved, and any exception here is
     * swallowed.
     */
    private void showPrivacyFragment(){

        try {

            if (DBHelper.getInstance(SplashActivity.this).getInfo() != null
                && DBHelper.getInstance(SplashActivity.this).getInfo().getPrivacy() != null) {

                findViewById(R.id.fl_container).setVisibility(View.VISIBLE);

                Bundle bundle = new Bundle();
                bundle.putString("URL", Utils.buildAssetUrl(this,DBHelper.getInstance(SplashActivity.this).getInfo().getPrivacy().getUrl()));
                privacyFragment = new PrivacySplashWebViewFragment();
                privacyFragment.setArguments(bundle);

                if (!isFinishing() && !isDestroyed()) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, privacyFragment, PrivacySplashWebViewFragment.class.getName()).
                            addToBackStack(PrivacySplashWebViewFragment.class.getName()).commitAllowingStateLoss();
                }

            } else {

                privacyAccepted();
            }
        } catch (Exception e) {
        }
    }

    private  void syncInfoServices(){
        // Whether the request succeeds or fails, one step is counted and syncServices follows. On
        // error the stored info is used, or else bundled raw info.json, and the app is marked as
        // not holding updated data.
        RestApiManager.getInstance(SplashActivity.this).goquickV2InfoServicesGet(new RestApiManager.RestApiManagerListener() {
            @Override
            public void onSuccess(Object responseData, String tag) {
                returned++;
                syncServices();

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                InfoServices info = DBHelper.getInstance(SplashActivity.this).getInfo();
                if(info!=null){

                    ServicesContentManager.setInfoServices(SplashActivity.this, info);
                    returned++;
                    syncServices();

                }else{
                    String jsonInfo = Utils.readJsonFile(getResources().openRawResource(R.raw.info));
                    Gson gson = new GsonBuilder().create();
                    InfoServices infoServices = gson.fromJson(jsonInfo, InfoServices.class);
                    Log.d(S_TAG, "Info Servizi " + infoServices.getAssets());
                    ServicesContentManager.setInfoServices(SplashActivity.this, infoServices);

                    ((GoQuickApplication)getApplicationContext()).setDataUpdated(false);
                    returned++;
                    syncServices();
                }

            }
        });
    }

    private void syncServices(){

        // On error the stored services are used only if their list is non-empty; otherwise bundled
        // raw services.json is parsed and the data is marked as not updated.
        RestApiManager.getInstance(SplashActivity.this).goquickV2ServicesGet(new RestApiManager.RestApiManagerListener() {
            @Override
            public void onSuccess(Object responseData, String tag) {
                returned++;
                startActivity();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                ServicesV2 services = DBHelper.getInstance(SplashActivity.this).getServices();

                if(services!=null && services.getServices()!=null && services.getServices().size()>0){

                    ServicesContentManager.setServices(SplashActivity.this, services);
                    returned++;
                    startActivity();

                }else{
                    String jsonServices = Utils.readJsonFile(getResources().openRawResource(R.raw.services));
                    Gson gson = new GsonBuilder().create();
                    ServicesV2 servicesV2 = gson.fromJson(jsonServices, ServicesV2.class);
                    Log.d(S_TAG, "Info Servizi " + servicesV2.getServices().size());
                    ServicesContentManager.setServices(SplashActivity.this, servicesV2);

                    ((GoQuickApplication)getApplicationContext()).setDataUpdated(false);
                    returned++;
                    startActivity();
                }
            }
        });

    }

    public void launchTimer(){

        // schedule "syncInfoServices" after the splash interval
        final Runnable checkTimer = new Runnable() {

            @Override
            public void run() {

                // The timer counts as one step before the chain of requests starts.
                returned++;
                syncInfoServices();

            }
        };

        handler.postAtTime(checkTimer, System.currentTimeMillis()+interval);
        handler.postDelayed(checkTimer, interval);

    }

    void startActivity(){

        // For example, the timer raises returned to 1, info services to 2 and services to 3, so by
        // the time syncServices calls this method the gate is passed.
        if(returned < 2) {

            return;

        }

        // Once privacy_checked is stored, later launches go straight to MainActivity without the
        // privacy fragment.
        if (getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getBoolean("privacy_checked", false)) {

            if (mainActivityStarted == true) {
                return;
            } else {
                mainActivityStarted = true;
            }

            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();

        }else{
            showPrivacyFragment();
        }

    }

    /**
     * Called when the terms count as accepted. It hides and removes the privacy fragment, then
     * writes the flag with commit(), which saves synchronously, before the delayed start of
     * MainActivity.
     */
    public void privacyAccepted(){

        findViewById(R.id.fl_container).setVisibility(View.GONE);

        if (privacyFragment != null)
            getSupportFragmentManager().beginTransaction().remove(privacyFragment).commitAllowingStateLoss();
        getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().putBoolean("privacy_checked", true).commit();

        final Runnable checkTimer = new Runnable() {

            @Override
            public void run() {

                if(mainActivityStarted == true){
                    return;
                }else{
                    mainActivityStarted = true;
                }

                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();

            }
        };

        handler.postAtTime(checkTimer, System.currentTimeMillis()+intervalFromPrivacy);
        handler.postDelayed(checkTimer, intervalFromPrivacy);

    }

    @Override
    public void onBackPressed() {
        // super pops the privacy fragment if it is on the back stack, but finish() closes the
        // splash in either case.
        super.onBackPressed();
        finish();
    }

    /**
     * The timers still queued, those of launchTimer and privacyAccepted, go with the splash, so
     * they start no sync or main screen once the user has left.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows a non-cancelable alert titled with the app name, whose Ok button closes the splash;
     * nothing is shown once the activity is finishing.
     */
    public void showAlert(final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashActivity.this, R.style.AlertDialogCustom));
        TextView customTitle = new TextView(SplashActivity.this);
        customTitle.setText(getString(R.string.app_name));
        customTitle.setMaxLines(2);
        customTitle.setTypeface(Typeface.SANS_SERIF);
        customTitle.setBackgroundResource(R.color.colorTransparent);
        customTitle.setPadding((int)Utils.dp2px(this,20),(int)Utils.dp2px(this,14),(int)Utils.dp2px(this,8),(int)Utils.dp2px(this,4));
        customTitle.setGravity(Gravity.LEFT);
        customTitle.setTextColor(Utils.getColor(this, R.color.colorBlackText));
        customTitle.setTextSize(Utils.px2sp(SplashActivity.this, getResources().getDimension(R.dimen.alert_title_text_size)));
        builder.setCustomTitle(customTitle);

        if (!SplashActivity.this.isFinishing()) {
            builder.setCancelable(false)
                    .setMessage(text)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }

}
