/*
 * Supplies a per-install device identifier kept in preferences and exposes it through a suspending
 * call.
 */
package com.ralnotec.sdk.utils

import android.content.Context
import android.content.pm.PackageManager

import com.ralnotec.sdk.storage.preference.PreferenceHelper

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

object DeviceHelper {

    private fun getDeviceId(context: Context): String {
        // An empty stored value means none was generated yet. A new random UUID is then saved, so
        // later calls return the same value until the preference is cleared.
        var deviceId: String = PreferenceHelper.getInstance(context).getString("unique-device-id")
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
            PreferenceHelper.getInstance(context).set("unique-device-id", deviceId)
        }
        return deviceId
    }

    fun getPackageName(context: Context): String? {
        return try {
            context.packageName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getAdvertisingId(context: Context): String {
        // Resumes at once on the calling thread with the stored device identifier, so the call
        // never actually suspends.
        return suspendCancellableCoroutine { continuation ->
            continuation.resume(getDeviceId(context))
        }
    }

}
