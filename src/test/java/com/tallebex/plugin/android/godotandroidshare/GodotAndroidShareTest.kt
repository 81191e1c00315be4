/*
 * Tests the share plugin through the activities it starts, as Robolectric records them, and the
 * signals it sends to the engine. Every share starts a chooser that wraps the real intent in
 * EXTRA_INTENT. Files are written under the host's filesDir, and contentUri gives the URI the
 * provider's files path yields for the same name.
 */
package com.tallebex.plugin.android.godotandroidshare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.syvora.game.GodotApp
import com.syvora.game.plugin
import com.syvora.game.signalsOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GodotAndroidShareTest {
    private lateinit var host: GodotApp
    private lateinit var share: GodotAndroidShare

    @Before
    fun start() {
        host = GodotApp.launch()
        share = plugin("GodotAndroidShare")
    }

    /**
     * Parent folders are made first so names such as docs/guide.pdf work.
     */
    private fun file(name: String) = File(host.filesDir, name).apply {
        parentFile!!.mkdirs()
        writeText("data")
    }

    /**
     * This only builds the path and writes nothing, so the plugin meets a missing file.
     */
    private fun missing(name: String) = File(host.filesDir, name).path

    private fun contentUri(name: String) = Uri.parse("content://com.syvora.game.fileprovider/files/$name")

    /** The chooser that was started, and the intent it offers. */
    private fun startedChooser(): Pair<Intent, Intent> {
        // nextStartedActivity removes what it returns, so choosers are read in the order they were
        // started, and it returns null when none is left.
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser to chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * A successful share signals twice: shareStarted with true and its kind, then shareCompleted
     * with true, the kind and an empty error text.
     */
    private fun succeeded(kind: String) =
        listOf(listOf("shareStarted", true, kind), listOf("shareCompleted", true, kind, ""))

    @Test
    fun `shareText sends the text and the subject only when it is not empty`() {
        share.shareText("I reached level 3!", "")
        val (_, plain) = startedChooser()
        assertEquals(Intent.ACTION_SEND, plain.action)
        assertEquals("text/plain", plain.type)
        assertEquals("I reached level 3!", plain.getStringExtra(Intent.EXTRA_TEXT))
        // An empty subject leaves EXTRA_SUBJECT out rather than sending an empty string.
        assertFalse(plain.hasExtra(Intent.EXTRA_SUBJECT))

        share.shareText("Again", "Syvora")
        assertEquals("Syvora", startedChooser().second.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(succeeded("text") + succeeded("text"), signalsOf("GodotAndroidShare"))
    }

    @Test
    fun `shareImage and shareTextAndImage send a readable content uri, and report a missing image`() {
        file("shot.png")
        share.shareImage(File(host.filesDir, "shot.png").path, "caption")
        val (_, image) = startedChooser()
        assertEquals("image/*", image.type)
        assertEquals(contentUri("shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("caption", image.getStringExtra(Intent.EXTRA_TEXT))
        // The read grant lets the receiving app open the content URI.
        assertTrue(image.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        share.shareTextAndImage("Look", File(host.filesDir, "shot.png").path, "Syvora")
        val (_, both) = startedChooser()
        assertEquals("Look", both.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Syvora", both.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(contentUri("shot.png"), both.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        share.shareImage(missing("none.png"))
        share.shareTextAndImage("Look", missing("none.png"))
        // Neither missing-image call starts an activity. Each sends only a failed shareCompleted
        // with its reason, and no shareStarted comes before it.
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals(
            succeeded("image") + succeeded("text_image") + listOf(
                listOf("shareCompleted", false, "image", "Image file does not exist"),
                listOf("shareCompleted", false, "text_image", "Image file does not exist"),
            ),
            signalsOf("GodotAndroidShare"),
        )
    }

    @Test
    fun `shareMultipleImages skips missing paths and fails when none is left`() {
        file("a.png")
        // Of one missing path and one present path, the missing one is skipped. The stream list
        // holds only a.png's URI, and the share still succeeds.
        share.shareMultipleImages(arrayOf(missing("gone.png"), File(host.filesDir, "a.png").path), "")
        val (_, images) = startedChooser()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.action)
        assertEquals(
            listOf(contentUri("a.png")),
            images.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java),
        )

        // Here nothing is left after skipping, so no chooser starts and the images kind fails.
        share.shareMultipleImages(arrayOf(missing("gone.png")), "")
        assertEquals(
            succeeded("images") + listOf(listOf("shareCompleted", false, "images", "No valid image files found")),
            signalsOf("GodotAndroidShare"),
        )
    }

    @Test
    fun `shareFile sends the mime type as given`() {
        file("save.dat")
        share.shareFile(File(host.filesDir, "save.dat").path, "application/x-syvora-save", "Save")
        val (_, sent) = startedChooser()
        assertEquals("application/x-syvora-save", sent.type)
        assertEquals(contentUri("save.dat"), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(succeeded("file"), signalsOf("GodotAndroidShare"))
    }

    @Test
    fun `openFile and openFileLocation start a chooser with their initial intents, and report a missing file`() {
        // In a folder: the folder, too, must lie under a root of the provider's paths.
        val pdf = file("docs/guide.pdf")
        share.openFile(pdf.path)
        val (chooser, view) = startedChooser()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(contentUri("docs/guide.pdf"), view.data)
        // openFile is given no type, yet the view intent carries application/pdf for the .pdf
        // file.
        assertEquals("application/pdf", view.type)
        val openIntents = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
        // The four offered alternatives carry the file's type, any type, the type again, and a
        // generic binary type.
        assertEquals(
            listOf("application/pdf", "*/*", "application/pdf", "application/octet-stream"),
            openIntents.map { it.type },
        )
        // Each entry offers the content URI that the read grant covers, never a file:// URI.
        assertEquals(List(4) { contentUri("docs/guide.pdf") }, openIntents.map { it.data })

        share.openFileLocation(pdf.path)
        val (locationChooser, send) = startedChooser()
        assertEquals(Intent.ACTION_SEND, send.action)
        val locationIntents = locationChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!
        // The alternatives for the location are a send, a view, a get-content and two more views.
        // The first view carries the resource/folder type.
        assertEquals(
            listOf(Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_GET_CONTENT, Intent.ACTION_VIEW, Intent.ACTION_VIEW),
            locationIntents.map { it.action },
        )
        assertEquals("resource/folder", locationIntents[1].type)

        share.openFile(missing("gone.pdf"))
        share.openFileLocation(missing("gone.pdf"))
        assertEquals(
            succeeded("open_file") + succeeded("open_location") + listOf(
                listOf("shareCompleted", false, "open_file", "File does not exist"),
                listOf("shareCompleted", false, "open_location", "File does not exist"),
            ),
            signalsOf("GodotAndroidShare"),
        )
    }

    @Test
    fun `canOpenFile is true only for an existing file that an installed app handles`() {
        val pdf = file("guide.pdf")
        assertFalse(share.canOpenFile(missing("gone.pdf")))
        // An existing file is not enough: with no installed app that views its type, canOpenFile
        // is false.
        assertFalse(share.canOpenFile(pdf.path))

        val viewer = ComponentName("com.example.viewer", "com.example.viewer.ViewActivity")
        shadowOf(host.packageManager).addActivityIfNotPresent(viewer)
        // A viewer for ACTION_VIEW with the default category and the pdf type is enough for the
        // file to count as openable.
        shadowOf(host.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/pdf")
        })
        assertTrue(share.canOpenFile(pdf.path))
        // None of the canOpenFile checks sent a signal.
        assertEquals(emptyList<Any>(), signalsOf("GodotAndroidShare"))
    }
}
