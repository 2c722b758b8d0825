/*
 * Wraps the blocking Retrofit calls for SDK and user authentication, device info, user unsetting
 * and event upload. It turns every failure into null or false instead of an exception. Each call
 * runs execute() on the calling thread, so callers must stay off Android's main thread.
 */
package com.ralnotec.sdk.repository

import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.ApiResponse
import com.ralnotec.sdk.model.GenericResponseData
import com.ralnotec.sdk.model.SdkAuthData
import com.ralnotec.sdk.model.SdkAuthRequest
import com.ralnotec.sdk.model.UpdateDeviceInfoRequest
import com.ralnotec.sdk.model.UserAuthData
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.model.XenoEventsReq
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.storage.preference.CacheManager

class CoreRepository {

    /**
     * Lazy, so the debug flag is read from CacheManager on the first log call rather than at
     * construction.
     */
    private val logger by lazy {
        XenoLogger.instance(this::class, CacheManager.isDebug)
    }

    fun authenticateSdk(sdkAuthRequest: SdkAuthRequest): ApiResponse<SdkAuthData>? {
        try {
            val response = RetrofitInstance.api.authenticateSdk(sdkAuthRequest).execute()
            logger.info("SDK Response: ${response.code()}")
            // body() is null for non-2xx responses, so an HTTP error also returns null, while
            // network and parsing errors land in the catch.
            return response.body()

        } catch (e: Exception) {
            logger.error("SDK Error: ${e.message}")

            return null
        }

    }

    fun authenticateUser(userAuthRequest: UserAuthRequest): ApiResponse<UserAuthData>? {
        try {
            val response = RetrofitInstance.api.authenticateUser(userAuthRequest).execute()
            logger.info("SDK authenticateUser: ${response.code()}")
            return response.body()
        } catch (e: Exception) {
            logger.error("SDK Error: ${e.message}")
            return null
        }

    }

    fun updateDeviceInfo(deviceInfo: UpdateDeviceInfoRequest): ApiResponse<GenericResponseData>? {
        try {
            val response = RetrofitInstance.api.updateDeviceInfo(deviceInfo).execute()
            logger.info("SDK updateDeviceInfo: ${response.body()}")
            return response.body()

        } catch (e: Exception) {
            logger.error("SDK Error: ${e.message}")

            return null
        }
    }

    fun unsetUser(): Boolean {
        try {
            val response = RetrofitInstance.api.unsetUser().execute()
            // A missing body and a body with success false both report false.
            val res = response.body() ?: return false
            return res.success

        } catch (e: Exception) {
            logger.error("SDK Error: ${e.message}")

            return false
        }
    }

    fun sendEvents(request: XenoEventsReq): Boolean {
        try {
            val response = RetrofitInstance.api.sendEvents(request).execute()
            val res = response.body()
            if (res == null || !res.success) {
                // Reading errorBody consumes it; for a 2xx reply with success false there is no
                // error body, so the log shows null.
                logger.error("SDK sendEvents failed: ${response.errorBody()?.string()}")
                return false
            }

            logger.info("SDK sendEvents response: ${response.body()}")
            return true

        } catch (e: Exception) {
            logger.error("SDK Error: ${e.message}")
            return false
        }
    }
}
