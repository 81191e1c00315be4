/*
 * Exposes Facebook's AppEventsLogger to Godot scripts as a plugin named "Facebook". A logger is
 * created at construction when an activity exists. `initialize` switches the SDK to explicit
 * flushing and activates the app, once only. Each logging method then sends its events right away
 * by calling flush after it logs. `log_event` turns the Godot Dictionary into a Bundle, and for
 * subscription event names it also logs a purchase, taking the amount and currency from well-known
 * parameter keys. Every public method catches exceptions and logs them, and the ID getter returns
 * "" on any failure.
 */
package com.tallebex.plugin.android.facebook

import android.os.Bundle
import android.util.Log
import com.facebook.appevents.AppEventsLogger
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import java.math.BigDecimal
import java.util.Currency

class GodotFacebook(godot: Godot) : GodotPlugin(godot) {
    
    /**
     * Only `initialize` reads or sets this, to block a second activation; the other methods check
     * only that `appEventsLogger` exists.
     */
    private var isInitialized = false
    /**
     * Null when there was no activity at construction or newLogger threw; every public method then
     * logs a warning and returns.
     */
    private var appEventsLogger: AppEventsLogger? = null
    
    init {
        try {
            if (activity != null) {
                appEventsLogger = AppEventsLogger.newLogger(activity!!.applicationContext)
                Log.i("GodotFacebook", "Facebook SDK ready")
            }
        } catch (e: Exception) {
            Log.w("GodotFacebook", "Facebook SDK init failed: ${e.message}")
        }
    }
    
    override fun getPluginName(): String {
        return "Facebook"
    }
    
    @UsedByGodot
    fun initialize(app_id: String) {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            if (isInitialized) {
                Log.w("GodotFacebook", "Facebook SDK already initialized")
                return
            }
            
            // With EXPLICIT_ONLY, queued events go out only when flush is called, which is why
            // each logging method below flushes right after it logs.
            AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY)
            AppEventsLogger.activateApp(activity!!.application)
            appEventsLogger?.flush()
            isInitialized = true
            Log.i("GodotFacebook", "Facebook SDK activated")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "initialize failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun log_event(event_name: String, args: Dictionary) {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            val bundle = bundleFromDictionary(args)
            appEventsLogger?.logEvent(event_name, bundle)
            Log.i("GodotFacebook", "Event logged: $event_name with parameters: $bundle")

            // Matching is trimmed and case-insensitive; the purchase reuses the same bundle, is
            // skipped without a message if the amount or currency cannot be resolved, and the
            // flush below sends both events.
            if (isSubscriptionEventName(event_name)) {
                val purchase = extractPurchaseAmountAndCurrency(args)
                if (purchase != null) {
                    val (amount, currency) = purchase
                    appEventsLogger?.logPurchase(amount, currency, bundle)
                    Log.i("GodotFacebook", "Subscription purchase logged: $amount ${currency.currencyCode}")
                }
            }
            appEventsLogger?.flush()
        } catch (e: Exception) {
            Log.w("GodotFacebook", "log_event failed: ${e.message}")
        }
    }

    @UsedByGodot
    fun log_event_with_value(event_name: String, value_to_sum: Double, args: Dictionary) {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }

            val bundle = bundleFromDictionary(args)
            // value_to_sum is attached as the event's numeric value, alongside the parameters in
            // the bundle.
            appEventsLogger?.logEvent(event_name, value_to_sum, bundle)
            appEventsLogger?.flush()
            Log.i("GodotFacebook", "Event logged with value: $event_name value=$value_to_sum parameters=$bundle")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "log_event_with_value failed: ${e.message}")
        }
    }

    private fun isSubscriptionEventName(eventName: String): Boolean {
        // For example, " Subscribe " normalizes to "subscribe" and matches, while "subscribed"
        // does not.
        val normalized = eventName.trim().lowercase()
        return normalized == "subscription" || normalized == "subscribe"
    }

    /**
     * Keys are stringified with toString and each supported type keeps its own Bundle type; any
     * other value is stored as its toString, and null is stored as "".
     */
    private fun bundleFromDictionary(args: Dictionary): Bundle {
        val bundle = Bundle()
        for (key in args.keys) {
            val value = args[key]
            when (value) {
                is String -> bundle.putString(key.toString(), value)
                is Int -> bundle.putInt(key.toString(), value)
                is Long -> bundle.putLong(key.toString(), value)
                is Double -> bundle.putDouble(key.toString(), value)
                is Float -> bundle.putFloat(key.toString(), value)
                is Boolean -> bundle.putBoolean(key.toString(), value)
                else -> bundle.putString(key.toString(), value?.toString() ?: "")
            }
        }
        return bundle
    }

    /**
     * Candidates are tried in list order, so if both "amount" and "price" are present, "amount"
     * wins; for example {"price": "9.99", "currency": "usd"} yields (9.99, USD), and a missing or
     * invalid amount or currency yields null.
     */
    private fun extractPurchaseAmountAndCurrency(args: Dictionary): Pair<BigDecimal, Currency>? {
        val valueCandidates = listOf("valueToSum", "value_to_sum", "amount", "price", "revenue")
        val currencyCandidates = listOf(
            "currency",
            "Currency",
            "fb_currency",
            "FBSDKAppEventParameterNameCurrency"
        )

        val rawAmount = firstValue(args, valueCandidates)
        val amount = parseDecimal(rawAmount) ?: return null

        val rawCurrency = firstValue(args, currencyCandidates)
        val currency = parseCurrency(rawCurrency) ?: return null

        return amount to currency
    }

    /**
     * For each key in order, tries the exact spelling, then all-lowercase, then all-uppercase, so
     * "valueToSum" also matches "valuetosum" and "VALUETOSUM"; the first key found is returned
     * even if its value is null or cannot be parsed, and later candidates are not tried.
     */
    private fun firstValue(args: Dictionary, keys: List<String>): Any? {
        for (key in keys) {
            if (args.containsKey(key)) return args[key]
            val lower = key.lowercase()
            if (args.containsKey(lower)) return args[lower]
            val upper = key.uppercase()
            if (args.containsKey(upper)) return args[upper]
        }
        return null
    }

    /**
     * Double goes through BigDecimal.valueOf, which uses its shortest string form, so 0.1 becomes
     * 0.1 and not the full binary expansion; strings are trimmed, and blank or non-numeric text
     * gives null, as does any other type.
     */
    private fun parseDecimal(value: Any?): BigDecimal? {
        return when (value) {
            null -> null
            is BigDecimal -> value
            is Int -> BigDecimal.valueOf(value.toLong())
            is Long -> BigDecimal.valueOf(value)
            is Double -> BigDecimal.valueOf(value)
            is Float -> BigDecimal.valueOf(value.toDouble())
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isEmpty()) null else try {
                    BigDecimal(trimmed)
                } catch (e: NumberFormatException) {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Non-string values are converted with toString, and the code is trimmed and uppercased, so "
     * eur" becomes EUR; codes Currency does not know make getInstance throw, which maps to null.
     */
    private fun parseCurrency(value: Any?): Currency? {
        if (value == null) return null
        val code = when (value) {
            is String -> value.trim()
            else -> value.toString().trim()
        }
        if (code.isEmpty()) return null
        return try {
            Currency.getInstance(code.uppercase())
        } catch (e: IllegalArgumentException) {
            null
        }
    }
    
    @UsedByGodot
    fun log_purchase(amount: Double, currency: String, content_id: String = "", content_type: String = "") {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            // Empty content_id or content_type strings are left out of the bundle instead of being
            // stored as empty values.
            val bundle = Bundle()
            if (content_id.isNotEmpty()) {
                bundle.putString("fb_content_id", content_id)
            }
            if (content_type.isNotEmpty()) {
                bundle.putString("fb_content_type", content_type)
            }
            
            // The currency string goes to Currency.getInstance unchanged, with no trimming or
            // uppercasing, so "usd" throws; the outer catch then logs the error and no purchase is
            // recorded.
            appEventsLogger?.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), bundle)
            appEventsLogger?.flush()
            Log.i("GodotFacebook", "Purchase logged: $amount $currency")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "log_purchase failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun log_app_install() {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            // Sends the same "fb_mobile_activate_app" event name that `log_app_open` sends.
            appEventsLogger?.logEvent("fb_mobile_activate_app")
            appEventsLogger?.flush()
            Log.i("GodotFacebook", "App install event logged")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "log_app_install failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun log_app_open() {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            appEventsLogger?.logEvent("fb_mobile_activate_app")
            appEventsLogger?.flush()
            Log.i("GodotFacebook", "App open event logged")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "log_app_open failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun set_user_id(user_id: String) {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            // setUserID is static on AppEventsLogger, so it does not depend on this instance; the
            // null check only requires that construction succeeded.
            AppEventsLogger.setUserID(user_id)
            Log.i("GodotFacebook", "User ID set: $user_id")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "set_user_id failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun flush() {
        try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return
            }
            
            appEventsLogger?.flush()
            Log.i("GodotFacebook", "Events flushed")
        } catch (e: Exception) {
            Log.w("GodotFacebook", "flush failed: ${e.message}")
        }
    }
    
    @UsedByGodot
    fun get_anonymous_id(): String {
        return try {
            if (appEventsLogger == null) {
                Log.w("GodotFacebook", "Facebook SDK not initialized")
                return ""
            }
            
            // Returns "" for a missing logger, a thrown exception or a null GUID alike.
            AppEventsLogger.getAnonymousAppDeviceGUID(activity!!.applicationContext) ?: ""
        } catch (e: Exception) {
            Log.w("GodotFacebook", "get_anonymous_id failed: ${e.message}")
            ""
        }
    }
}
