/*
 * Tests the TikTok plugin against a TikTokBusinessSdk that keeps its config, tracking state and
 * events in static fields, which GodotApp.launch clears. The plugin sets the SDK up at
 * construction from the manifest's meta-data. launchWithoutManifestKeys removes the access token
 * first, so a test can drive the setup through initialize instead.
 */
package com.tallebex.plugin.android.tiktok

import com.syvora.game.GodotApp
import com.syvora.game.plugin
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTAdRevenueEvent
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GodotTikTokTest {
    private fun log() = ShadowLog.getLogsForTag("GodotTikTok").map { it.msg }

    private fun launchWithoutManifestKeys(): GodotTikTok {
        val application = RuntimeEnvironment.getApplication()
        val metaData = shadowOf(application.packageManager)
            .getInternalMutablePackageInfo(application.packageName).applicationInfo!!.metaData
        // This must run before launch, because the plugin reads the meta-data when the host
        // constructs it.
        metaData.remove("com.tallebex.plugin.android.tiktok.ACCESS_TOKEN")
        GodotApp.launch()
        return plugin("TikTok")
    }

    @Test
    fun `the manifest's keys set the SDK up at construction, and tracking starts`() {
        val host = GodotApp.launch()
        val config = TikTokBusinessSdk.config!!
        assertEquals("placeholder-access-token", config.accessToken)
        assertEquals("com.syvora.game", config.applicationId)
        assertEquals("712345678", config.tikTokAppId)
        // The manifest setup turns debug on, while initialize below leaves it off.
        assertTrue(config.debug)
        assertTrue(TikTokBusinessSdk.isTracking)
        assertEquals(host.application, TikTokBusinessSdk.lifecycleApplication)
        // onMainCreate finds the SDK set up.
        assertEquals(listOf("TikTok Business SDK initialized", "TikTok Business SDK already initialized"), log())
    }

    @Test
    fun `initialize sets the SDK up, and nothing before it or with a blank value`() {
        val tikTok = launchWithoutManifestKeys()
        tikTok.log_event("level_up", Dictionary())
        // A blank access token counts as missing, so this call fails and the SDK stays
        // uninitialized. The earlier event was dropped, not queued.
        tikTok.initialize(" ", "com.syvora.game", "712345678")
        assertFalse(TikTokBusinessSdk.isInitialized())
        assertEquals(emptyList<Any>(), TikTokBusinessSdk.pendingEvents)

        tikTok.initialize("token", "com.syvora.game", "712345678")
        assertEquals("token", TikTokBusinessSdk.config!!.accessToken)
        assertFalse(TikTokBusinessSdk.config!!.debug)
        assertTrue(TikTokBusinessSdk.isTracking)
        // The skip message appears twice: once at construction and again in onMainCreate, the same
        // pair of moments as in the test above.
        assertEquals(
            listOf("manifest initialization skipped: missing access token or TikTok app id").let { it + it } + listOf(
                "log_event ignored: TikTok Business SDK is not initialized",
                "initialize failed: missing access token, app id, or TikTok app id",
                "TikTok Business SDK initialized",
            ),
            log(),
        )
    }

    @Test
    fun `log_event turns nested values into JSON, ignores a blank name, and flush hands the events on`() {
        GodotApp.launch()
        val tikTok = plugin<GodotTikTok>("TikTok")
        // A blank name is ignored, so only the next event reaches pendingEvents, as `single()`
        // requires.
        tikTok.log_event(" ", Dictionary())
        tikTok.log_event("level_up", Dictionary().apply {
            put("level", 3)
            put("stats", Dictionary().apply { put("hp", 10) })
            put("tags", mapOf(null to "none"))
            put("items", listOf("sword", null))
            put("boss", null)
        })
        val event = TikTokBusinessSdk.pendingEvents.single()
        assertEquals("level_up", event.eventName)
        val properties = event.properties
        assertEquals(3, properties.getInt("level"))
        assertEquals(10, properties.getJSONObject("stats").getInt("hp"))
        // A null map key becomes the empty-string key in the JSON.
        assertEquals("none", properties.getJSONObject("tags").getString(""))
        // Nulls in lists and null values are kept as JSON null, not dropped.
        assertEquals("[\"sword\",null]", properties.getJSONArray("items").toString())
        assertTrue(properties.has("boss") && properties.isNull("boss"))

        tikTok.flush()
        // flush moves the pending event to flushedEvents and empties the queue.
        assertEquals(listOf(event), TikTokBusinessSdk.flushedEvents)
        assertEquals(emptyList<Any>(), TikTokBusinessSdk.pendingEvents)
    }

    @Test
    fun `ImpressionLevelAdRevenue takes its properties from a nested ad_revenue, else from all`() {
        GodotApp.launch()
        val tikTok = plugin<GodotTikTok>("TikTok")
        tikTok.log_event("ImpressionLevelAdRevenue", Dictionary().apply {
            put("ad_revenue", Dictionary().apply { put("revenue", 0.02) })
            put("placement", "level_end")
        })
        tikTok.log_event("ImpressionLevelAdRevenue", Dictionary().apply { put("revenue", 0.03) })
        val (nested, flat) = TikTokBusinessSdk.pendingEvents
        // This event name yields TTAdRevenueEvent instances.
        assertTrue(nested is TTAdRevenueEvent && flat is TTAdRevenueEvent)
        // With a nested ad_revenue, only its contents become the properties and placement is left
        // out; without one, the whole dictionary is used.
        assertEquals("{\"revenue\":0.02}", nested.properties.toString())
        assertEquals("{\"revenue\":0.03}", flat.properties.toString())
    }
}
