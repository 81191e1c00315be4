package com.syvora.game

import com.syvora.game.engine.ShadowGodotPlugin
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry

/** A plugin as a game script reaches it: from Godot's registry, by name. */
@Suppress("UNCHECKED_CAST")
fun <T : GodotPlugin> plugin(name: String): T = GodotPluginRegistry.getPluginRegistry().getPlugin(name) as T

/** The signals that reached the engine from one plugin, each as its name and then its arguments. */
fun signalsOf(pluginName: String): List<List<Any?>> =
    ShadowGodotPlugin.signals.filter { it.plugin == pluginName }.map { listOf(it.signal) + it.args }
