/*
 * Packages one composeStamp call with its activity as a no-argument function that the activity's
 * background executor runs later. Invoking it returns the written output path.
 */
package com.branevex.app;

import io.flutter.plugin.common.MethodCall;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ComposeStampBlock extends Lambda implements Function0 {
    public final MainActivity activity;
    public final MethodCall call;

    public ComposeStampBlock(MainActivity activity, MethodCall methodCall) {
        super(0);
        this.activity = activity;
        this.call = methodCall;
    }

    @Override
    public final Object invoke() {
        return MainActivity.composeStampCall(this.activity, this.call);
    }
}
