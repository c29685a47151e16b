package com.zalvevio.permissionhandler;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * Answers whether the service behind a permission code is on: 0 disabled, 1 enabled, 2 not
 * applicable.
 */
public final class ServiceManager {
    public void checkServiceStatus(int permission, Context context, SuccessCallback successCallback) {
        if (permission < 3 || permission > 5) {
            successCallback.onSuccess(2);
            return;
        }
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // isLocationEnabled exists from API 28; before it GPS or network being on counts as enabled.
        boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? locationManager.isLocationEnabled()
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        successCallback.onSuccess(enabled ? 1 : 0);
    }

    public interface SuccessCallback {
        void onSuccess(int serviceStatus);
    }
}
