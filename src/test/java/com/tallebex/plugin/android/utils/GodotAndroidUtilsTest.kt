/*
 * Tests the utils plugin through the signals it sends to the engine and the packages Robolectric's
 * package manager lists. Play Store availability turns on whether the com.android.vending package
 * is installed, so installPlayStore switches it on for the rest of a test.
 */
package com.tallebex.plugin.android.utils

import android.content.pm.PackageInfo
import android.os.Looper
import com.syvora.game.GodotApp
import com.syvora.game.plugin
import com.syvora.game.signalsOf
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GodotAndroidUtilsTest {
    private lateinit var host: GodotApp
    private lateinit var utils: GodotAndroidUtils

    @Before
    fun start() {
        host = GodotApp.launch()
        utils = plugin("GodotAndroidUtils")
    }

    private fun installPlayStore() =
        shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })

    @Test
    fun `isGooglePlayStoreAvailable tells whether the Play Store package is installed`() {
        assertFalse(utils.isGooglePlayStoreAvailable())
        installPlayStore()
        assertTrue(utils.isGooglePlayStoreAvailable())
    }

    @Test
    fun `requestInAppReview is requested, then the review library's failure is reported`() {
        installPlayStore()
        utils.requestInAppReview()
        // This runs the tasks queued on the main looper, so the review flow's result is handled
        // before the signals are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                listOf("in_app_review_requested"),
                listOf("in_app_review_failed", GodotAndroidUtils.ERROR_REQUEST_FLOW_FAILED, "Google Play Store is not found"),
            ),
            signalsOf("GodotAndroidUtils"),
        )
    }

    @Test
    fun `requestInAppReview without the Play Store fails without a request`() {
        // Without the package, no request is made: there is one failure signal and no
        // in_app_review_requested.
        utils.requestInAppReview()
        assertEquals(
            listOf(listOf(
                "in_app_review_failed",
                GodotAndroidUtils.ERROR_PLAY_STORE_NOT_FOUND,
                "Google Play Store is not available on this device",
            )),
            signalsOf("GodotAndroidUtils"),
        )
    }

    @Test
    fun `requestInAppReview without an activity fails at once`() {
        // A Godot instance that no host has started yet has no activity.
        val noHost = GodotAndroidUtils(Godot(host)).apply { onRegisterPluginWithGodotNative() }
        noHost.requestInAppReview()
        assertEquals(
            listOf("in_app_review_failed", GodotAndroidUtils.ERROR_NO_ACTIVITY, "Activity is not available"),
            signalsOf("GodotAndroidUtils").single(),
        )
        assertFalse(noHost.isGooglePlayStoreAvailable())
    }
}
