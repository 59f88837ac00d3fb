package com.zalvovan.auth

/**
 * A player's account at a channel: the channel's code and key, the user's ID there, and the
 * settings the channel's sign-in gave.
 */
class Credential(
    val channelCode: Int,
    val channelKey: String?,
    val userID: String?,
    val authSettings: Map<String, Any?>
)
