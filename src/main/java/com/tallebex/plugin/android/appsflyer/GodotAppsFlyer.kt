/*
 * Exposes the AppsFlyer SDK to Godot scripts as a plugin named "AppsFlyer". The shared
 * AppsFlyerLib instance is fetched once at construction, and only if an activity exists. After
 * that, `start` must succeed once before `log_event` will send anything. `set_customer_user_id`
 * and `get_appsflyer_id` only need that instance to exist. Every method catches exceptions and
 * logs them with Log.w instead of passing them back to the script, and the ID getter returns "" on
 * any failure.
 */
package com.tallebex.plugin.android.appsflyer

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class GodotAppsFlyer(godot: Godot) : GodotPlugin(godot) {
    
    /**
     * Stays null when there was no activity at construction or getInstance threw; every public
     * method then logs a warning and returns early.
     */
    private var appsFlyerLib: AppsFlyerLib? = null
    /**
     * Becomes true only after both init and start return without throwing; `start` uses it to
     * refuse a second run and `log_event` to refuse events before the SDK is started.
     */
    private var isInitialized = false
    
    init {
        try {
            if (activity != null) {
                appsFlyerLib = AppsFlyerLib.getInstance()
            }
        } catch (e: Exception) {
            Log.w("GodotAppsFlyer", "AppsFlyer init failed: ${e.message}")
        }
    }
    
    override fun getPluginName(): String {
        return "AppsFlyer"
    }
    
    @UsedByGodot
    fun start(dev_key: String) {
        try {
            if (appsFlyerLib == null) {
                Log.w("GodotAppsFlyer", "AppsFlyer not initialized")
                return
            }
            
            if (isInitialized) {
                Log.w("GodotAppsFlyer", "AppsFlyer already started")
                return
            }
            
            // The dev key must be passed to init before start is called; the listener callbacks
            // only write conversion and attribution data to logcat and send nothing back to Godot.
            appsFlyerLib?.init(dev_key, object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                    Log.i("GodotAppsFlyer", "Conversion data: $conversionData")
                }
                
                override fun onConversionDataFail(errorMessage: String?) {
                    Log.w("GodotAppsFlyer", "Conversion data failed: $errorMessage")
                }
                
                override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                    Log.i("GodotAppsFlyer", "App open attribution: $attributionData")
                }
                
                override fun onAttributionFailure(errorMessage: String?) {
                    Log.w("GodotAppsFlyer", "Attribution failed: $errorMessage")
                }
            }, activity!!.applicationContext)
            
            appsFlyerLib?.start(activity!!.applicationContext)
            // Set after start, so an exception from init or start leaves this false and a later
            // `start` call can try again.
            isInitialized = true
            
            Log.i("GodotAppsFlyer", "AppsFlyer started successfully")
        } catch (e: Exception) {
            Log.w("GodotAppsFlyer", "start failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun log_event(event_name: String, args: Dictionary) {
        try {
            if (appsFlyerLib == null || !isInitialized) {
                Log.w("GodotAppsFlyer", "AppsFlyer not initialized or started")
                return
            }
            
            val eventValues = HashMap<String, Any>()
            // Keys are stringified with toString; Int widens to Long and Float to Double, so
            // {"level": 3, "score": 1.5f} becomes {"level": 3L, "score": 1.5}, other types become
            // their toString, and null becomes "".
            for (key in args.keys) {
                val value = args[key]
                when (value) {
                    is String -> eventValues[key.toString()] = value
                    is Int -> eventValues[key.toString()] = value.toLong()
                    is Long -> eventValues[key.toString()] = value
                    is Double -> eventValues[key.toString()] = value
                    is Float -> eventValues[key.toString()] = value.toDouble()
                    is Boolean -> eventValues[key.toString()] = value
                    else -> eventValues[key.toString()] = value?.toString() ?: ""
                }
            }
            
            appsFlyerLib?.logEvent(activity!!.applicationContext, event_name, eventValues)
            Log.i("GodotAppsFlyer", "Event logged: $event_name with values: $eventValues")
        } catch (e: Exception) {
            Log.w("GodotAppsFlyer", "log_event failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun set_customer_user_id(user_id: String) {
        try {
            if (appsFlyerLib == null) {
                Log.w("GodotAppsFlyer", "AppsFlyer not initialized")
                return
            }
            
            // Only the instance is checked, so this may be called before `start`.
            appsFlyerLib?.setCustomerUserId(user_id)
            Log.i("GodotAppsFlyer", "Customer user ID set: $user_id")
        } catch (e: Exception) {
            Log.w("GodotAppsFlyer", "set_customer_user_id failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun get_appsflyer_id(): String {
        return try {
            if (appsFlyerLib == null) {
                Log.w("GodotAppsFlyer", "AppsFlyer not initialized")
                return ""
            }
            
            // Returns "" for a missing instance, a thrown exception or a null UID alike, so the
            // caller cannot tell these cases apart.
            appsFlyerLib?.getAppsFlyerUID(activity!!.applicationContext) ?: ""
        } catch (e: Exception) {
            Log.w("GodotAppsFlyer", "get_appsflyer_id failed: ${e.message}")
            ""
        }
    }
}
