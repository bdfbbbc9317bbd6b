/*
 * Wraps the support library's runtime-permission calls. requestPermission asks the system
 * directly, and the two isPermissionGranted overloads check the current grant for an
 * AppCompatActivity or a plain Activity and log the result. RationaleDialog is a DialogFragment
 * that shows an explanation message and keeps its request details as fragment arguments. Pressing
 * OK launches the permission request; when asked to, it finishes the host activity if the user
 * backs out.
 */
package it.h3g.mobileticketing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Utility class for creating dialog messages and request for Android Permission
 */
public abstract class PermissionUtils {

    private static final String S_TAG = "PermissionUtils";

    public static void requestPermission(AppCompatActivity activity, int requestCode,
                                         String[] permissions, int rationaleResId,
                                         boolean finish)
    {
        // permissions must hold at least one entry, because the first one is read for the log
        // before the request; an empty array throws here.
        Log.d(S_TAG, "requestPermission " + permissions[0] +
                " -> has not been granted yet, request it");

        // Request the permission directly.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean isPermissionGranted(AppCompatActivity activity, String permission) {
        // Only an exact PERMISSION_GRANTED result counts, so a denied permission returns false.
        boolean perm = ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(S_TAG, "isPermissionGranted " + permission + " -> " + perm);
        return perm;
    }

    /**
     * Same check for activities that are not AppCompatActivity subclasses.
     */
    public static boolean isPermissionGranted(Activity activity, String permission) {
        boolean perm = ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(S_TAG, "isPermissionGranted " + permission + " -> " + perm);
        return perm;
    }

    /**
     * Represents the rationale dialog displayed when the user has to grant a certain permission
     * explicitly
     */
    public static class RationaleDialog extends DialogFragment {

        private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
        private static final String ARGUMENT_PERMISSIONS = "permissions";
        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";
        private static final String ARGUMENT_PERMISSION_RATIONALE_RES_ID = "rationaleResId";

        /**
         * Set from the arguments each time the dialog is created and cleared when OK is pressed;
         * onDismiss reads it to decide whether to close the host activity.
         */
        private boolean mFinishActivity = false;

        /**
         * Creates a new instance of this dialog and initializes its arguments
         */
        public static RationaleDialog newInstance(int requestCode, @NonNull String[] permissions, int rationaleResId, boolean finish) {
            // Values go into fragment arguments rather than fields, so they come back if the
            // system recreates the dialog.
            Bundle args = new Bundle();
            args.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
            args.putStringArray(ARGUMENT_PERMISSIONS, permissions);
            args.putInt(ARGUMENT_PERMISSION_RATIONALE_RES_ID, rationaleResId);
            args.putBoolean(ARGUMENT_FINISH_ACTIVITY, finish);

            RationaleDialog dialog = new RationaleDialog();
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Enable the permission request once the user has clicked on the Ok button
            Bundle args = getArguments();
            final String[] permissions = args.getStringArray(ARGUMENT_PERMISSIONS);
            final int requestCode = args.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
            int rationaleResId = args.getInt(ARGUMENT_PERMISSION_RATIONALE_RES_ID);
            mFinishActivity = args.getBoolean(ARGUMENT_FINISH_ACTIVITY);

            return new AlertDialog.Builder(getActivity())
                    .setMessage(rationaleResId)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag after the request keeps the dismissal that follows
                            // the OK click from finishing the activity that now awaits the
                            // permission result.
                            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
                            mFinishActivity = false;
                        }
                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Still true only when the dialog closes without OK, such as on Cancel, so the
            // activity closes when the user declines the rationale.
            if (mFinishActivity) {
                getActivity().finish();
            }
        }
    }


    private static final String TAG_PERMISSION_RATIONALE_DIALOG = "PERMISSION_RATIONALE_DIALOG";
}
