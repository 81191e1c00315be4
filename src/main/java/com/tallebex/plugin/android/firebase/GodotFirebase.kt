/*
 * Connects a Godot game to Firebase: it sets up Firebase analytics and performance monitoring when
 * constructed, sends Godot events as analytics events, and times HTTP requests. start_http_trace
 * creates and starts a metric, stores it in traceMap and returns its id, and stop_http_trace must
 * later get that same id to record the result and stop the metric. If the activity is null at
 * construction, both SDK handles stay null, so log_event does nothing and start_http_trace returns
 * "error_no_performance". Every exposed method catches exceptions and logs a warning instead of
 * passing the exception back to Godot.
 */
package com.tallebex.plugin.android.firebase

import android.os.Bundle
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.HttpMetric

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class GodotFirebase(godot: Godot) : GodotPlugin(godot) {
    /**
     * Stays null until init succeeds, and log_event uses a safe call, so events sent while it is
     * null are dropped without a warning.
     */
    private var analytics: FirebaseAnalytics? = null
    /**
     * Holds traces that have started but not stopped, keyed by the id returned to Godot; an id
     * that is never passed to stop_http_trace keeps its entry.
     */
    private val traceMap = HashMap<String, HttpMetric>()
    /**
     * Incremented before use, so the first trace id ends in "_1".
     */
    private var traceCount = 0L
    private var performance: FirebasePerformance? = null

    init {
        // A Firebase failure here is only logged, so the plugin still loads and its handles stay
        // null.
        try {
            if (activity != null) {
                FirebaseApp.initializeApp(activity!!.applicationContext)
                analytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)
                performance = FirebasePerformance.getInstance()
            }
        } catch (e: Exception) {
            Log.w("GodotFirebase", "Firebase init failed: ${e.message}")
        }
    }
    override fun getPluginName(): String = "Firebase"

    @UsedByGodot
    fun log_event(event_name: String, args: Dictionary) {
        try {
            val bundle = Bundle()
            // Each value keeps a typed Bundle entry where one fits: a Float is widened to a
            // double, a Boolean becomes the string "true" or "false", and any other value is
            // stored via toString, so a null value stores a null string.
            for (key in args.keys) {
                val value = args[key]
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putDouble(key, value.toDouble())
                    is Boolean -> bundle.putString(key, if (value) "true" else "false")
                    else -> bundle.putString(key, value?.toString())
                }
            }
            analytics?.logEvent(event_name, bundle)
        } catch (e: Exception) {
            Log.w("GodotFirebase", "log_event failed: ${e.message}")
        }
    }

    @UsedByGodot
    fun start_http_trace(url: String): String {
        try {
            if (performance == null) {
                Log.w("GodotFirebase", "Firebase Performance not initialized")
                return "error_no_performance"
            }

            // The HTTP method is always recorded as "GET", whatever request the caller times.
            val metric: HttpMetric = performance!!.newHttpMetric(url, "GET")
            metric.start()

            // Gán ID duy nhất cho trace
            val traceId = System.currentTimeMillis().toString() + "_" + url.hashCode() + "_" + ++traceCount
            // The id is start millis, the URL hash and a running count, e.g. "12345_678_1", so two
            // traces of one URL in the same millisecond stay apart. The metric stays here
            // until stop_http_trace removes it.
            traceMap[traceId] = metric
            return traceId
        } catch (e: Exception) {
            Log.w("GodotFirebase", "start_http_trace failed: ${e.message}")
            // Spaces in the exception message become underscores, so "bad url" gives
            // "error_bad_url". Real ids start with digits, so a caller can spot a failure by the
            // "error_" prefix.
            return "error_${e.message?.replace(" ", "_") ?: "unknown"}"
        }
    }

    @UsedByGodot
    fun stop_http_trace(trace_id: String, response_code: Int, payload_size: Int) {
        try {
            // The metric is removed before it is used, so each id can be stopped only once, and a
            // second call with the same id takes the warning branch.
            val metric = traceMap.remove(trace_id)
            if (metric != null) {
                metric.setHttpResponseCode(response_code)
                metric.setResponsePayloadSize(payload_size.toLong())
                metric.stop()
            } else {
                Log.w("GodotFirebase", "No trace found with ID: $trace_id")
            }
        } catch (e: Exception) {
            Log.w("GodotFirebase", "stop_http_trace failed: ${e.message}")
        }
    }
}
