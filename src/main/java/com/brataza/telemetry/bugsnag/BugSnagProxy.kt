/*
 * Wraps the Bugsnag client in a singleton so Java callers can reach it through plain method calls.
 * start loads the configuration from the context, adjusts it and starts the client that the other
 * calls report to. Both breadcrumb methods build their metadata through buildBreadcrumbAttributes
 * and differ only in breadcrumb type.
 */
package com.brataza.telemetry.bugsnag

import android.content.Context
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration

/*
    Proxy class to be used as an alias for BugSnag static calls from java code */
object BugSnagProxy {
    private var userSection = "user"

    fun start(context: Context, environment: String) {
        val config = Configuration.load(context)

        // Launch counts as over 5000 ms after start unless markLaunchCompleted ends it sooner, and
        // crashes in that window are not sent synchronously.
        config.maxBreadcrumbs = 500
        config.releaseStage = environment
        config.launchDurationMillis = 5000
        config.sendLaunchCrashesSynchronously = false

        Bugsnag.start(context, config)

        println("BugSnag Enabled")
    }

    fun markLaunchCompleted() {
        Bugsnag.markLaunchCompleted()
    }

    fun addUserInfo (key: String, value: String) {
        Bugsnag.addMetadata(userSection, key, value)
    }

    fun leaveBreadcrumb (message: String, attributes: Map<String, String>, className: String, function: String, line: UInt) {
        val attr = buildBreadcrumbAttributes(attributes, className, function, line)
        Bugsnag.leaveBreadcrumb(message, attr.toMap(), com.bugsnag.android.BreadcrumbType.LOG)
    }

    fun leaveErrorBreadcrumb (message: String, attributes: Map<String, String>, className: String, function: String, line: UInt) {
        val attr = buildBreadcrumbAttributes(attributes, className, function, line)
        Bugsnag.leaveBreadcrumb(message, attr.toMap(), com.bugsnag.android.BreadcrumbType.ERROR)
    }

    fun notifyException (exception: Throwable, stackTrace: String) {
        val stackTraceElements = exception.stackTrace.toMutableList()
        // The given text becomes the method name of a frame inserted at index 0, so it shows as
        // the top frame, and the exception's own trace is replaced in place.
        val fileStackTraceElement = StackTraceElement("", stackTrace, "", 0)

        stackTraceElements.add(0, fileStackTraceElement)
        exception.stackTrace = stackTraceElements.toTypedArray()

        Bugsnag.notify(exception) { event ->
            event.setSeverity(com.bugsnag.android.Severity.ERROR)
            true
        }
    }

    private fun buildBreadcrumbAttributes(attributes: Map<String, String>?, className: String, function: String, line: UInt) : Map<String, String> {
        val attr: MutableMap<String, String> = mutableMapOf()
        attr["Class"] = className
        attr["Function"] = function
        attr["Line"] = line.toString()

        attributes?.forEach { attr[it.key] = it.value }
        return attr
    }
}
