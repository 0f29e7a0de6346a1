/*
 * Builds the SDK network configuration by passing through the API key and base URL. It also builds
 * a user agent from the installed package's version and an auth token from a handler and token
 * configuration.
 */
package com.brataza.hab.galvemex.internals

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler

import com.galvemex.mobilesdk.requiredinterface.DefaultAuthToken
import com.galvemex.mobilesdk.requiredinterface.NetworkConfig
import com.galvemex.mobilesdk.requiredinterface.OAuth2ClientCredentialsTokenConfiguration
import com.galvemex.mobilesdk.requiredinterface.UserAgent

/**
 * The constructor throws NameNotFoundException if the package manager cannot find this app's own
 * package.
 */
class NetworkConfigImpl @Throws(PackageManager.NameNotFoundException::class) constructor(
    context: Context,
    oAuth2ClientCredentialsTokenConfiguration: OAuth2ClientCredentialsTokenConfiguration,
    handler: Handler,
    override val apiKey: String,
    override val apiBaseUrl: String
    ) : NetworkConfig {

    private var packageManager: PackageManager = context.packageManager
    /**
     * The flags value 0 asks for basic package info only, which is enough for the version fields.
     */
    private var packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName,0)
    /**
     * longVersionCode exists only from Android API 28, and the product name is fixed, whatever the
     * app's label says.
     */
    override val userAgent = UserAgent(
        PRODUCT_NAME, packageInfo.versionName, packageInfo.longVersionCode.toString()
    )
    override val authToken = DefaultAuthToken(
        handler,
        userAgent,
        oAuth2ClientCredentialsTokenConfiguration
    )

    companion object{
        private const val PRODUCT_NAME: String = "Brataza App"
    }
}
