/*
 * Packages one deleteFromGallery call with its activity as a no-argument function for the
 * background executor. Invoking it returns how many content URIs were deleted, boxed as an
 * Integer.
 */
package com.branevex.app;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DeleteFromGalleryBlock extends Lambda implements Function0 {
    public final MainActivity activity;
    public final MethodCall call;

    public DeleteFromGalleryBlock(MainActivity activity, MethodCall methodCall) {
        super(0);
        this.activity = activity;
        this.call = methodCall;
    }

    @Override
    public final Object invoke() {
        return Integer.valueOf(MainActivity.deleteFromGalleryCall(this.activity, this.call));
    }
}
