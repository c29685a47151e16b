/*
 * Passes the int status given to a PermissionManager check-permissions success callback on to a
 * Flutter method reply, boxed as an Integer.
 */
package com.zalvevio.permissionhandler;

import io.flutter.plugin.common.MethodChannel;

public final class CheckPermissionsForwarder implements PermissionManager.CheckPermissionsSuccessCallback {
    public final MethodChannel.Result result;

    public CheckPermissionsForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(int permissionStatus) {
        this.result.success(Integer.valueOf(permissionStatus));
    }
}
