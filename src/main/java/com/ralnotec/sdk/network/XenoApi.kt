/*
 * Declares the SDK's POST endpoints as Retrofit calls relative to the base URL chosen in
 * RetrofitInstance, each returning an ApiResponse wrapper for CoreRepository to execute
 * synchronously.
 */
package com.ralnotec.sdk.network

import com.ralnotec.sdk.inapp.model.InAppEventsRequest
import com.ralnotec.sdk.inapp.model.InAppFetchEntry
import com.ralnotec.sdk.inapp.model.InAppFetchRequest
import com.ralnotec.sdk.inapp.model.ScreenRegistrationRequest
import com.ralnotec.sdk.model.ApiResponse
import com.ralnotec.sdk.model.GenericResponseData
import com.ralnotec.sdk.model.SdkAuthData
import com.ralnotec.sdk.model.SdkAuthRequest
import com.ralnotec.sdk.model.UpdateDeviceInfoRequest
import com.ralnotec.sdk.model.UserAuthData
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.model.UserUnsetData
import com.ralnotec.sdk.model.XenoEventsReq
import com.ralnotec.sdk.model.XenoEventsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface XenoApi {
    /**
     * Ends in sdk/authenticate, so AuthInterceptor sends it with only the common headers.
     */
    @POST("api/communication/sdk/authenticate")
    fun authenticateSdk(@Body request: SdkAuthRequest): Call<ApiResponse<SdkAuthData>>

    /**
     * Routed through refreshTempToken, which attaches a merchant token and retries once on 401.
     */
    @POST("api/communication/user/authenticate")
    fun authenticateUser(@Body request: UserAuthRequest): Call<ApiResponse<UserAuthData>>

    @POST("api/communication/user/update-device-info")
    fun updateDeviceInfo(@Body req: UpdateDeviceInfoRequest): Call<ApiResponse<GenericResponseData>>

    /**
     * Sends no body; like the other unmatched paths it carries the user token with one 401 retry.
     */
    @POST("api/communication/user/unset")
    fun unsetUser(): Call<ApiResponse<UserUnsetData>>

    /**
     * The only endpoint authenticated with x-api-key instead of a bearer token.
     */
    @POST("api/events/v1/bulk/add")
    fun sendEvents(@Body req: XenoEventsReq): Call<ApiResponse<XenoEventsResponse>>

    @POST("api/communication/user/inapp/fetch")
    fun fetchActiveInapps(@Body request: InAppFetchRequest): Call<ApiResponse<InAppFetchEntry>>

    @POST("api/communication/user/inapp/dlr")
    fun postInAppEvents(@Body req: InAppEventsRequest): Call<ApiResponse<GenericResponseData>>

    /**
     * Matched by the sdk/screens/bulk substring and sent with the cached merchant token, without a
     * retry.
     */
    @POST("api/communication/sdk/screens/bulk/add")
    fun registerScreen(@Body request: ScreenRegistrationRequest): Call<ApiResponse<GenericResponseData>>
}
