/*
 * Sets up the Galvemex mobile SDK once per process and then hands out lazily created detection and
 * connection providers. initializeSDK reads credentials from an XML asset, builds loggers, a
 * dedicated handler thread and the network and fitting-state configurations, passes them to
 * GalvemexMobile.configure, and only then marks the object as configured. The provider getters
 * refuse to run until that flag is set, and they reuse the context stored during initialization.
 * All shared state lives in the companion object, and its synchronized methods serialize on the
 * same lock.
 */
package com.brataza.hab.galvemex

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread

import com.brataza.hab.galvemex.delegates.AppEventDelegateKT
import com.brataza.hab.galvemex.delegates.LoggerDelegateKT
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.internals.ConsentProviderImpl
import com.brataza.hab.galvemex.internals.DefaultFittingStateClientConfiguration
import com.brataza.hab.galvemex.internals.DefaultOAuth2ClientCredentialsTokenConfiguration
import com.brataza.hab.galvemex.internals.NetworkConfigImpl
import com.brataza.hab.galvemex.internals.GalvemexMobileSdkConfiguration
import com.brataza.hab.galvemex.internals.arbitrator.AppEventArbitrator
import com.brataza.hab.galvemex.internals.logger.AdbLogger
import com.brataza.hab.galvemex.internals.logger.BridgeLogger
import com.brataza.hab.galvemex.internals.logger.CombinedLogger
import com.brataza.hab.galvemex.provider.ConnectionProviderKT
import com.brataza.hab.galvemex.provider.DetectionProviderKT
import com.galvemex.mobilesdk.GalvemexMobile
import com.galvemex.mobilesdk.common.SMException
import com.galvemex.mobilesdk.requiredinterface.ConsentProvider
import com.galvemex.mobilesdk.requiredinterface.DefaultInfoRepository
import com.galvemex.mobilesdk.requiredinterface.FittingStateClientConfiguration
import com.galvemex.mobilesdk.requiredinterface.Logger
import com.galvemex.mobilesdk.requiredinterface.NetworkConfig
import com.galvemex.mobilesdk.requiredinterface.OAuth2ClientCredentialsTokenConfiguration
import com.galvemex.mobilesdk.requiredinterface.RequiredInterface

import java.io.IOException
import java.util.Properties

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The private constructor leaves the companion object as the only way in, so all state below is
 * process-wide.
 */
class GalvemexImplementationKT private constructor() {

    companion object {
        private const val LOG_TAG = "GalvemexImplementation"

        // Cached instances of the providers
        private var detectionProvider: DetectionProviderKT? = null
        private var connectionProvider: ConnectionProviderKT? = null

        private lateinit var context: Context
        private lateinit var consentProvider : ConsentProvider

        // Handler used for interactions with the SDK
        private lateinit var sdkHandler: Handler
        private lateinit var galvemexMobileSdkConfiguration: GalvemexMobileSdkConfiguration
        /**
         * Internal rather than private, so other code in this module can reach the delegate given
         * to initializeSDK.
         */
        internal var externalLogger : LoggerDelegateKT? = null
        private var loggerScope: CoroutineScope? = null

        private var isConfigured = false

        @JvmStatic
        @Synchronized
        @Throws(PackageManager.NameNotFoundException::class, SMException::class, IOException::class)
        fun initializeSDK(context: Context, loggerDelegate: LoggerDelegateKT?) {

            // After a successful call, later calls return here, so a different context or delegate
            // passed later is ignored.
            if(isConfigured) {
                return
            }

            // Assigned before the asset read, so a retry after a failed read builds a new consent
            // provider.
            consentProvider = ConsentProviderImpl(context)
            galvemexMobileSdkConfiguration = getAssetConfigFromXml(context)

            this.context = context
            externalLogger = loggerDelegate

            val logger = BridgeLogger()

            loggerScope = createLoggerScope()
            // The BridgeLogger is passed as the external logger, so the SDK logger writes to ADB
            // and to the bridge; the !! holds because the scope was assigned on the previous line.
            val sdkLogger = createLogger(context, logger, loggerScope!!)
            // This debug line reaches only the delegate passed in and is skipped when that
            // delegate is null.
            externalLogger?.log(
                LogSeverityKT.Debug,
                GalvemexImplementationKT::class.java.name,
                "initializeSDK called",
                null
            )

            val repository = DefaultInfoRepository(context)

            // A dedicated looper thread gives the SDK and NetworkConfigImpl one shared handler,
            // separate from the main thread. A retry after a failed call keeps the thread started.
            if (!::sdkHandler.isInitialized) {
                // No code here quits this thread, so it lives for the rest of the process once
                // started.
                val sdkHandlerThread = HandlerThread("GalvemexMobileSDK")
                sdkHandlerThread.start()
                sdkHandler = Handler(sdkHandlerThread.looper)
            }

            val fittingStateClientConfiguration: FittingStateClientConfiguration =
                DefaultFittingStateClientConfiguration(
                    galvemexMobileSdkConfiguration
                )

            val oAuth2ClientCredentialsTokenConfiguration: OAuth2ClientCredentialsTokenConfiguration =
                DefaultOAuth2ClientCredentialsTokenConfiguration(galvemexMobileSdkConfiguration)

            val networkConfig: NetworkConfig = NetworkConfigImpl(
                context, oAuth2ClientCredentialsTokenConfiguration, sdkHandler,
                galvemexMobileSdkConfiguration.apiKey, galvemexMobileSdkConfiguration.apiBaseUrl
            )

            val requiredInterfaceImpl = RequiredInterface(
                context,
                sdkHandler,
                repository,
                sdkLogger,
                null,
                fittingStateClientConfiguration,
                consentProvider,
                true,
                networkConfig)
            // Any exception from configure skips the flag below, leaving the getters unusable
            // until a later initializeSDK call succeeds.
            GalvemexMobile.configure(requiredInterfaceImpl)
            // This is set only after GalvemexMobile.configure returns. If any step above throws, the
            // flag stays false and a later call runs every step again, except starting the handler
            // thread.
            isConfigured = true
        }

        @JvmStatic
        @Synchronized
        @Throws(SMException::class)
        fun getDetectionProvider(): DetectionProviderKT {
            // Throws IllegalStateException before a provider is created, so no provider exists
            // until initialization has completed.
            check(isConfigured) { "GalvemexImplementation is not configured" }
            if (detectionProvider == null) {
                detectionProvider = DetectionProviderKT()
            }
            // The !! cannot fail, because the field was set just above while the lock was held.
            return detectionProvider!!
        }

        @JvmStatic
        @Synchronized
        @Throws(SMException::class)
        fun getConnectionProvider(): ConnectionProviderKT {
            // This check also keeps the lateinit context from being read before initializeSDK has
            // assigned it.
            check(isConfigured) { "GalvemexImplementation is not configured" }
            if (connectionProvider == null) {
                connectionProvider = ConnectionProviderKT(context)
            }

            return connectionProvider!!
        }

        @JvmStatic
        @Synchronized
        fun setEventDelegate(delegate: AppEventDelegateKT?) {
            // Unlike the getters, this does not require isConfigured, so a delegate can be set
            // before initialization.
            AppEventArbitrator.setEventDelegate(delegate)
        }

        /**
         * Create the Logger to use with SDK.
         * Any external logger specified will be logged to as well.
         */
        private fun createLogger(context: Context, externalLogger: Logger?, scope: CoroutineScope): Logger {
            val adbLogger = AdbLogger()
            if (externalLogger != null) {
                return CombinedLogger(
                    scope,
                    adbLogger,
                    externalLogger
                )
            }
            return CombinedLogger(
                scope,
                adbLogger
            )
        }

        /**
         * SupervisorJob keeps one failing logging coroutine from cancelling the scope or its other
         * children, and the handler catches the failures those coroutines do not handle.
         */
        private fun createLoggerScope(): CoroutineScope {
            val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
                // Errors raised while logging are only printed so they can be found
                throwable.printStackTrace()
            }
            return CoroutineScope(SupervisorJob() + coroutineExceptionHandler)
        }

        @Throws(IOException::class)
        private fun getAssetConfigFromXml(context: Context): GalvemexMobileSdkConfiguration {
            // Read the credentials XML file from the assets
            val inputStream = context.assets.open("credentials/template/prod_credentials.xml")
            // loadFromXML expects the Java properties XML format; malformed content surfaces as an
            // IOException subclass.
            val properties = Properties()

            // Load properties from InputStream
            properties.loadFromXML(inputStream)

            val apiKey = properties.getProperty("api_key")
            val fittingStateUrl = properties.getProperty("fitting_state_url")
            val tokenServerUrl = properties.getProperty("token_server_url")
            val scope = properties.getProperty("scope")
            val grantType = properties.getProperty("grant_type")
            val clientId = properties.getProperty("client_id")
            val clientSecret = properties.getProperty("client_secret")
            val signalingUrl = properties.getProperty("signaling_url")
            val rendezvousServerUrl = properties.getProperty("rendezvous_server_url")
            val rendezvousIdForTests = properties.getProperty("rendezvous_id_for_tests")
            // This is the only optional key: when it is absent the fixed default base URL is used.
            val apiBaseUrl = properties.getProperty("api_base_url") ?: "https://api-test.galvemex.io/"

            // Each other key must be present, or its !! throws NullPointerException; that leaves
            // isConfigured false, so the next initializeSDK call reads the file again.
            return GalvemexMobileSdkConfiguration(
                apiKey!!,
                fittingStateUrl!!,
                tokenServerUrl!!,
                scope!!,
                grantType!!,
                clientId!!,
                clientSecret!!,
                signalingUrl!!,
                rendezvousIdForTests!!,
                rendezvousServerUrl!!,
                apiBaseUrl
            )
        }
    }
}
