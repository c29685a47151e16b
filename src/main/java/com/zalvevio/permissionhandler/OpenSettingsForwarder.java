/*
 * Passes the boolean given to an AppSettingsManager open-settings success callback on to a Flutter
 * method reply, boxed as a Boolean.
 */
package com.zalvevio.permissionhandler;

import io.flutter.plugin.common.MethodChannel;

public final class OpenSettingsForwarder implements AppSettingsManager.OpenAppSettingsSuccessCallback {
    public final MethodChannel.Result result;

    public OpenSettingsForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(boolean appSettingsOpenedSuccessfully) {
        this.result.success(Boolean.valueOf(appSettingsOpenedSuccessfully));
    }
}
