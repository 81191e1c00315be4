/*
 * Nothing here asserts, so the test fails only if a call throws; it is a printed tour of the
 * plugins. Each call looks the plugin up in the registry by name and finds its public method by
 * reflection, the same path a game script takes.
 */
package com.syvora.game

import com.syvora.game.engine.ShadowGodotPlugin
import org.godotengine.godot.Dictionary
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the host, then calls each plugin by name as a game script does and prints
 * what comes back and the signals that reached the engine.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        GodotApp.launch()
        val registry = GodotPluginRegistry.getPluginRegistry()
        println("Plugins: ${registry.allPlugins.map { it.pluginName }.sorted()}")

        call("AppsFlyer", "start", "example-dev-key")
        call("AppsFlyer", "get_appsflyer_id")
        call("Facebook", "initialize", "1234567890")
        call("Facebook", "get_anonymous_id")
        call("Firebase", "start_http_trace", "https://example.com/scores")
        call("TikTok", "log_event", "level_up", Dictionary().apply { put("level", 3) })
        call("GodotAndroidShare", "shareText", "I reached level 3!", "Syvora")
        call("GodotAndroidUtils", "isGooglePlayStoreAvailable")
        call("GodotAndroidUtils", "requestInAppReview")
    }

    private fun call(pluginName: String, methodName: String, vararg args: Any) {
        val plugin = plugin<GodotPlugin>(pluginName)
        // The method is matched by name and argument count only. If two overloads share the count,
        // the one found first in getMethods order is used. If none matches, `first` throws
        // NoSuchElementException.
        val method = plugin.javaClass.methods.first { it.name == methodName && it.parameterCount == args.size }
        // The signals list is shared by the whole process. Noting its size before the call lets
        // the loop below print only what this call emitted.
        val before = ShadowGodotPlugin.signals.size
        val result = method.invoke(plugin, *args)
        println("$pluginName.$methodName(${args.joinToString()}) -> ${result ?: "(no value)"}")
        for (signal in ShadowGodotPlugin.signals.drop(before)) {
            println("  signal ${signal.plugin}.${signal.signal}${signal.args}")
        }
    }
}
