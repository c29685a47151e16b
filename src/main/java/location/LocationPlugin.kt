/*
 * Bridges Android location services to Flutter: a method channel answers one-off queries (service
 * state, a current fix, the best cached fix, opening settings), and an event channel streams
 * continuous fixes. A one-off fix registers a temporary listener on each enabled provider and
 * answers once, either on the first fix within the accuracy target or when a main-thread timeout
 * fires, falling back to cached fixes. Streaming keeps a single listener in currentListener, which
 * is replaced on each new listen and removed on cancel or dispose. Every fix leaves as a map of
 * latitude, longitude, accuracy and time.
 */
package location

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LocationPlugin(
    private val context: Context,
    messenger: BinaryMessenger,
) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Timeouts are posted here, on the same main looper the listeners are registered on, so
     * timeout and fix callbacks arrive on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Listener of the active update stream, or null when no stream is running; only one stream is
     * kept at a time.
     */
    private var currentListener: LocationListener? = null

    init {

        MethodChannel(messenger, "com.branevex.app/location").setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            onMethodCall(
                this,
                call,
                result,
            )
        }

        EventChannel(messenger, "com.branevex.app/location/updates").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(
                    arguments: Any?,
                    events: EventChannel.EventSink,
                ) {
                    // A missing or non-numeric minDistance falls back to 5 metres; for example,
                    // {"minDistance": 20} gives 20f.
                    startUpdates(
                        (arguments as? Map<*, *>)?.get("minDistance")?.let { it as? Number }?.toFloat() ?: 5f,
                        events,
                    )
                }

                override fun onCancel(arguments: Any?) {
                    stopUpdates()
                }
            },
        )
    }

    private companion object {
        /**
         * Dispatches by method name; every branch answers result here except "current", which
         * hands result to getCurrentLocation to answer later.
         */
        private fun onMethodCall(
            plugin: LocationPlugin,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "isEnabled" -> result.success(plugin.isLocationServiceEnabled())
                "current" -> {
                    // Without arguments the defaults are a 6000 ms timeout and precise mode; any
                    // Number is accepted and converted to Long.
                    plugin.getCurrentLocation(
                        (call.argument<Number>("timeoutMs") ?: 6000).toLong(),
                        call.argument<Boolean>("precise") ?: true,
                        result,
                    )
                }
                "lastKnown" -> result.success(plugin.getBestLastKnownLocation()?.let { plugin.locationToMap(it) })
                "openSettings" -> {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                        // context that is not an Activity; a failure to open the screen is ignored
                        // and the caller still gets a null success.
                        plugin.context.startActivity(
                            Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (_: Exception) {
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun isLocationServiceEnabled(): Boolean =
        try {
            // From API 28 a single system-wide switch is read; earlier versions count the service
            // as on if either the GPS or the network provider is enabled, and any exception counts
            // as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            false
        }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun getBestLastKnownLocation(): Location? {
        if (!hasLocationPermission()) return null
        fun tryGet(provider: String): Location? =
            try {
                locationManager.getLastKnownLocation(provider)
            } catch (_: Exception) {
                null
            }

        var best: Location? = null
        // The first non-null cached fix seeds best and later ones replace it via isBetterLocation.
        // Example: a GPS fix 120 s old at 10 m against a network fix 10 s old at 40 m gives a
        // delta of 110,000 ms, so the network fix wins.
        for (p in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )) {
            val loc = tryGet(p) ?: continue
            val current = best
            if (current == null || isBetterLocation(loc, current)) best = loc
        }
        return best
    }

    // A fix more than a minute newer wins; within a minute the more accurate one wins.
    private fun isBetterLocation(
        location: Location,
        other: Location,
    ): Boolean {
        // Example: a fix 30 s newer with accuracy 50 against one with accuracy 20 stays inside the
        // minute, so accuracy decides and it loses; equal accuracy also returns false, which keeps
        // the existing fix.
        val timeDelta = location.time - other.time
        if (timeDelta > 60_000) return true
        if (timeDelta < -60_000) return false
        return location.accuracy < other.accuracy
    }

    @SuppressLint("MissingPermission")
    private fun getCurrentLocation(
        timeoutMs: Long,
        precise: Boolean,
        result: MethodChannel.Result,
    ) {
        val providers = getEnabledProviders()
        // Without permission or any enabled GPS or network provider, this answers at once with the
        // best cached fix, or null.
        if (!hasLocationPermission() || providers.isEmpty()) {
            result.success(getBestLastKnownLocation()?.let { locationToMap(it) })
            return
        }

        // Accuracy radius in metres that ends the wait early: 25 in precise mode, 100 otherwise.
        val desiredAccuracy = if (precise) 25f else 100f
        // Set on the first run of runFinish, so the listener, the timeout and the failure path can
        // all call it while only the first call answers.
        var handled = false
        var best: Location? = null

        // Declared lateinit because runFinish removes listener, and listener in turn calls
        // runFinish.
        lateinit var listener: LocationListener
        // Answers only once: on the first accurate enough fix, on timeout or on failure.
        val runFinish =
            Runnable {
                if (handled) return@Runnable
                handled = true
                try {
                    locationManager.removeUpdates(listener)
                } catch (_: Exception) {
                }
                (best ?: getBestLastKnownLocation())?.let {
                    result.success(locationToMap(it))
                } ?: result.success(null)
            }

        listener =
            createListener { location ->
                val currentBest = best
                // Every fix can improve best even when it is not accurate enough, so a timeout
                // still returns the best live fix.
                if (currentBest == null || isBetterLocation(location, currentBest)) {
                    best = location
                }
                // Example: in precise mode accuracy 18 is at most 25 and finishes immediately,
                // while 40 only updates best. The pending timeout is removed first.
                if (location.accuracy <= desiredAccuracy) {
                    mainHandler.removeCallbacks(runFinish)
                    runFinish.run()
                }
            }

        try {
            // Asks for fixes every 500 ms with no distance filter, delivered on the main looper.
            for (provider in providers) locationManager.requestLocationUpdates(
                provider,
                500L,
                0f,
                listener,
                Looper.getMainLooper(),
            )
        } catch (_: Exception) {
            // If any registration throws, this finishes at once; removeUpdates in runFinish also
            // detaches the providers already registered.
            runFinish.run()
            return
        }

        // The timeout starts only after every provider is registered; when it fires, runFinish
        // answers with whatever is best by then.
        mainHandler.postDelayed(runFinish, timeoutMs)
    }

    /**
     * Sends each streamed fix to the event sink as a map.
     */
    private class SuccessLocationCallback(
        private val events: EventChannel.EventSink,
        private val plugin: LocationPlugin,
    ) : (Location) -> Unit {
        override fun invoke(it: Location) {
            events.success(plugin.locationToMap(it))
        }
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates(
        minDistance: Float,
        events: EventChannel.EventSink,
    ) {
        // The previous stream's listener is removed first, so only one stays registered.
        stopUpdates()
        if (!hasLocationPermission()) {
            events.error("no_permission", "Location permission not granted", null)
            return
        }

        val listener = createListener(SuccessLocationCallback(events, this))
        // Stored before registering, so stopUpdates can still remove it if registration throws
        // partway.
        currentListener = listener

        try {
            // Updates come every 2 s, filtered by minDistance; with no provider enabled nothing is
            // registered and the stream stays silent without an error.
            for (provider in getEnabledProviders()) locationManager.requestLocationUpdates(
                provider,
                2000L,
                minDistance,
                listener,
                Looper.getMainLooper(),
            )
        } catch (e: Exception) {
            events.error("updates_failed", e.message, null)
        }
    }

    /**
     * With no active stream this only resets the field to null; removal errors are ignored.
     */
    private fun stopUpdates() {
        currentListener?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (_: Exception) {
            }
        }
        currentListener = null
    }

    /**
     * Unlike getBestLastKnownLocation, this leaves out the passive provider; a provider whose
     * check throws counts as disabled.
     */
    private fun getEnabledProviders(): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
            try {
                locationManager.isProviderEnabled(it)
            } catch (_: Exception) {
                false
            }
        }

    private fun createListener(onLocation: (Location) -> Unit): ForwardingLocationListener = ForwardingLocationListener(onLocation)

    /**
     * Accuracy is widened to Double; time is the fix's UTC time in milliseconds as a Long.
     */
    private fun locationToMap(location: Location): Map<String, Any?> =
        mapOf(
            "lat" to location.latitude,
            "lng" to location.longitude,
            "acc" to location.accuracy.toDouble(),
            "time" to location.time,
        )

    /**
     * Ends only the event stream; a pending one-off request is not tracked and keeps running until
     * its fix or timeout.
     */
    fun dispose() {
        stopUpdates()
    }

    /**
     * Adapts LocationListener to a lambda: only location changes are forwarded, and provider and
     * status callbacks are ignored.
     */
    private class ForwardingLocationListener(
        private val onLocation: (Location) -> Unit,
    ) : LocationListener {
        override fun onLocationChanged(location: Location) {
            onLocation(location)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        override fun onStatusChanged(
            provider: String?,
            status: Int,
            extras: Bundle?,
        ) {}
    }
}
