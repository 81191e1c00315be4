/*
 * Connects a Godot game to the TikTok Business SDK: it starts the SDK from manifest metadata or
 * from an explicit initialize call, then forwards events and flushes. Manifest setup is tried when
 * the plugin is constructed and again in onMainCreate, and both paths end in initializeSdk. The
 * isInitialized and isInitializing flags make repeat calls return early. isInitialized becomes
 * true only in the SDK's asynchronous success callback, so log_event drops any event sent before
 * that. Event arguments are converted recursively from a Godot Dictionary into JSON, and failures
 * are logged rather than thrown.
 */
package com.tallebex.plugin.android.tiktok

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View

import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTAdRevenueEvent
import com.tiktok.appevents.base.TTBaseEvent

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class GodotTikTok(godot: Godot) : GodotPlugin(godot) {
    /**
     * Set only by the success callback or when the SDK already reports itself initialized;
     * log_event checks it.
     */
    private var isInitialized = false
    /**
     * True while an SDK start is running; it blocks a second start until either callback clears
     * it.
     */
    private var isInitializing = false
    /**
     * Set from the debug argument each time a start is attempted, and makes log_event also log the
     * event parameters.
     */
    private var isDebugEnabled = false

    init {
        // The activity may still be null at construction; in that case the attempt is skipped and
        // onMainCreate tries again.
        initializeFromManifest(activity?.applicationContext)
    }

    override fun getPluginName(): String = "TikTok"

    override fun onMainCreate(activity: Activity): View? {
        initializeFromManifest(activity.applicationContext)
        // Returning null adds no view to the main layout.
        return null
    }

    @UsedByGodot
    fun initialize(access_token: String, app_id: String, tiktok_app_id: String, debug: Boolean = false) {
        try {
            val context = activity?.applicationContext
            if (context == null) {
                Log.w(TAG, "initialize failed: activity context is null")
                return
            }

            initializeSdk(context, access_token, app_id, tiktok_app_id, debug)
        } catch (exception: Exception) {
            Log.w(TAG, "initialize failed: ${exception.message}", exception)
        }
    }

    @UsedByGodot
    fun log_event(event_name: String, args: Dictionary) {
        try {
            // Events sent before the success callback are discarded, not queued.
            if (!isInitialized) {
                Log.w(TAG, "log_event ignored: TikTok Business SDK is not initialized")
                return
            }

            if (event_name.isBlank()) {
                Log.w(TAG, "log_event ignored: event name is blank")
                return
            }

            val properties = jsonFromDictionary(args)
            // Only the exact name "ImpressionLevelAdRevenue" is built as an ad revenue event, from
            // the nested "ad_revenue" object when one exists.
            val event = if (event_name == AD_REVENUE_EVENT_NAME) {
                TTAdRevenueEvent.newBuilder(adRevenueProperties(properties)).build()
            } else {
                TTBaseEvent(event_name, properties, null)
            }

            TikTokBusinessSdk.trackTTEvent(event)
            Log.i(TAG, "Event logged: $event_name")
            if (isDebugEnabled) {
                Log.i(TAG, "Event params: ${event.properties}")
            }
        } catch (exception: Exception) {
            Log.w(TAG, "log_event failed: ${exception.message}", exception)
        }
    }

    @UsedByGodot
    fun flush() {
        try {
            // Unlike log_event, this does not check isInitialized; any exception from the SDK is
            // logged.
            TikTokBusinessSdk.flush()
        } catch (exception: Exception) {
            Log.w(TAG, "flush failed: ${exception.message}", exception)
        }
    }

    /**
     * Keys are converted with toString, so a non-string Godot key still becomes a JSON field name.
     */
    private fun jsonFromDictionary(args: Dictionary): JSONObject {
        val json = JSONObject()
        for (key in args.keys) {
            json.put(key.toString(), jsonValue(args[key]))
        }

        return json
    }

    /**
     * Converts one value by its type. Null becomes JSONObject.NULL, so the key stays in the JSON.
     * Plain scalars pass through, Dictionaries, Maps, Iterables and Arrays are converted
     * recursively, and anything else becomes its toString. For example, a list [1, "a"] becomes
     * the JSON array [1,"a"].
     */
    private fun jsonValue(value: Any?): Any? {
        return when (value) {
            null -> JSONObject.NULL
            is String, is Boolean, is Int, is Long, is Double, is Float -> value
            is Dictionary -> jsonFromDictionary(value)
            is Map<*, *> -> {
                val json = JSONObject()
                for ((key, nestedValue) in value) {
                    // A null map key becomes the empty-string field name.
                    json.put(key?.toString() ?: "", jsonValue(nestedValue))
                }

                json
            }
            is Iterable<*> -> {
                val array = JSONArray()
                for (nestedValue in value) {
                    array.put(jsonValue(nestedValue))
                }

                array
            }
            is Array<*> -> {
                val array = JSONArray()
                for (nestedValue in value) {
                    array.put(jsonValue(nestedValue))
                }

                array
            }
            else -> value.toString()
        }
    }

    private fun initializeFromManifest(context: Context?) {
        try {
            if (context == null) {
                Log.w(TAG, "manifest initialization skipped: activity context is null")
                return
            }

            val metadata = manifestMetadata(context)
            if (metadata == null) {
                Log.w(TAG, "manifest initialization skipped: metadata is missing")
                return
            }

            val accessToken = metadata.stringValue(META_ACCESS_TOKEN)
            val tiktokAppId = metadata.stringValue(META_TIKTOK_APP_ID)
            // When no app id is in the manifest, the package name is used instead.
            val appId = metadata.stringValue(META_APP_ID).ifBlank { context.packageName }
            val debug = metadata.booleanValue(META_DEBUG, false)

            // Only the access token and the TikTok app id are required here, because appId already
            // has a fallback.
            if (accessToken.isBlank() || tiktokAppId.isBlank()) {
                Log.w(TAG, "manifest initialization skipped: missing access token or TikTok app id")
                return
            }

            initializeSdk(context, accessToken, appId, tiktokAppId, debug)
        } catch (exception: Exception) {
            Log.w(TAG, "manifest initialization failed: ${exception.message}", exception)
        }
    }

    private fun initializeSdk(
        context: Context,
        accessToken: String,
        appId: String,
        tiktokAppId: String,
        debug: Boolean
    ) {
        // Also checking the SDK's own state covers an SDK started by another path, and the local
        // flag is then synced.
        if (isInitialized || TikTokBusinessSdk.isInitialized()) {
            isInitialized = true
            Log.i(TAG, "TikTok Business SDK already initialized")
            return
        }

        if (isInitializing) {
            Log.i(TAG, "TikTok Business SDK initialization already in progress")
            return
        }

        // initialize reaches this check without manifest defaults, so the app id is tested here as
        // well.
        if (accessToken.isBlank() || appId.isBlank() || tiktokAppId.isBlank()) {
            Log.w(TAG, "initialize failed: missing access token, app id, or TikTok app id")
            return
        }

        // The lifecycle callback is registered only when the application context is an
        // Application.
        val application = context.applicationContext as? Application
        if (application != null) {
            TikTokBusinessSdk.registerEDPLifecycleCallback(application)
        }

        val config = TikTokBusinessSdk.TTConfig(context, accessToken)
            .setAppId(appId)
            .setTTAppId(tiktokAppId)

        if (debug) {
            config.openDebugMode()
        }

        // isInitializing is set before initializeSdk is called, so a start requested while this
        // one is running returns early.
        isDebugEnabled = debug
        isInitializing = true
        TikTokBusinessSdk.initializeSdk(config, object : TikTokBusinessSdk.TTInitCallback {
            override fun success() {
                isInitialized = true
                isInitializing = false
                // Tracking starts only after the SDK reports success.
                TikTokBusinessSdk.startTrack()
                Log.i(TAG, "TikTok Business SDK initialized")
            }

            override fun fail(code: Int, msg: String) {
                isInitialized = false
                isInitializing = false
                Log.w(TAG, "TikTok Business SDK initialization failed: $code $msg")
            }
        })
    }

    /**
     * Returns the application's meta-data Bundle, which is null when the manifest declares no
     * meta-data.
     */
    private fun manifestMetadata(context: Context): Bundle? {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        return applicationInfo.metaData
    }

    /**
     * Any stored type is turned into text, and a missing key gives "".
     */
    private fun Bundle.stringValue(key: String): String = get(key)?.toString() ?: ""

    /**
     * A Boolean is used as is. A String counts as true only for "true" in any case, so "yes" gives
     * false. Any other type, or a missing key, gives defaultValue.
     */
    private fun Bundle.booleanValue(key: String, defaultValue: Boolean): Boolean {
        val value = get(key) ?: return defaultValue
        return when (value) {
            is Boolean -> value
            is String -> value.equals("true", ignoreCase = true)
            else -> defaultValue
        }
    }

    private fun adRevenueProperties(properties: JSONObject): JSONObject {
        // Uses the nested "ad_revenue" object if present, otherwise all properties. For example,
        // {"ad_revenue":{"value":1}} yields {"value":1}, while {"value":1} is passed through
        // whole.
        return properties.optJSONObject(AD_REVENUE_PROPERTY_NAME) ?: properties
    }

    companion object {
        private const val TAG = "GodotTikTok"
        private const val AD_REVENUE_EVENT_NAME = "ImpressionLevelAdRevenue"
        private const val AD_REVENUE_PROPERTY_NAME = "ad_revenue"
        private const val META_ACCESS_TOKEN = "com.tallebex.plugin.android.tiktok.ACCESS_TOKEN"
        private const val META_APP_ID = "com.tallebex.plugin.android.tiktok.APP_ID"
        private const val META_TIKTOK_APP_ID = "com.tallebex.plugin.android.tiktok.TIKTOK_APP_ID"
        private const val META_DEBUG = "com.tallebex.plugin.android.tiktok.DEBUG"
    }
}
