package com.welnenex.tabi

/**
 * Every field is required; no string has a default.
 */
data class Words(
    val prompt: String,
    val rec1: String,
    val rec2: String,
    val input: String,
    val output: String,
    val meaning: String,
    val cancel: String,
    val notHeard: String,
)
