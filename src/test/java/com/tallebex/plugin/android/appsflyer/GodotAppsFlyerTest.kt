/*
 * Tests the AppsFlyer plugin, reached through the registry after each test's own host launch. It
 * judges the plugin mostly by the messages logged under the GodotAppsFlyer tag, and by what the
 * AppsFlyer SDK itself then holds.
 */
package com.tallebex.plugin.android.appsflyer

import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.syvora.game.GodotApp
import com.syvora.game.plugin
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GodotAppsFlyerTest {
    private lateinit var host: GodotApp
    private lateinit var appsFlyer: GodotAppsFlyer

    @Before
    fun start() {
        host = GodotApp.launch()
        appsFlyer = plugin("AppsFlyer")
    }

    private fun log() = ShadowLog.getLogsForTag("GodotAppsFlyer").map { it.msg }

    @Test
    fun `start runs once, and log_event sends nothing before it`() {
        appsFlyer.log_event("level_up", Dictionary())
        assertEquals(listOf("AppsFlyer not initialized or started"), log())

        appsFlyer.start("dev-key")
        appsFlyer.start("other-key")
        // `drop(1)` skips the refusal logged by the earlier `log_event`. That leaves the lines
        // from the two start calls: the second call, with another key, only logs that the plugin
        // already started.
        assertEquals(listOf("AppsFlyer started successfully", "AppsFlyer already started"), log().drop(1))
    }

    @Test
    fun `log_event widens Int and Float and turns null into an empty string`() {
        appsFlyer.start("dev-key")
        appsFlyer.log_event("purchase", Dictionary().apply {
            put("count", 3)
            put("price", 0.1f)
            put("item", null)
        })
        val logged = log().last()
        assertTrue(logged, logged.startsWith("Event logged: purchase with values: {"))
        // The Float 0.1f, widened to Double, prints as 0.10000000149011612, its exact binary
        // value. This shows it is widened, not formatted as written. The null value prints as
        // nothing after "item=".
        for (value in listOf("count=3", "price=0.10000000149011612", "item=")) {
            assertTrue(logged, logged.contains(value))
        }
    }

    @Test
    fun `set_customer_user_id reaches the SDK, and get_appsflyer_id returns the SDK's own id`() {
        appsFlyer.set_customer_user_id("player-42")
        assertEquals("player-42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))

        val id = appsFlyer.get_appsflyer_id()
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(host), id)
        // A second call gives the same id, so the id stays stable across calls.
        assertEquals(id, appsFlyer.get_appsflyer_id())
    }
}
