// Stand-in for the TikTok Business SDK's event type (see com.tiktok.TikTokBusinessSdk).
package com.tiktok.appevents.base

import org.json.JSONObject

open class TTBaseEvent(val eventName: String, val properties: JSONObject, val eventId: String?)
