/*
 * Shows a bottom-anchored dialog in which the user picks an ordering, alphabetical (0) or by
 * proximity (1), and passes the choice to a CustomActionSheetCallback. The constructor inflates
 * the layout, ticks the option stored in private SharedPreferences under "order_cities_proximity",
 * and starts the backdrop fade-in and the panel slide-in; showMenu then shows the dialog with that
 * view. Each pick is saved to the same preference before the callback runs. Proximity is accepted
 * only while the "localizzami" setting read through DBHelper is on, or when a coarse-location
 * permission result arrives granted. dismissMenu closes the dialog and plays the reverse
 * animations.
 */
package it.h3g.mobileticketing.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

public class CustomActionSheet extends Dialog implements IRequestPermissionCommunication {

    private static final String S_TAG = "CustomActionSheet";

    /**
     * Root of the inflated action_sheet layout; created once in createView and set as the window
     * content on every showMenu.
     */
    private View mView;

    /**
     * Full-screen backdrop view; it fades in and out, and its clicks count as touches outside the
     * panel.
     */
    private View mbg;

    /**
     * Panel holding the two options; it slides in from below and back out.
     */
    private LinearLayout mPanel;

    /**
     * Starts true so the first showMenu call goes through; showMenu and dismissMenu flip it so
     * repeated calls do nothing. A sheet closed otherwise (the back key) is no longer showing,
     * and showMenu shows it again.
     */
    private boolean mDismissed = true;

    /**
     * Animation lengths in milliseconds, shared by the in and out animations.
     */
    private static final int TRANSLATE_DURATION = 300;

    private static final int ALPHA_DURATION = 300;

    /**
     * False unless set through setCancelableOnTouchMenuOutside, so by default a backdrop tap
     * leaves the sheet open.
     */
    private boolean mCancelableOnTouchOutside;

    private CustomActionSheetCallback callback;

    private boolean isCancel = true;

    private static final int FRAGMENT_STATE_REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 1;

    private Context mContext;

    /**
     * Handles the two option rows and the backdrop; each branch reports 0, 1 or -1 to the
     * callback.
     */
    private View.OnClickListener rlClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_alphabetically: {
                    // Saved before the callback, so the stored preference already holds 0 when
                    // onFinish runs.
                    saveStatus(0);
                    dismissMenu();
                    callback.onFinish(0);
                }
                break;
                case R.id.rl_proximity: {
                    // Proximity is accepted only if the localizzami setting is on; otherwise an
                    // alert is shown, nothing is saved and the callback is not called, but the
                    // sheet still closes below.
                    boolean locationEnabled = DBHelper.getInstance(mContext).getNotificheImpostazioni("localizzami");


                    if (locationEnabled) {
                        saveStatus(1);
                        callback.onFinish(1);
                    } else {
                        Utils.showAlert(mContext, null, mContext.getString(R.string.alert_text_enable_localization));
                    }

                    dismissMenu();
                }
                break;
                case R.id.v_background: {
                    if (mCancelableOnTouchOutside) {
                        dismissMenu();
                    }
                    // Sent on every backdrop tap, also when the sheet stays open because outside
                    // touches are not cancelable.
                    callback.onFinish(-1);
                }
            }
        }
    };

    public CustomActionSheet(Context context, CustomActionSheetCallback cb) {
        // Untitled full-screen theme; the window is then pinned to the bottom and given a fully
        // transparent background (alpha 0), so only the layout's own backdrop shows.
        super(context, android.R.style.Theme_Light_NoTitleBar);
        mContext = context;
        callback = cb;
        initViews();
        getWindow().setGravity(Gravity.BOTTOM);

        ColorDrawable cd = new ColorDrawable();
        cd.setAlpha(0);
        getWindow().setBackgroundDrawable(cd);
    }

    /**
     * Hides the soft keyboard, inflates the view and wires the listeners. The cast requires the
     * context to be an Activity whenever an input method is active. The in-animations start here,
     * at construction, not in showMenu.
     */
    public void initViews() {
        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr.isActive()) {
            final View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        mView = createView();
        mView.findViewById(R.id.rl_alphabetically).setOnClickListener(rlClickListener);
        mView.findViewById(R.id.rl_proximity).setOnClickListener(rlClickListener);
        mView.findViewById(R.id.v_background).setOnClickListener(rlClickListener);
        mbg.startAnimation(createAlphaInAnimation());
        mPanel.startAnimation(createTranslationInAnimation());
    }

    private int checkStatus() {
        // Returns -1 when no choice has ever been saved.
        int status = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).getInt("order_cities_proximity", -1);
        DBHelper.getInstance(mContext).getNotificheImpostazioni("localizzami");
        Log.d(S_TAG, "checkStatus " + status);
        return status;
    }

    private void saveStatus(int status) {
        Log.d(S_TAG, "saveStatus " + status);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("order_cities_proximity", status);
        // commit writes synchronously, so a later checkStatus already sees the value.
        editor.commit();
    }

    private Animation createTranslationInAnimation() {
        // Moves the panel from one full panel height below its place (1f relative to itself) up to
        // 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        return translateAnimation;
    }

    private Animation createAlphaInAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(ALPHA_DURATION);
        return alphaAnimation;
    }

    private Animation createTranslationOutAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
        translateAnimation.setDuration(TRANSLATE_DURATION);
        // fillAfter keeps the panel at its end position, below its place, once the animation
        // stops.
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    private Animation createAlphaOutAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
        alphaAnimation.setDuration(ALPHA_DURATION);
        // fillAfter keeps the backdrop transparent after the fade.
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    private View createView() {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.action_sheet, null, false);
        mbg = mView.findViewById(R.id.v_background);
        mPanel = (LinearLayout) mView.findViewById(R.id.ll_panel);

        // With status -1 (nothing saved) neither icon is changed, so the layout's defaults show.
        int status = checkStatus();
        if (status == 1) {
            mView.findViewById(R.id.iv_alphabetically).setBackgroundResource(android.R.color.transparent);
            mView.findViewById(R.id.iv_proximity).setBackgroundResource(R.drawable.checked);
        } else if (status == 0) {
            mView.findViewById(R.id.iv_alphabetically).setBackgroundResource(R.drawable.checked);
            mView.findViewById(R.id.iv_proximity).setBackgroundResource(android.R.color.transparent);
        }

        return mView;
    }

    public void showMenu() {
        // Skips only when the sheet is both marked open and still showing; after a back-key close
        // it is shown again.
        if (!mDismissed && isShowing()) {
            return;
        }
        show();
        // The content view is set after show(), on each call, always with the same mView.
        getWindow().setContentView(mView);
        mDismissed = false;
    }

    public void dismissMenu() {
        // Guarded by the flag, so a second call, for example from both the listener and the
        // permission result, does nothing.
        if (mDismissed) {
            return;
        }
        dismiss();
        onDismiss();
        mDismissed = true;
    }

    private void onDismiss() {
        mPanel.startAnimation(createTranslationOutAnimation());
        mbg.startAnimation(createAlphaOutAnimation());
    }

    /**
     * Returns this for chaining; a null argument throws NullPointerException when unboxed.
     */
    public CustomActionSheet setCancelableOnTouchMenuOutside(Boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {

        // Only the coarse-location request code is handled. A granted result saves and reports 1
        // like the proximity row, a denied one shows the alert without calling back, and the sheet
        // closes either way.
        if (requestCode == Constants.ACCESS_COARSE_LOCATION_REQUEST_CODE) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                saveStatus(1);
                callback.onFinish(1);
            } else {
                Utils.showAlert(mContext, null, mContext.getString(R.string.alert_text_enable_localization));
            }
            dismissMenu();
        }

    }

    private void showAlertEnableGps(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        ;

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        ;

        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(R.string.gps_network_not_enabled);
            dialog.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setNegativeButton(R.string.lbl_annulla, null);
            dialog.show();
        }
    }
}
