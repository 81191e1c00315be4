/*
 * Lets Godot scripts on Android ask Google Play for an in-app review and learn the outcome through
 * signals. requestInAppReview first checks for an activity and the Play Store package, then
 * requests a review flow and, once that task succeeds, launches it. Each step reports through the
 * requested, completed or failed signals, and failures carry an error code plus a message built by
 * getReviewErrorMessage. The script-facing availability check reuses the private activity-based
 * one.
 */
package com.tallebex.plugin.android.utils

import android.app.Activity
import android.util.Log
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotAndroidUtils(godot: Godot) : GodotPlugin(godot) {

    companion object {
        private const val TAG = "GodotAndroidUtils"

        // Signal constants
        val inAppReviewRequested = SignalInfo("in_app_review_requested")
        val inAppReviewCompleted = SignalInfo("in_app_review_completed")
        /**
         * The failed signal's argument types are a boxed Integer then a String, matching the
         * code-then-message order passed to every emitSignal call for it.
         */
        val inAppReviewFailed = SignalInfo("in_app_review_failed", Int::class.javaObjectType, String::class.java)

        // Error codes
        const val ERROR_NO_ACTIVITY = 1
        /**
         * These values go out as the failed signal's first argument: 1 when no activity exists, 2
         * when the Play Store package is missing, 3 when the request task fails and 4 when the
         * launch task fails.
         */
        const val ERROR_PLAY_STORE_NOT_FOUND = 2
        const val ERROR_REQUEST_FLOW_FAILED = 3
        const val ERROR_LAUNCH_FLOW_FAILED = 4
    }

    override fun getPluginName(): String {
        return "GodotAndroidUtils"
    }

    override fun getPluginSignals(): Set<SignalInfo> {
        // Every signal emitted in requestInAppReview appears in this set.
        return setOf(inAppReviewRequested, inAppReviewCompleted, inAppReviewFailed)
    }

    /**
     * Request in-app review from the user
     * Shows Google Play in-app review dialog
     */
    @UsedByGodot
    fun requestInAppReview() {
        // The activity is read once into a local so the null check and all later uses, including
        // inside the listeners, see the same instance.
        val currentActivity = activity
        if (currentActivity == null) {
            Log.e(TAG, "Activity is null, cannot request in-app review")
            emitSignal(inAppReviewFailed.name, ERROR_NO_ACTIVITY, "Activity is not available")
            return
        }

        if (!isGooglePlayStoreAvailable(currentActivity)) {
            Log.e(TAG, "Google Play Store is not available")
            emitSignal(
                inAppReviewFailed.name,
                ERROR_PLAY_STORE_NOT_FOUND,
                "Google Play Store is not available on this device"
            )
            return
        }

        val reviewManager = ReviewManagerFactory.create(currentActivity)
        val request = reviewManager.requestReviewFlow()

        // Emit signal that review was requested
        emitSignal(inAppReviewRequested.name)
        // The requested signal fires before the request task resolves; after it, the listeners
        // below emit either completed or failed.
        Log.d(TAG, "Requesting in-app review flow...")

        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                Log.d(TAG, "Review flow request successful, launching review flow...")

                // Launch the review flow
                val flow = reviewManager.launchReviewFlow(currentActivity, reviewInfo)
                // This lambda's task shadows the outer one; success here means the review flow
                // finished, not that the user left a review.
                flow.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "Review flow completed successfully")
                        emitSignal(inAppReviewCompleted.name)
                    } else {
                        val exception = task.exception
                        val errorMessage = getReviewErrorMessage(exception)
                        Log.e(TAG, "Failed to launch review flow: $errorMessage", exception)
                        emitSignal(inAppReviewFailed.name, ERROR_LAUNCH_FLOW_FAILED, errorMessage)
                    }
                }
            } else {
                val exception = task.exception
                val errorMessage = getReviewErrorMessage(exception)
                Log.e(TAG, "Failed to request review flow: $errorMessage", exception)
                emitSignal(inAppReviewFailed.name, ERROR_REQUEST_FLOW_FAILED, errorMessage)
            }
        }
    }

    /**
     * Check if Google Play Store is available on the device
     * @return true if Play Store is available, false otherwise
     */
    @UsedByGodot
    fun isGooglePlayStoreAvailable(): Boolean {
        // Returns false without logging when no activity is attached.
        val currentActivity = activity ?: return false
        return isGooglePlayStoreAvailable(currentActivity)
    }

    /**
     * Check if Google Play Store is available
     */
    private fun isGooglePlayStoreAvailable(activity: Activity): Boolean {
        return try {
            // getPackageInfo throws when the package is not installed; any exception, that one
            // included, becomes false.
            activity.packageManager.getPackageInfo("com.android.vending", 0)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Google Play Store not found: ${e.message}")
            false
        }
    }

    /**
     * Get human-readable error message from review exception
     */
    private fun getReviewErrorMessage(exception: Exception?): String {
        // A ReviewException maps by its error code, so -2 yields "Invalid review request" and 7
        // yields "Unknown error (code: 7)"; other exceptions use their message, and a null
        // exception or message yields "Unknown error".
        return when (exception) {
            is ReviewException -> {
                when (exception.errorCode) {
                    0 -> "No error"
                    -1 -> "Google Play Store is not found"
                    -2 -> "Invalid review request"
                    -100 -> "Internal error occurred"
                    else -> "Unknown error (code: ${exception.errorCode})"
                }
            }
            else -> exception?.message ?: "Unknown error"
        }
    }
}
