package com.tallebex.plugin.android.godotandroidshare.sharing

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.tallebex.plugin.android.godotandroidshare.GodotAndroidShare
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin

// Godot 4.3 declares getActivity() as a Kotlin function, which Kotlin does not read as a property.
private val Godot.activity get() = getActivity()

/**
 * Handles sharing-related operations for the plugin
 */
class SharingProxy(private val godot: Godot) {
    /**
     * Every public operation except canOpenFile reports through the GodotAndroidShare signals
     * shareStarted(success, kind) and shareCompleted(success, kind, error), using the kind tags
     * "text", "image", "images", "file", "text_image", "open_file" and "open_location".
     */
    private val tag = "SharingProxy"

    /**
     * Shares plain text content
     * @param text The text to share
     * @param subject Optional subject/title for the shared content
     */
    fun shareText(text: String, subject: String = "") {
        Log.d(tag, "Sharing text: $text")

        try {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)

                // An empty subject is left out entirely rather than sent as an empty extra.
                if (subject.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }
            }

            // The chooser title is a fixed string and is not taken from the arguments.
            val chooserIntent = Intent.createChooser(shareIntent, "分享文本").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Start the share activity
            godot.activity?.startActivity(chooserIntent)
            
            // Success is signalled immediately after starting the chooser
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareStarted, true, "text")
            // Completion is emitted as soon as startActivity returns, so success here means only
            // that the chooser was launched. Whether the user picked a target or cancelled is
            // never reported. The last argument is the error text, which is empty on success.
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, true, "text", "")

            Log.d(tag, "Text sharing started and completed (immediate callback)")
        } catch (e: Exception) {
            Log.e(tag, "Failed to share text: ${e.message}", e)
            // Failure paths emit shareCompleted only, never shareStarted, so listeners must handle
            // a failure without waiting for a start signal.
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "text", e.message ?: "Unknown error")
        }
    }

    /**
     * Shares an image from local file storage
     * @param imagePath Absolute path to the image file in local storage
     * @param caption Optional caption for the image
     */
    fun shareImage(imagePath: String, caption: String = "") {
        Log.d(tag, "Sharing image: $imagePath")

        try {
            val imageFile = File(imagePath)
            // File.exists() is also true for a directory, so only a missing path is rejected here.
            if (!imageFile.exists()) {
                Log.e(tag, "Image file does not exist: $imagePath")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "image", "Image file does not exist")
                return
            }

            // The authority must match the FileProvider declared for this package. getUriForFile
            // throws for a file outside that provider's configured paths, and a null activity
            // throws at the !!. Both cases land in the catch below as a failed "image" share.
            val imageUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                imageFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // The wildcard type is used whatever the file's real format, and the extension is
                // not inspected here.
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)

                if (caption.isNotEmpty()) {
                    putExtra(Intent.EXTRA_TEXT, caption)
                }

                // The read grant lets the chosen app open the content URI. The chooser carries the
                // grant over from this target intent.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, "分享图片").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Start the share activity
            godot.activity?.startActivity(chooserIntent)
            
            // Success is signalled immediately after starting the chooser
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareStarted, true, "image")
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, true, "image", "")

            Log.d(tag, "Image sharing started and completed (immediate callback)")
        } catch (e: Exception) {
            Log.e(tag, "Failed to share image: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "image", e.message ?: "Unknown error")
        }
    }

    /**
     * Shares multiple images from local file storage
     * @param imagePaths Array of absolute paths to image files in local storage
     * @param caption Optional caption for the images
     */
    fun shareMultipleImages(imagePaths: Array<String>, caption: String = "") {
        Log.d(tag, "Sharing multiple images: ${imagePaths.contentToString()}")

        try {
            val imageUris = ArrayList<Uri>()

            // A missing path is skipped with a warning rather than failing the share, and the URIs
            // keep the order of imagePaths. A getUriForFile failure on any single path still
            // aborts the whole share through the outer catch.
            imagePaths.forEach { imagePath ->
                val imageFile = File(imagePath)
                if (imageFile.exists()) {
                    val imageUri = FileProvider.getUriForFile(
                        godot.activity!!,
                        "${godot.activity!!.packageName}.fileprovider",
                        imageFile
                    )
                    imageUris.add(imageUri)
                } else {
                    Log.w(tag, "Image file does not exist, skipping: $imagePath")
                }
            }

            // This is reached for an empty array as well as when every path is missing.
            if (imageUris.isEmpty()) {
                Log.e(tag, "No valid image files found")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "images", "No valid image files found")
                return
            }

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND_MULTIPLE
                type = "image/*"
                // An ArrayList is required here because putParcelableArrayListExtra takes an
                // ArrayList, not any List.
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)

                if (caption.isNotEmpty()) {
                    putExtra(Intent.EXTRA_TEXT, caption)
                }

                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, "分享图片").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Start the share activity
            godot.activity?.startActivity(chooserIntent)
            
            // Success is signalled immediately after starting the chooser
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareStarted, true, "images")
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, true, "images", "")

            Log.d(tag, "Multiple images sharing started and completed (immediate callback)")
        } catch (e: Exception) {
            Log.e(tag, "Failed to share multiple images: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "images", e.message ?: "Unknown error")
        }
    }

    /**
     * Shares a file from local file storage
     * @param filePath Absolute path to the file in local storage
     * @param mimeType MIME type of the file
     * @param subject Optional subject/title for the shared content
     */
    fun shareFile(filePath: String, mimeType: String, subject: String = "") {
        Log.d(tag, "Sharing file: $filePath with MIME type: $mimeType")

        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(tag, "File does not exist: $filePath")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "file", "File does not exist")
                return
            }

            val fileUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // mimeType goes into the intent unchanged; it is neither checked nor derived from
                // the file.
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, fileUri)

                if (subject.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }

                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, "分享文件").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Start the share activity
            godot.activity?.startActivity(chooserIntent)
            
            // Success is signalled immediately after starting the chooser
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareStarted, true, "file")
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, true, "file", "")

            Log.d(tag, "File sharing started and completed (immediate callback)")
        } catch (e: Exception) {
            Log.e(tag, "Failed to share file: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "file", e.message ?: "Unknown error")
        }
    }

    /**
     * Shares a block of text and an image
     * @param text The text to share
     * @param imagePath Absolute path to the image file in local storage
     * @param subject Optional subject/title for the shared content
     */
    fun shareTextAndImage(text: String, imagePath: String, subject: String = "") {
        Log.d(tag, "Sharing text and image: $text, $imagePath")

        try {
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                Log.e(tag, "Image file does not exist: $imagePath")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "text_image", "Image file does not exist")
                return
            }

            val imageUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                imageFile
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_STREAM, imageUri)

                if (subject.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }

                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooserIntent = Intent.createChooser(shareIntent, "分享内容").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Start the share activity
            godot.activity?.startActivity(chooserIntent)
            
            // Success is signalled immediately after starting the chooser
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareStarted, true, "text_image")
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, true, "text_image", "")

            Log.d(tag, "Text and image sharing started and completed (immediate callback)")
        } catch (e: Exception) {
            Log.e(tag, "Failed to share text and image: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "text_image", e.message ?: "Unknown error")
        }
    }

    /**
     * Opens a file using its associated application
     * @param filePath Absolute path to the file in local storage
     */
    fun openFile(filePath: String) {
        Log.d(tag, "Opening file: $filePath")

        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(tag, "File does not exist: $filePath")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_file", "File does not exist")
                return
            }

            val fileUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                file
            )

            // Determine MIME type based on file extension
            val mimeType = getMimeType(filePath)
            
            Log.d(tag, "Using MIME type: $mimeType for file: $filePath")

            // Create multiple intents to try different approaches
            val intents = mutableListOf<Intent>()
            
            // Intent 1: Specific MIME type
            val intent1 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent1)
            
            // Intent 2: Generic MIME type
            val intent2 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent2)
            
            // Intent 3: the content URI with the specific MIME type (another app can't read a
            // file:// URI to this app's files, and the read grant applies only to content URIs)
            val intent3 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent3)
            
            // Intent 4: the content URI with a generic binary type
            val intent4 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, "application/octet-stream")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent4)

            // Create a chooser with the first intent
            val chooserIntent = Intent.createChooser(intents[0], "选择应用打开文件").apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Try to start the chooser intent
            try {
                // This inner try separates launch failures from setup failures, which go to the
                // outer catch. A SecurityException is reported with a fixed message instead of its
                // own. Neither inner catch passes the throwable to the log, so no stack trace is
                // recorded.
                godot.activity?.startActivity(chooserIntent)
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareStarted, true, "open_file")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, true, "open_file", "")
                Log.d(tag, "File opened with chooser")
            } catch (e: SecurityException) {
                // Handle security restrictions
                Log.e(tag, "Security exception when opening file (possibly blocked by system): ${e.message}")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_file", "File opening blocked by system security policy")
            } catch (e: Exception) {
                Log.e(tag, "Failed to open file with chooser: ${e.message}")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_file", e.message ?: "Unknown error")
            }
        } catch (e: Exception) {
            Log.e(tag, "Failed to open file: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "open_file", e.message ?: "Unknown error")
        }
    }

    /**
     * Opens a file location in the file manager
     * @param filePath Absolute path to the file in local storage
     */
    fun openFileLocation(filePath: String) {
        Log.d(tag, "Opening file location: $filePath")

        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(tag, "File does not exist: $filePath")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_location", "File does not exist")
                return
            }

            // Get the file URI using FileProvider
            val fileUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                file
            )

            // Determine MIME type based on file extension
            val mimeType = getMimeType(filePath)
            
            Log.d(tag, "Sharing file with MIME type: $mimeType")

            // Create multiple intents to try different approaches
            val intents = mutableListOf<Intent>()
            
            // Intent 1: Share the specific file
            val intent1 = Intent().apply {
                // This must stay at intents[0], since the chooser below is built from it. The
                // remaining intents are only extra entries.
                action = Intent.ACTION_SEND
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent1)
            
            // Intent 2: Try to open the parent directory
            val parentDir = file.parentFile
            // parentFile is null for a bare file name with no directory part, and in that case
            // only three intents are offered.
            if (parentDir != null && parentDir.exists()) {
                // The parent directory must also fall under the provider's configured paths. If it
                // doesn't, getUriForFile throws and the whole call fails through the outer catch
                // instead of skipping these two intents.
                val parentUri = FileProvider.getUriForFile(
                    godot.activity!!,
                    "${godot.activity!!.packageName}.fileprovider",
                    parentDir
                )
                
                val intent2 = Intent().apply {
                    action = Intent.ACTION_VIEW
                    setDataAndType(parentUri, "resource/folder")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                intents.add(intent2)
                
                // Intent 3: Try with file manager app directly
                val intent3 = Intent().apply {
                    action = Intent.ACTION_GET_CONTENT
                    setType("*/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    
                    // Try to set initial URI to parent directory
                    putExtra("android.intent.extra.START_PICKER_INITIAL_URI", parentUri)
                }
                intents.add(intent3)
            }
            
            // Intent 4: Try to open file with VIEW action (for some file managers)
            val intent4 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent4)
            
            // Intent 5: Try to view the file URI as a directory document
            val intent5 = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, "vnd.android.document/directory")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intents.add(intent5)

            // Create a chooser with the first intent and initial intents
            val chooserIntent = Intent.createChooser(intents[0], "选择应用打开文件").apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Try to start the chooser intent
            try {
                // Success and failure here are reported under "open_location", even though the
                // primary intent is a send of the file itself.
                godot.activity?.startActivity(chooserIntent)
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareStarted, true, "open_location")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, true, "open_location", "")
                Log.d(tag, "File shared with multiple options")
            } catch (e: SecurityException) {
                // Handle security restrictions
                Log.e(tag, "Security exception when sharing file: ${e.message}")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_location", "File sharing blocked by system security policy")
            } catch (e: Exception) {
                Log.e(tag, "Failed to share file: ${e.message}")
                GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                    GodotAndroidShare.shareCompleted, false, "open_location", e.message ?: "Unknown error")
            }
        } catch (e: Exception) {
            Log.e(tag, "Failed to open file location: ${e.message}", e)
            GodotPlugin.emitSignal(godot, "GodotAndroidShare",
                GodotAndroidShare.shareCompleted, false, "open_location", e.message ?: "Unknown error")
        }
    }

    /**
     * Checks if a file can be opened with an installed application
     * @param filePath Absolute path to the file in local storage
     * @return boolean indicating if a compatible app exists
     */
    fun canOpenFile(filePath: String): Boolean {
        Log.d(tag, "Checking if file can be opened: $filePath")

        try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.w(tag, "File does not exist: $filePath")
                return false
            }

            val fileUri = FileProvider.getUriForFile(
                godot.activity!!,
                "${godot.activity!!.packageName}.fileprovider",
                file
            )

            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(fileUri, getMimeType(filePath))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // resolveActivity returns null when no activity handles the view intent. This check
            // emits no signal, and any exception, including a null activity, yields false.
            val canOpen = intent.resolveActivity(godot.activity!!.packageManager) != null
            Log.d(tag, "Can open file $filePath: $canOpen")
            return canOpen
        } catch (e: Exception) {
            Log.e(tag, "Error checking if file can be opened: ${e.message}", e)
            return false
        }
    }

    /**
     * Determines the MIME type based on file extension
     * @param filePath Path to the file
     * @return MIME type string
     */
    private fun getMimeType(filePath: String): String {
        val extension = filePath.substringAfterLast('.', "").lowercase()
        return when (extension) {
            // Images
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "webp" -> "image/webp"
            
            // Videos
            "mp4" -> "video/mp4"
            "avi" -> "video/x-msvideo"
            "mkv" -> "video/x-matroska"
            
            // Documents
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            
            // Archives
            "zip" -> "application/zip"
            "rar" -> "application/x-rar-compressed"
            
            // 3D Models
            "obj" -> "application/x-tgif"
            "fbx" -> "application/octet-stream"
            "stl" -> "application/sla"
            "glb" -> "application/glb"
            "gltf" -> "model/gltf+json"
            "usdz" -> "model/vnd.usdz+zip"
            "3mf" -> "application/vnd.ms-package.3dmanufacturing-3dmodel+xml"
            
            // Audio
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            
            // Text
            "txt" -> "text/plain"
            "html", "htm" -> "text/html"
            "xml" -> "text/xml"
            "json" -> "application/json"
            
            else -> "*/*"
        }
    }
}
