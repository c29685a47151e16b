/*
 * Passes the int status given to a ServiceManager success callback on to a Flutter method reply,
 * boxed as an Integer.
 */
package com.zalvevio.permissionhandler;

import io.flutter.plugin.common.MethodChannel;

public final class ServiceSuccessForwarder implements ServiceManager.SuccessCallback {
    public final MethodChannel.Result result;

    public ServiceSuccessForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(int serviceStatus) {
        this.result.success(Integer.valueOf(serviceStatus));
    }
}
