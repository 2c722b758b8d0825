/*
 * Holds process-wide SDK and user authentication state in a singleton. It keeps the requests used
 * to authenticate, the auth data they return, and the environment flags. Reads and writes go
 * through one lock, and reAuthSdk and reAuthUser refresh the cached data by calling
 * CoreRepository. A request must be stored before the matching re-auth call can succeed.
 */
package com.ralnotec.sdk.storage.preference

import com.ralnotec.sdk.model.SdkAuthData
import com.ralnotec.sdk.model.SdkAuthRequest
import com.ralnotec.sdk.model.UserAuthData
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.repository.CoreRepository
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Suppress("PropertyName")
object CacheManager {
    // Backing fields; the validity checks and customerId read them without taking the lock
    @Volatile
    private var _packageName: String = ""

    @Volatile
    private var _sdkAuthData: SdkAuthData? = null

    @Volatile
    private var _userAuthData: UserAuthData? = null

    @Volatile
    private var _sdkAuthReq: SdkAuthRequest? = null

    @Volatile
    private var _userAuthReq: UserAuthRequest? = null

    val packageName: String
        get() = lock.withLock { _packageName }

    /**
     * A null name is stored as "NA", so packageName never returns null.
     */
    fun setPackageName(packageName: String?) = lock.withLock {
        _packageName = packageName ?: "NA"
    }

    @Volatile
    var uniqueDeviceId: String = ""
        get() = lock.withLock { field }
        set(value) = lock.withLock { field = value }

    val sdkAuthData: SdkAuthData?
        get() = lock.withLock { _sdkAuthData }

    fun setSdkAuthData(authData: SdkAuthData) = lock.withLock {
        _sdkAuthData = authData
    }

    var userAuthData: UserAuthData?
        get() = lock.withLock { _userAuthData }
        set(value) = lock.withLock {
            _userAuthData = value
            // Clearing user data also drops the SDK auth data, so sessionId returns an empty
            // string until reAuthSdk runs again.
            if (value == null) _sdkAuthData = null
        }

    val sdkAuthReq: SdkAuthRequest?
        get() = lock.withLock { _sdkAuthReq }

    fun setSdkAuthRequest(request: SdkAuthRequest) = lock.withLock {
        _sdkAuthReq = request
    }

    val userAuthReq: UserAuthRequest?
        get() = lock.withLock { _userAuthReq }

    fun setUserAuthRequest(request: UserAuthRequest?) = lock.withLock {
        _userAuthReq = request
    }

    @Volatile
    var isProduction = false

    @Volatile
    var isDebug = false

    /**
     * Reentrant because reAuthSdk and reAuthUser already hold it when they call setSdkAuthData or
     * the userAuthData setter, which lock again.
     */
    private val lock = ReentrantLock()
    val sessionId: String
        get() = lock.withLock {
            _sdkAuthData?.sessionId ?: ""
        }

    // SDK Auth
    fun reAuthSdk(): SdkAuthData = lock.withLock {
        // The whole network call runs under the lock, so any thread reading a cached value through
        // a getter waits until authentication finishes or fails.
        try {
            val sdkAuthReq = _sdkAuthReq ?: throw Exception("SDK Init Request not set")
            // A null response is turned into an exception, and every exception is logged and
            // rethrown rather than swallowed.
            val res = CoreRepository().authenticateSdk(sdkAuthReq) ?: throw Exception("Failed to fetch temp token")
            setSdkAuthData(res.data)
            res.data
        } catch (e: Exception) {
            println("Error refreshing token: ${e.message}")
            throw e
        }
    }

    fun hasValidSdkAuthRequestArgs(): Boolean {
        val authRequest = _sdkAuthReq ?: return false

        val apiKeyLength = authRequest.apiKey.length
        // Only the key length is checked: keys of 4 or 100 characters pass, and keys of 3 or 101
        // fail. A missing request fails too.
        return apiKeyLength in 4..100
    }

    // User Auth
    fun reAuthUser(): UserAuthData = lock.withLock {
        try {
            val userReq = _userAuthReq ?: throw Exception("User Auth Request not set")
            val res = CoreRepository().authenticateUser(userReq) ?: throw Exception("Failed to refresh token")
            // The assignment goes through the property setter, so any user-data side effects in
            // that setter apply here as well.
            userAuthData = res.data
            res.data
        } catch (e: Exception) {
            println("Error in getting user token: ${e.message}")
            throw e
        }
    }

    /**
     * Checks only that a request is stored, not what it contains.
     */
    fun hasValidUserAuthRequestArgs(): Boolean = _userAuthReq != null
    /**
     * Returns 0 when no user data is cached.
     */
    val customerId: Long
        get() = _userAuthData?.customerId ?: 0


    /**
     * Leaves packageName and uniqueDeviceId untouched, so they survive a reset.
     */
    fun clear() = lock.withLock {
        _sdkAuthReq = null
        _sdkAuthData = null

        _userAuthReq = null
        _userAuthData = null

        isProduction = false
        isDebug = false
    }
}
