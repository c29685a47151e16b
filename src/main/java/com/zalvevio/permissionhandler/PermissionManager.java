package com.zalvevio.permissionhandler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Answers the status and rationale questions for the Dart side's permission codes.
 */
public final class PermissionManager {
    // Permission codes of the channel: 3 location, 4 locationAlways, 5 locationWhenInUse, 15 storage
    static List<String> androidPermissions(int permission) {
        switch (permission) {
            case 3:
            case 4:
            case 5:
                return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            case 15:
                return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Replies 1 (granted) when every Android permission of the code is granted, else 0 (denied).
     * An unknown code is denied.
     */
    public void checkPermissionStatus(int permission, Context context, CheckPermissionsSuccessCallback successCallback) {
        List<String> names = androidPermissions(permission);
        int status = names.isEmpty() ? 0 : 1;
        for (String name : names) {
            if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                status = 0;
            }
        }
        successCallback.onSuccess(status);
    }

    /**
     * Replies whether the activity should show a rationale for any Android permission of the code.
     */
    public void shouldShowRequestPermissionRationale(int permission, Activity activity, ShouldShowRequestPermissionRationaleSuccessCallback successCallback) {
        boolean show = false;
        for (String name : androidPermissions(permission)) {
            show |= activity.shouldShowRequestPermissionRationale(name);
        }
        successCallback.onSuccess(show);
    }

    public interface CheckPermissionsSuccessCallback {
        void onSuccess(int permissionStatus);
    }

    public interface ShouldShowRequestPermissionRationaleSuccessCallback {
        void onSuccess(boolean shouldShowRequestPermissionRationale);
    }
}
