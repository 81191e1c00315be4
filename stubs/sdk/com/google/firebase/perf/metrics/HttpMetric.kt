// Stand-in for Firebase Performance's HttpMetric (see com.google.firebase.FirebaseApp): keeps what
// it is handed and logs it when stopped.
package com.google.firebase.perf.metrics

import android.util.Log

class HttpMetric(val url: String, val httpMethod: String) {
    var isStarted = false
        private set
    var isStopped = false
        private set
    var responseCode: Int? = null
        private set
    var payloadSize: Long? = null
        private set

    fun start() {
        isStarted = true
    }

    fun setHttpResponseCode(responseCode: Int) {
        this.responseCode = responseCode
    }

    fun setResponsePayloadSize(bytes: Long) {
        payloadSize = bytes
    }

    /**
     * Only logs; the real metric sends its data to Firebase Performance Monitoring.
     */
    fun stop() {
        isStopped = true
        Log.i("HttpMetric", "$httpMethod $url: $responseCode, $payloadSize bytes")
    }
}
