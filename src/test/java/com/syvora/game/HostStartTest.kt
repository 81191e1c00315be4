/*
 * Launches the host and checks that the plugin registry holds exactly the six expected names, each
 * bound to its own class. The names are compared as a set first, so an extra or missing
 * registration fails there, before any per-name lookup; the `!!` below then only applies to names
 * already proven present.
 */
package com.syvora.game

import com.tallebex.plugin.android.appsflyer.GodotAppsFlyer
import com.tallebex.plugin.android.facebook.GodotFacebook
import com.tallebex.plugin.android.firebase.GodotFirebase
import com.tallebex.plugin.android.godotandroidshare.GodotAndroidShare
import com.tallebex.plugin.android.tiktok.GodotTikTok
import com.tallebex.plugin.android.utils.GodotAndroidUtils
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostStartTest {
    @Test
    fun `starting the host registers all six plugins under their names`() {
        GodotApp.launch()

        val registry = GodotPluginRegistry.getPluginRegistry()
        val classes = mapOf(
            "AppsFlyer" to GodotAppsFlyer::class.java,
            "Facebook" to GodotFacebook::class.java,
            "Firebase" to GodotFirebase::class.java,
            "TikTok" to GodotTikTok::class.java,
            "GodotAndroidShare" to GodotAndroidShare::class.java,
            "GodotAndroidUtils" to GodotAndroidUtils::class.java,
        )
        assertEquals(classes.keys, registry.allPlugins.map { it.pluginName }.toSet())
        for ((name, pluginClass) in classes) {
            // This compares the exact runtime class, so a subclass registered under the name would
            // fail.
            assertEquals(pluginClass, registry.getPlugin(name)!!.javaClass)
        }
    }
}
