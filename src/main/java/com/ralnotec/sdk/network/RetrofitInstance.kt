/*
 * Holds one lazily built OkHttpClient and Retrofit XenoApi, both created under double-checked
 * locking on the object's monitor. Building the API also builds the client it uses. The base URL
 * and the logging choice are read from CacheManager only at build time, so reset() is needed for a
 * flag change to take effect on the next access.
 */
package com.ralnotec.sdk.network

import com.ralnotec.sdk.storage.preference.CacheManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitInstance {
    /**
     * Volatile so a reference written inside the synchronized block is visible to threads that
     * read it outside the lock.
     */
    @Volatile
    private var apiRef: XenoApi? = null
    @Volatile
    private var okHttpClientRef: OkHttpClient? = null
    private val baseUrlMap = mapOf(
        "prod" to "https://api.sdk-prod.example/",
        "dev" to "https://api.sdk-dev.example/"
    )

    /**
     * Evaluated only when the API is first built, so a later change to isProduction has no effect
     * until reset. The system property com.ralnotec.sdk.baseUrl, when set, replaces both hosts
     * (a backend on this machine).
     */
    private val baseUrl: String
        get() = System.getProperty("com.ralnotec.sdk.baseUrl") ?: if (CacheManager.isProduction)
            baseUrlMap["prod"]!!
        else
            baseUrlMap["dev"]!!


    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)

        // Body logging is added only when both flags are set, with the two auth headers redacted
        // from the log output.
        if (CacheManager.isDebug && CacheManager.isProduction) {
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.BODY
            logger.redactHeader("Authorization")
            logger.redactHeader("x-api-key")
            builder.addInterceptor(logger)
        }

        // Added after the logger, so, as application interceptors run in order, the logger sees
        // each request before AuthInterceptor adds its headers.
        builder.addInterceptor(AuthInterceptor())
        return builder.build()
    }

    private val okHttpClient: OkHttpClient
        get() {
            var instance = okHttpClientRef
            if (instance == null) {
                synchronized(this) {
                    instance = okHttpClientRef
                    if (instance == null) {
                        instance = buildOkHttpClient()
                        okHttpClientRef = instance
                    }
                }
            }
            return instance!!

        }


    val api: XenoApi
        get() {
            var instance = apiRef

            if (instance == null) {
                synchronized(this) {
                    instance = apiRef

                    if (instance == null) {
                        val retrofit = Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(okHttpClient)
                            .build()
                        instance = retrofit.create(XenoApi::class.java)
                        apiRef = instance
                    }
                }
            }

            return instance!!


        }


    fun reset(){
        // Clearing both references makes the next api read rebuild the client and Retrofit with
        // the current base URL and flags.
        synchronized(this){
            apiRef = null
            okHttpClientRef = null
        }
    }


}
