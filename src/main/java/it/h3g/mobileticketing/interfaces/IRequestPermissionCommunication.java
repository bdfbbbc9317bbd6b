package it.h3g.mobileticketing.interfaces;

import android.support.annotation.NonNull;

public interface IRequestPermissionCommunication {
    /**
     * Single permission and grant values, plus the fragment state given to
     * MainActivity.requestPermission.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState);
}
