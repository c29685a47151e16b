/*
 * Packages one photoInfo call with its activity as a no-argument function for the background
 * executor. Invoking it returns a map of the photo's displayed width and height.
 */
package com.branevex.app;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PhotoInfoBlock extends Lambda implements Function0 {
    public final MainActivity activity;
    public final MethodCall call;

    public PhotoInfoBlock(MainActivity activity, MethodCall methodCall) {
        super(0);
        this.activity = activity;
        this.call = methodCall;
    }

    @Override
    public final Object invoke() {
        return MainActivity.photoInfoCall(this.activity, this.call);
    }
}
