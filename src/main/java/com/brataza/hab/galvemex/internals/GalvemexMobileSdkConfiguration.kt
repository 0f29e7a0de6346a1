/*
 * Holds the keys, endpoint URLs and OAuth2 client-credential values that the other configuration
 * classes read.
 */
package com.brataza.hab.galvemex.internals

data class GalvemexMobileSdkConfiguration(
    val apiKey: String,
    val fittingStateUrl: String,
    val tokenServerUrl: String,
    val scope: String,
    val grantType: String,
    val clientId: String,
    val clientSecret: String,
    val signalingUrl:String,
    val rendezvousId: String,
    val rendezvousServerUrl: String,
    val apiBaseUrl: String
)
