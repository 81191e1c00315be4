/*
 * Tests the Firebase plugin against analytics and performance classes that record what they are
 * handed. `loggedEvents` on the analytics instance and `httpMetrics` on the performance instance
 * let each test read back exactly what the plugin passed on.
 */
package com.tallebex.plugin.android.firebase

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.syvora.game.GodotApp
import com.syvora.game.plugin
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GodotFirebaseTest {
    private lateinit var host: GodotApp
    private lateinit var firebase: GodotFirebase

    @Before
    fun start() {
        host = GodotApp.launch()
        firebase = plugin("Firebase")
    }

    @Test
    fun `log_event maps Godot values onto the Bundle`() {
        firebase.log_event("level_up", Dictionary().apply {
            put("name", "forest")
            put("level", 3)
            put("score", 12_000_000_000L)
            put("time", 1.5)
            put("ratio", 0.5f)
            put("won", true)
            put("items", listOf(1, 2))
            put("none", null)
        })
        val (name, bundle) = FirebaseAnalytics.getInstance(host).loggedEvents.last()
        assertEquals("level_up", name)
        assertEquals("forest", bundle!!.getString("name"))
        assertEquals(3, bundle.getInt("level"))
        assertEquals(12_000_000_000L, bundle.getLong("score"))
        assertEquals(1.5, bundle.getDouble("time"), 0.0)
        // The Float 0.5f is stored as a Double, so getDouble reads it.
        assertEquals(0.5, bundle.getDouble("ratio"), 0.0)
        // Booleans and lists are stored as their `toString` text: true becomes "true", and
        // listOf(1, 2) becomes "[1, 2]".
        assertEquals("true", bundle.getString("won"))
        assertEquals("[1, 2]", bundle.getString("items"))
        // A null value still puts its key into the Bundle.
        assertTrue(bundle.containsKey("none"))
    }

    @Test
    fun `an http trace is stopped once with its response code and payload size`() {
        val traceId = firebase.start_http_trace("https://example.com/scores")
        val metric = FirebasePerformance.getInstance().httpMetrics.last()
        assertEquals("https://example.com/scores" to "GET", metric.url to metric.httpMethod)
        assertTrue(metric.isStarted)
        assertFalse(metric.isStopped)

        firebase.stop_http_trace(traceId, 200, 512)
        assertTrue(metric.isStopped)
        assertEquals(200, metric.responseCode)
        assertEquals(512L, metric.payloadSize)

        // A second stop with other values leaves the first response code in place, so a trace id
        // stops its metric only once.
        firebase.stop_http_trace(traceId, 500, 0)
        assertEquals(200, metric.responseCode)
    }

    @Test
    fun `without an activity at construction there is no performance and traces fail`() {
        // This Godot is never started by a host, so the plugin has no activity at construction.
        // `start_http_trace` then returns an error string in place of a trace id.
        val noHost = GodotFirebase(Godot(host))
        assertEquals("error_no_performance", noHost.start_http_trace("https://example.com/scores"))
    }
}
