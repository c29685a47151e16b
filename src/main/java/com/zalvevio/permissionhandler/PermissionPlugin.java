/*
 * Registers one method-channel handler when constructed and routes each call by its method name to
 * one of three managers. The activity is passed as the context, and the channel Result is wrapped
 * in a forwarder that relays the manager's callback value back to Dart. Each manager is created
 * once per plugin. Any other method name replies notImplemented.
 */
package com.zalvevio.permissionhandler;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves the "flutter.zalvevio.com/permissions/methods" channel. Each call's arguments are the
 * permission code, and each manager answers through a forwarder around the call's Result.
 */
public final class PermissionPlugin {
    private final PermissionManager permissionManager = new PermissionManager();
    private final ServiceManager serviceManager = new ServiceManager();
    private final AppSettingsManager appSettingsManager = new AppSettingsManager();

    public PermissionPlugin(Activity activity, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter.zalvevio.com/permissions/methods").setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "checkPermissionStatus":
                    // call.arguments must be an Integer code, so a null or non-Integer argument
                    // fails at the cast or the unboxing before any manager runs.
                    permissionManager.checkPermissionStatus((Integer) call.arguments, activity, new CheckPermissionsForwarder(result));
                    break;
                case "checkServiceStatus":
                    serviceManager.checkServiceStatus((Integer) call.arguments, activity, new ServiceSuccessForwarder(result));
                    break;
                case "shouldShowRequestPermissionRationale":
                    permissionManager.shouldShowRequestPermissionRationale((Integer) call.arguments, activity, new ShouldShowRationaleForwarder(result));
                    break;
                case "openAppSettings":
                    // openAppSettings takes no permission code and ignores the call's arguments.
                    appSettingsManager.openAppSettings(activity, new OpenSettingsForwarder(result));
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
