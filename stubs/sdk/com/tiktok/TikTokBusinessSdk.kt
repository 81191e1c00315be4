// Stand-in for the TikTok Business SDK, which no registry serves: an ad and analytics service, so
// it only keeps and logs what GodotTikTok hands it. Nothing is sent over the network.
package com.tiktok

import android.app.Application
import android.content.Context
import android.util.Log
import com.tiktok.appevents.base.TTBaseEvent

object TikTokBusinessSdk {
    private const val TAG = "TikTokBusinessSdk"

    /** The config of the successful initializeSdk call, null before it. */
    var config: TTConfig? = null
        private set
    var lifecycleApplication: Application? = null
        private set
    var isTracking = false
        private set
    /** Events tracked since the last flush. */
    val pendingEvents = mutableListOf<TTBaseEvent>()
    /** Events that flush handed on, in order. */
    val flushedEvents = mutableListOf<TTBaseEvent>()

    fun isInitialized(): Boolean = config != null

    fun registerEDPLifecycleCallback(application: Application) {
        lifecycleApplication = application
    }

    fun initializeSdk(config: TTConfig, callback: TTInitCallback) {
        if (config.accessToken.isBlank() || config.applicationId.isBlank() || config.tikTokAppId.isBlank()) {
            callback.fail(1, "access token, app id and TikTok app id are required")
            return
        }
        this.config = config
        Log.i(TAG, "initialized: app ${config.applicationId}, TikTok app ${config.tikTokAppId}, debug ${config.debug}")
        callback.success()
    }

    fun startTrack() {
        isTracking = true
    }

    fun trackTTEvent(event: TTBaseEvent) {
        pendingEvents += event
        Log.i(TAG, "tracked ${event.eventName}: ${event.properties}")
    }

    /** Hands the pending events on once the SDK is initialized and tracking. */
    fun flush() {
        if (!isInitialized() || !isTracking) return
        Log.i(TAG, "flushed ${pendingEvents.size} events")
        flushedEvents += pendingEvents
        pendingEvents.clear()
    }

    /** A new process: what a test starts from. */
    internal fun reset() {
        config = null
        lifecycleApplication = null
        isTracking = false
        pendingEvents.clear()
        flushedEvents.clear()
    }

    class TTConfig(val context: Context, val accessToken: String) {
        var applicationId = ""
            private set
        var tikTokAppId = ""
            private set
        var debug = false
            private set

        fun setAppId(appId: String) = apply { applicationId = appId }

        fun setTTAppId(ttAppId: String) = apply { tikTokAppId = ttAppId }

        fun openDebugMode() = apply { debug = true }
    }

    interface TTInitCallback {
        fun success()

        fun fail(code: Int, msg: String)
    }
}
