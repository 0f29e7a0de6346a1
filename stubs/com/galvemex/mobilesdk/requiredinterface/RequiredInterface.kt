// Stand-in for the hearing-aid SDK's required interface (com.galvemex.mobilesdk.requiredinterface),
// which no registry serves: what the app hands the SDK when it configures it.
package com.galvemex.mobilesdk.requiredinterface

import android.content.Context
import android.os.Handler

enum class Consent { ANALYTICS, HEALTH_DATA, REMOTE_SUPPORT }

interface ConsentObserver {
    fun onConsentChanged(consents: List<Consent>)
}

interface ConsentProvider {
    fun registerConsentObserver(observer: ConsentObserver)
    fun unregisterConsentObserver(observer: ConsentObserver)
    fun getConsents(): List<Consent>
}

enum class MessageSeverity { VERBOSE, DEBUG, INFO, WARNING, ERROR }

class LogData(val key: String, val value: String)

interface Logger {
    fun logMessage(severity: MessageSeverity, source: String, message: String)
    fun logData(severity: MessageSeverity, source: String, data: Array<LogData>)
}

/** Where the SDK keeps what it persists; this stand-in keeps everything in memory. */
class DefaultInfoRepository(val context: Context)

interface OAuth2ClientCredentialsTokenConfiguration {
    val timeout: Double
    val tokenServerUrl: String
    val clientID: String
    val clientSecret: String
    val scopes: String
    val grantType: String
}

interface FittingStateClientConfiguration {
    val tokenConfiguration: OAuth2ClientCredentialsTokenConfiguration
    val totalTimeout: Double
    val singleTimeout: Double
    var pollingInterval: Double
    val fittingStateUrl: String
}

class UserAgent(val productName: String, val version: String?, val build: String)

class DefaultAuthToken(
    val handler: Handler,
    val userAgent: UserAgent,
    val configuration: OAuth2ClientCredentialsTokenConfiguration
)

interface NetworkConfig {
    val apiKey: String
    val apiBaseUrl: String
    val userAgent: UserAgent
    val authToken: DefaultAuthToken
}

class RequiredInterface(
    val context: Context,
    val handler: Handler,
    val repository: DefaultInfoRepository,
    val logger: Logger,
    /** Configuration of the remote support service, which this stand-in does not offer. */
    val remoteSupportConfiguration: Any?,
    val fittingStateClientConfiguration: FittingStateClientConfiguration,
    val consentProvider: ConsentProvider,
    val productionEnvironment: Boolean,
    val networkConfig: NetworkConfig
)
