package com.example.model

/**
 * A playable channel. primaryColor and secondaryColor are ARGB values for its gradient.
 */
data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val streamUrl: String,
    val logoUrl: String,
    val showName: String,
    val viewers: String,
    val description: String,
    val primaryColor: Long,
    val secondaryColor: Long,
)
