/*
 * Holds one channel entry from the channels response; all four fields are non-nullable.
 */
package com.example.viewmodel

import com.squareup.moshi.Json

data class RemoteChannel(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "url") val url: String,
    @Json(name = "image") val image: String,
)
