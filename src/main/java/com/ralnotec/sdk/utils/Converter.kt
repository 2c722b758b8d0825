/*
 * Converts between Gson-serialized objects, org.json trees, Maps and Android Bundles, and reads
 * nested values by dotted path. objectToRemoteMessageJson chains objectToJson into the private
 * reshaping step. The JSON path lookup relies on parsePath to split a path into keys and indexes.
 * Every method is stateless and creates its own Gson instance where it needs one.
 */
package com.ralnotec.sdk.utils

import android.os.Bundle
import android.os.Parcelable

import com.google.common.reflect.TypeToken
import com.google.gson.Gson

import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible

import org.json.JSONArray
import org.json.JSONObject

object Converter {
    // Splits the bundle's flat keys into "notification" (gcm.notification.*), "data" (keys without dots) and the rest.
    private fun transformNotificationJson(inputJson: JSONObject): JSONObject {
        // Expects the serialized object to hold a "bundle" object whose "mMap" holds the flat
        // keys; getJSONObject throws JSONException if either is missing. For example,
        // "gcm.notification.title" becomes notification.title, "campaign_id" goes to data, and
        // "google.message_id" stays at top level.
        val mMap = inputJson.getJSONObject("bundle").getJSONObject("mMap")
        val notificationData = JSONObject()
        val directData = JSONObject()
        val otherFields = JSONObject()

        mMap.keys().forEach { key ->
            val value = mMap.get(key)
            when {
                key.startsWith("gcm.notification.") -> {
                    notificationData.put(key.removePrefix("gcm.notification."), value)
                }

                !key.contains(".") -> {
                    directData.put(key, value)
                }

                else -> {
                    otherFields.put(key, value)
                }
            }
        }

        otherFields.put("notification", notificationData)
        otherFields.put("data", directData)

        return otherFields
    }

    private fun parsePath(path: String): List<String> {
        // Keeps every run of letters, digits and underscores and drops all other characters, so
        // "items[2].name" gives [items, 2, name].
        return Regex("([a-zA-Z0-9_]+|\\d+)").findAll(path).map { it.value }.toList()
    }

    fun objectToRemoteMessageJson(obj: Any): JSONObject {
        return transformNotificationJson(objectToJson(obj))
    }

    fun objectToJson(obj: Any): JSONObject {
        val jsonString = Gson().toJson(obj)
        return JSONObject(jsonString)
    }

    fun jsonToMap(jsonString: String): Map<String, Any> {
        val gson = Gson()
        // Gson reads untyped JSON numbers into this map as Double, so an id of 5 comes back as
        // 5.0.
        return gson.fromJson(jsonString, object : TypeToken<Map<String, Any>>() {}.type)
    }

    fun objectToMap(obj: Any): Map<String, Any?> {
        val kClass = obj::class
        // Only properties whose sole parameter is the receiver are kept, which leaves out
        // extension properties declared as members. Private ones are made accessible to be read.
        return kClass.members
            .filterIsInstance<KProperty1<Any, *>>()
            .filter { it.parameters.size == 1 }
            .onEach { it.isAccessible = true }
            .associate { it.name to it.get(obj) }
    }

    fun jsonToBundle(json: JSONObject): Bundle {
        val bundle = Bundle()

        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                null, JSONObject.NULL -> bundle.putString(key, null)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                is JSONArray -> {
                    // Only array items that are already Parcelable are kept. Strings, numbers and
                    // nested JSON inside the array are dropped.
                    val list = mutableListOf<Parcelable>()
                    for (i in 0 until value.length()) {
                        val item = value.get(i)
                        if (item is Parcelable) {
                            list.add(item)
                        }
                    }
                    bundle.putParcelableArrayList(key, ArrayList(list))
                }
                is Parcelable -> bundle.putParcelable(key, value)
            }
        }

        return bundle
    }

    fun getValueByPath(map: Map<String, Any?>, path: String): Any? {
        var current: Any? = map
        // Each dot-separated segment is looked up in the current map. If a value on the way is not
        // a Map, the lookup stops with null, so "a.b" on {a:{b:1}} gives 1 but on {a:1} gives
        // null.
        for (key in path.split(".")) {
            current = when (current) {
                is Map<*, *> -> current[key]
                else -> return null
            }
        }
        return current
    }

    fun getValueByPath(json: Any, path: String): Any? {
        val parts = parsePath(path)
        var current: Any? = json
        for (part in parts) {
            current = when (current) {
                is JSONObject -> current.opt(part)
                is JSONArray -> {
                    // A segment indexes an array only when it parses as an integer within bounds;
                    // otherwise the walk returns null.
                    val index = part.toIntOrNull()
                    if (index != null && index in 0 until current.length()) {
                        current.opt(index)
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (current == null) return null
        }
        return current
    }

}
