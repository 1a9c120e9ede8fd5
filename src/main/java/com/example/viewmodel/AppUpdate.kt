/*
 * Holds the app update check response, with each JSON key mapped onto the property of the same
 * name.
 */
package com.example.viewmodel

import com.squareup.moshi.Json

data class AppUpdate (
    @Json(name = "latestVersionCode") val latestVersionCode: Int?,
    @Json(name = "latestVersionName") val latestVersionName: String?,
    @Json(name = "downloadUrl") val downloadUrl: String,
    @Json(name = "isNewVersionReleased") val isNewVersionReleased: Boolean?,
    @Json(name = "releaseNotes") val releaseNotes: String?,
)
