// Stand-in for the TikTok Business SDK's ad revenue event (see com.tiktok.TikTokBusinessSdk).
package com.tiktok.appevents.base

import org.json.JSONObject

class TTAdRevenueEvent private constructor(properties: JSONObject) :
    TTBaseEvent("ImpressionLevelAdRevenue", properties, null) {

    class Builder(private val properties: JSONObject) {
        fun build() = TTAdRevenueEvent(properties)
    }

    companion object {
        fun newBuilder(properties: JSONObject) = Builder(properties)
    }
}
