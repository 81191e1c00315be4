/*
 * Lets Godot scripts share text, images and files and open files on Android. Each exposed method
 * passes its arguments unchanged to a SharingProxy built from the same Godot instance, and
 * canOpenFile returns the proxy's answer as it is. The two signals declared in the companion
 * object are registered through getPluginSignals, so Godot can connect to them under these names.
 */
package com.tallebex.plugin.android.godotandroidshare

import com.tallebex.plugin.android.godotandroidshare.sharing.SharingProxy

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidShare(godot: Godot): GodotPlugin(godot) {
    companion object {
        /**
         * Signal argument types must match what is emitted: shareStarted carries (Boolean, String)
         * and shareCompleted carries (Boolean, String, String); javaObjectType gives the boxed Boolean.
         */
        val shareStarted = SignalInfo("shareStarted", Boolean::class.javaObjectType, String::class.java)
        val shareCompleted = SignalInfo("shareCompleted", Boolean::class.javaObjectType, String::class.java, String::class.java)
    }

    /**
     * Created once with the plugin and shared by every call, so each share and open request goes
     * through this one instance.
     */
    private val sharingProxy = SharingProxy(godot)

    override fun getPluginName() = "GodotAndroidShare"

    /**
     * Both signals must appear in this set for Godot to accept them when they are emitted under
     * these names.
     */
    override fun getPluginSignals() = setOf(shareStarted, shareCompleted)

    @UsedByGodot
    fun shareText(text: String, subject: String = "") {
        sharingProxy.shareText(text, subject)
    }

    @UsedByGodot
    fun shareImage(imagePath: String, caption: String = "") {
        sharingProxy.shareImage(imagePath, caption)
    }

    @UsedByGodot
    fun shareMultipleImages(imagePaths: Array<String>, caption: String = "") {
        sharingProxy.shareMultipleImages(imagePaths, caption)
    }

    @UsedByGodot
    fun shareFile(filePath: String, mimeType: String, subject: String = "") {
        sharingProxy.shareFile(filePath, mimeType, subject)
    }

    @UsedByGodot
    fun shareTextAndImage(text: String, imagePath: String, subject: String = "") {
        sharingProxy.shareTextAndImage(text, imagePath, subject)
    }

    @UsedByGodot
    fun openFile(filePath: String) {
        sharingProxy.openFile(filePath)
    }

    @UsedByGodot
    fun openFileLocation(filePath: String) {
        sharingProxy.openFileLocation(filePath)
    }

    @UsedByGodot
    fun canOpenFile(filePath: String): Boolean {
        return sharingProxy.canOpenFile(filePath)
    }
}
