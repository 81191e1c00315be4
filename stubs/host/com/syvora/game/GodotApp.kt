// Stand-in for the export template's activity, the plugins' host: it starts the real Godot library
// as the template does, then does for each plugin what the engine does once its render view is up.
package com.syvora.game

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Bundle
import com.syvora.game.engine.ShadowGodotPlugin
import com.tiktok.TikTokBusinessSdk
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class GodotApp : Activity(), GodotHost {
    private lateinit var godot: Godot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        godot = Godot(this)
        // The registry reads the org.godotengine.plugin.v2.* meta-data and constructs each plugin.
        godot.onCreate(this)
        for (plugin in GodotPluginRegistry.getPluginRegistry().allPlugins) {
            plugin.onMainCreate(this)
            plugin.onRegisterPluginWithGodotNative()
        }
    }

    override fun getActivity(): Activity = this

    override fun getGodot(): Godot = godot

    companion object {
        /**
         * Starts the app as a device does: in a new process, where the engine and the TikTok stand-in
         * begin empty, the manifest's content providers first, then this activity.
         */
        fun launch(): GodotApp {
            ShadowGodotPlugin.reset()
            TikTokBusinessSdk.reset()
            val context = RuntimeEnvironment.getApplication()
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            for (provider in info.providers.orEmpty()) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            }
            return Robolectric.buildActivity(GodotApp::class.java).setup().get()
        }
    }
}
