/*
 * Passes the boolean given to a PermissionManager should-show-rationale success callback on to a
 * Flutter method reply, boxed as a Boolean.
 */
package com.zalvevio.permissionhandler;

import io.flutter.plugin.common.MethodChannel;

public final class ShouldShowRationaleForwarder implements PermissionManager.ShouldShowRequestPermissionRationaleSuccessCallback {
    public final MethodChannel.Result result;

    public ShouldShowRationaleForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(boolean shouldShowRequestPermissionRationale) {
        this.result.success(Boolean.valueOf(shouldShowRequestPermissionRationale));
    }
}
