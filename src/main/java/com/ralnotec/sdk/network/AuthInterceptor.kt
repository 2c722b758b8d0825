/*
 * Adds common SDK headers to every outgoing call, then picks an auth scheme from the request URL.
 * Bulk events get an API key, SDK authentication gets nothing extra, user authentication and
 * screen registration get a merchant token, and everything else gets the user token. All token
 * values come from CacheManager, and both token paths re-authenticate through it and retry once on
 * a 401.
 */
package com.ralnotec.sdk.network

import com.ralnotec.sdk.storage.preference.CacheManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor : Interceptor {

    /**
     * Serves user authentication: if SDK auth data is already cached it is refreshed through
     * reAuthSdk first, and a 401 triggers one more refresh and retry.
     */
    private fun refreshTempToken(chain: Interceptor.Chain, req: Request): Response {
        var token = CacheManager.sdkAuthData
        if (token != null)
            token = CacheManager.reAuthSdk()

        // With no cached SDK data the token is empty, so newRequest returns the request with only
        // the common headers.
        val response = chain.proceed(newRequest(req, token?.merchantToken ?: ""))
        // Retry once with a fresh merchant token when the server rejects the current one; the
        // first response is closed before proceeding again.
        if (response.code == 401) {
            val refreshedToken = CacheManager.reAuthSdk()
            response.close()
            return chain.proceed(newRequest(req, refreshedToken.merchantToken))
        }
        return response
    }

    private fun newRequest(request: Request, token: String): Request {
        // An empty token leaves the request untouched; otherwise header() replaces the
        // x-session-id added in intercept, so that header is sent once.
        if (token.isEmpty()) return request
        val builder = request.newBuilder()
        builder.header("x-session-id", CacheManager.sessionId)
        builder.header("Authorization", "Bearer $token")
        return builder.build()
    }

    private fun merchantRequest(request: Request): Request {
        val authReq = CacheManager.sdkAuthReq ?: return request
        // Without stored auth request data, or with a blank key, the events call goes out without
        // x-api-key.
        if (authReq.apiKey.isEmpty()) return request

        val builder = request.newBuilder()
        builder.header("x-api-key", authReq.apiKey)
        return builder.build()
    }

    override fun intercept(chain: Interceptor.Chain): Response = CacheManager.run {
        val builder = chain.request().newBuilder()
        builder.apply {
            addHeader("Content-Type", "application/json")
            addHeader("x-sdk-version", "2.0.0")
            addHeader("x-platform", "ANDROID")
            addHeader("x-package-name", packageName)
            addHeader("x-session-id", sessionId)
            addHeader("x-unique-device-id", uniqueDeviceId)
        }
        val request = builder.build()
        // Checks run in this order and compare URL endings or substrings, so a path matching none
        // of them falls through to the user-token branch.
        if (request.url.toString().endsWith("events/v1/bulk/add")) {
            return@intercept chain.proceed(merchantRequest(request))
        }
        if (request.url.toString().endsWith("sdk/authenticate")) {
            return@intercept chain.proceed(request)
        }
        if (request.url.toString().endsWith("user/authenticate")) {
            return@intercept refreshTempToken(chain, request)
        }
        if (request.url.toString().contains("sdk/screens/bulk")) {
            return@intercept chain.proceed(newRequest(request, sdkAuthData?.merchantToken ?: ""))
        }
        var token = userAuthData
        val modifiedRequest = newRequest(request, token?.token ?: "")
        var response = chain.proceed(modifiedRequest)


        // Retries only when a user token existed; the first response is closed before proceeding
        // again, and newRequest overwrites the old Authorization header on the reused request.
        if (response.code == 401) {
            if(token != null){
                token = reAuthUser()
                response.close()
                response = chain.proceed(newRequest(modifiedRequest,token.token))
            }
        }

        return@intercept response
    }
}
