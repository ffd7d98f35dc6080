/*
 * Declares the Retrofit endpoints; each path is resolved against the base URL chosen in
 * Webservice. Upload bodies and responses are converted with the Gson converter, and downloads,
 * nonces and encounters come back as raw ResponseBody.
 */
package com.veltanix.tc.util.webservice

import com.veltanix.tc.encounterupload.UploadService

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface EncounterWebservice {
    @GET("download")
    @Streaming
    public fun downloadEncounters(@Query("lastRequestedTime") lastRequestedTime: Long): Call<ResponseBody>

    @Headers("ContentType: application/json")
    @POST("upload")
    public fun upload(
        @Body uploadEncounter: UploadService.UploadEncounter
    ): Call<UploadService.UploadEncounter>

    @Headers("ContentType: application/json")
    @POST("uploadEncounters")
    public fun uploadEncounters(
        @Body uploadEncounter: UploadService.UploadEncounter
    ): Call<UploadService.UploadEncounter>

    @GET("nonce")
    @Headers("accept: */*")
    public fun getNonce(
        @Query("tan") tan: String
    ): Call<ResponseBody>

    @GET("encounters")
    public fun getEncounters(): Call<ResponseBody>
}
