// Stand-in for Firebase Performance (see com.google.firebase.FirebaseApp): keeps each HTTP metric.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.HttpMetric

class FirebasePerformance private constructor() {
    /** Every metric made by newHttpMetric, in order. */
    val httpMetrics = mutableListOf<HttpMetric>()

    /**
     * Also records the metric, which the real class does not.
     */
    fun newHttpMetric(url: String, httpMethod: String): HttpMetric =
        HttpMetric(url, httpMethod).also { httpMetrics += it }

    companion object {
        private val instance = FirebasePerformance()

        fun getInstance(): FirebasePerformance = instance
    }
}
