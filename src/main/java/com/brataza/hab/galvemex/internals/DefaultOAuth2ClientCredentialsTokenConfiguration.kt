/*
 * Copies the OAuth2 client-credential values from a GalvemexMobileSdkConfiguration into fixed
 * properties when it is constructed and pairs them with a constant request timeout.
 */
package com.brataza.hab.galvemex.internals

import com.galvemex.mobilesdk.requiredinterface.OAuth2ClientCredentialsTokenConfiguration

class DefaultOAuth2ClientCredentialsTokenConfiguration (galvemexMobileSdkConfiguration: GalvemexMobileSdkConfiguration) :
    OAuth2ClientCredentialsTokenConfiguration {

    /**
     * This is a separate constant from SINGLE_TIME_OUT in the fitting-state configuration, so the
     * two do not change together.
     */
    override val timeout: Double = AUTH_TOKEN_REQUEST_TIME_OUT
    override val tokenServerUrl: String = galvemexMobileSdkConfiguration.tokenServerUrl
    override val clientID: String = galvemexMobileSdkConfiguration.clientId
    override val clientSecret: String = galvemexMobileSdkConfiguration.clientSecret
    override val scopes: String = galvemexMobileSdkConfiguration.scope
    override val grantType: String = galvemexMobileSdkConfiguration.grantType
    companion object{
        private const val AUTH_TOKEN_REQUEST_TIME_OUT: Double = 30.0
    }
}
