// Stand-in for Firebase (FirebaseApp here, Analytics and Performance beside it): firebase-analytics is
// served but cannot start in this build (it needs the Android Gradle build's merged resources and
// registrars). Analytics services: they keep what they are handed and send nothing.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        /**
         * An app is always made here. Firebase's initializeApp(Context) instead returns null when
         * no default options are found in the resources.
         */
        private var defaultApp: FirebaseApp? = null

        /** Makes the default app once; later calls return it. */
        fun initializeApp(context: Context): FirebaseApp =
            defaultApp ?: FirebaseApp(context.applicationContext).also { defaultApp = it }
    }
}
