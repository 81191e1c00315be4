// Stand-in for the native side of the Godot engine (libgodot_android.so, which cannot load on a
// JVM): Robolectric shadows over the real Godot library's classes. A singleton registers, signals
// are kept as the script side would receive them, and render-thread work runs at once.
package com.syvora.game.engine

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** One signal that reached the engine. */
data class EmittedSignal(val plugin: String, val signal: String, val args: List<Any?>)

@Implements(GodotPlugin::class)
class ShadowGodotPlugin {
    companion object {
        /** Every signal emitted since the process started, in order. */
        @JvmField
        val signals = mutableListOf<EmittedSignal>()

        @Implementation
        @JvmStatic
        protected fun nativeRegisterSingleton(name: String, plugin: Any): Boolean = true

        @Implementation
        @JvmStatic
        protected fun nativeEmitSignal(pluginName: String, signalName: String, signalParams: Array<Any?>) {
            signals += EmittedSignal(pluginName, signalName, signalParams.toList())
        }

        /** A new process: no signals, and a registry that loads the plugins anew. */
        fun reset() {
            signals.clear()
            ReflectionHelpers.setStaticField(GodotPluginRegistry::class.java, "instance", null)
        }
    }
}

@Implements(Godot::class)
class ShadowGodot {
    /**
     * This runs the action at once on the calling thread, so a test sees its effect as soon as the
     * plugin call returns. Godot itself queues it for the render thread.
     */
    @Implementation
    fun runOnRenderThread(action: Runnable) = action.run()
}
