package it.h3g.mobileticketing.interfaces;

import android.support.annotation.NonNull;

public interface IRequestPermissionCommunication {
    /**
     * Single permission and grant values, plus a message resource for the user.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String permissions, @NonNull int grantResults, int messageResource);
}
