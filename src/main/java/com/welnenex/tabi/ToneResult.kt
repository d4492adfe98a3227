/*
 * Serializable record of one result: five strings plus a list of Api.Reply entries.
 */
package com.welnenex.tabi

import kotlinx.serialization.Serializable

@Serializable
data class ToneResult(
    val output: String,
    val reading: String,
    val kana: String,
    val meaning: String,
    val engine: String,
    val replies: List<Api.Reply>,
)
