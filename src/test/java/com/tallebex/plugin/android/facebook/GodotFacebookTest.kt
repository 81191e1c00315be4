/*
 * Tests the Facebook plugin on a freshly launched host. It checks the SDK's own state and the
 * messages logged under the GodotFacebook tag. `log()` drops the first such message, which the
 * launch itself produces, so each list starts with what the test's own calls logged.
 */
package com.tallebex.plugin.android.facebook

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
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
class GodotFacebookTest {
    private lateinit var host: GodotApp
    private lateinit var facebook: GodotFacebook

    @Before
    fun start() {
        host = GodotApp.launch()
        facebook = plugin("Facebook")
    }

    private fun log() = ShadowLog.getLogsForTag("GodotFacebook").map { it.msg }.drop(1) // after "Facebook SDK ready"

    @Test
    fun `initialize activates the SDK once, with explicit flushing`() {
        assertEquals("1234567890", FacebookSdk.getApplicationId()) // from the manifest, by the init provider
        facebook.initialize("1234567890")
        facebook.initialize("1234567890")
        assertEquals(listOf("Facebook SDK activated", "Facebook SDK already initialized"), log())
        // With EXPLICIT_ONLY the SDK does not send queued events on its own schedule; they go out
        // when flush is called.
        assertEquals(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY, AppEventsLogger.getFlushBehavior())
    }

    @Test
    fun `log_event logs a subscription's purchase too, when its amount and currency parse`() {
        facebook.log_event("Subscribe", Dictionary().apply {
            put("price", "4.99")
            put("currency", " usd ")
        })
        facebook.log_event("subscription", Dictionary().apply {
            put("amount", 4.99)
            put("currency", "zzz")
        })
        facebook.log_event("level_up", Dictionary().apply {
            put("amount", 4.99)
            put("currency", "usd")
        })
        val logged = log()
        // The price arrives as the string "4.99" and the currency as a padded lower-case " usd ".
        // Both are accepted, and the currency comes out trimmed and upper-cased as USD.
        assertEquals("Subscription purchase logged: 4.99 USD", logged[1])
        // There are four lines in all. Subscribe gives two: its event, then its purchase.
        // "subscription" gives one, since its currency zzz yields no purchase line. level_up gives
        // one; it is not a subscription event, although it carries an amount and a currency.
        assertEquals(4, logged.size)
        // An unparsable currency only drops the purchase line; the `log_event` call as a whole
        // does not fail.
        assertTrue(logged.none { it.startsWith("log_event failed") })
    }

    @Test
    fun `log_event_with_value logs the event with its value`() {
        facebook.log_event_with_value("level_up", 2.5, Dictionary().apply { put("level", 3) })
        assertEquals(listOf("Event logged with value: level_up value=2.5 parameters=Bundle[{level=3}]"), log())
    }

    @Test
    fun `log_purchase logs a known currency and nothing for an unknown one`() {
        facebook.log_purchase(9.99, "EUR", "gems_100", "consumable")
        facebook.log_purchase(9.99, "eur")
        assertEquals("Purchase logged: 9.99 EUR", log()[0])
        // `log_purchase` does not upper-case its currency the way the subscription path above
        // does. So "eur" fails, and the failure is logged rather than thrown.
        assertTrue(log()[1], log()[1].startsWith("log_purchase failed"))
    }

    @Test
    fun `log_app_install and log_app_open log the activation event`() {
        facebook.log_app_install()
        facebook.log_app_open()
        assertEquals(listOf("App install event logged", "App open event logged"), log())
    }

    @Test
    fun `set_user_id reaches the SDK, flush flushes, and get_anonymous_id returns the SDK's id`() {
        facebook.set_user_id("player-42")
        // The SDK stores the id on its own analytics thread.
        val deadline = System.currentTimeMillis() + 5_000
        // This polls every 10 ms for up to five seconds. If the deadline passes, the assertion
        // below reports the value actually found.
        while (AppEventsLogger.getUserID() != "player-42" && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("player-42", AppEventsLogger.getUserID())
        facebook.flush()
        assertEquals(listOf("User ID set: player-42", "Events flushed"), log())
        assertEquals(AppEventsLogger.getAnonymousAppDeviceGUID(host), facebook.get_anonymous_id())
    }
}
