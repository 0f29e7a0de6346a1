/*
 * Gives the fitting-state client its settings from a GalvemexMobileSdkConfiguration. The URL and
 * the OAuth2 credential values are read from that configuration each time they are accessed. The
 * timeouts are fixed constants, and pollingInterval starts at a constant but can be reassigned.
 */
package com.brataza.hab.galvemex.internals

import com.galvemex.mobilesdk.requiredinterface.FittingStateClientConfiguration
import com.galvemex.mobilesdk.requiredinterface.OAuth2ClientCredentialsTokenConfiguration

class DefaultFittingStateClientConfiguration(
    private val galvemexMobileSdkConfiguration: GalvemexMobileSdkConfiguration
) : FittingStateClientConfiguration {
    /**
     * The token object is built once, but its getters read the wrapped configuration on every
     * access.
     */
    override val tokenConfiguration: OAuth2ClientCredentialsTokenConfiguration = getOauth2Token()

    override val totalTimeout: Double
        get() = TOTAL_TIME_OUT
    override val singleTimeout: Double
        get() = SINGLE_TIME_OUT
    override var pollingInterval: Double = POLLING_INTERVAL
    override val fittingStateUrl: String
        get() = galvemexMobileSdkConfiguration.fittingStateUrl

    /**
     * The token timeout reuses SINGLE_TIME_OUT, so changing that constant also changes the token
     * request timeout.
     */
    private fun getOauth2Token(): OAuth2ClientCredentialsTokenConfiguration{
        return object : OAuth2ClientCredentialsTokenConfiguration{
            override val timeout: Double
                get() = SINGLE_TIME_OUT

            override val tokenServerUrl: String
                get() = galvemexMobileSdkConfiguration.tokenServerUrl

            override val clientID: String
                get() = galvemexMobileSdkConfiguration.clientId

            override val clientSecret: String
                get() = galvemexMobileSdkConfiguration.clientSecret

            override val scopes: String
                get() = galvemexMobileSdkConfiguration.scope

            override val grantType: String
                get() = galvemexMobileSdkConfiguration.grantType
        }
    }

    companion object{
        private const val SINGLE_TIME_OUT: Double = 30.0
        private const val TOTAL_TIME_OUT: Double = 60.0
        /**
         * Polling runs at 0.150, so it fits many times within SINGLE_TIME_OUT of 30.0 and
         * TOTAL_TIME_OUT of 60.0.
         */
        private const val POLLING_INTERVAL: Double = 0.150
    }

}
