/*
 * Declares suspending Retrofit GET calls for the grouped channel lists and the app update check.
 */
package com.example.viewmodel

import retrofit2.http.GET

interface ChannelApiService {
    @GET("api/channels_api.json")
    suspend fun getChannels(): Map<String, List<RemoteChannel>>

    @GET("api/app_update.json")
    suspend fun checkUpdate(): AppUpdate
}
