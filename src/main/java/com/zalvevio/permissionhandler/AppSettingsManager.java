/*
 * Launches the system app-details settings screen for the calling package and reports through the
 * callback whether starting it threw.
 */
package com.zalvevio.permissionhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings.
 */
public final class AppSettingsManager {
    public void openAppSettings(Context context, OpenAppSettingsSuccessCallback successCallback) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets a non-Activity context start the screen; true only means startActivity
            // returned, and any exception is reported as false instead of propagating.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            successCallback.onSuccess(true);
        } catch (Exception e) {
            successCallback.onSuccess(false);
        }
    }

    public interface OpenAppSettingsSuccessCallback {
        void onSuccess(boolean appSettingsOpenedSuccessfully);
    }
}
