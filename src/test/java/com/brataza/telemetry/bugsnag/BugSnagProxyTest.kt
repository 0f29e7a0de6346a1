/*
 * Starts the Bugsnag proxy, sets launch state, user info and two breadcrumbs, then notifies an
 * exception. It checks the stored breadcrumbs, the metadata and the captured event through
 * Bugsnag's public API.
 */
package com.brataza.telemetry.bugsnag

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Event
import com.bugsnag.android.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BugSnagProxyTest {
    @Test
    fun breadcrumbsUserInfoAndNotifiedExceptionReachBugsnag() {
        // "staging" becomes the event's release stage.
        BugSnagProxy.start(RuntimeEnvironment.getApplication(), "staging")
        // Marking launch as completed makes the event report isLaunching as false.
        BugSnagProxy.markLaunchCompleted()
        BugSnagProxy.addUserInfo("deviceId", "d-42")
        BugSnagProxy.leaveBreadcrumb("Connected", mapOf("side" to "left"), "Bridge", "connect", 12u)
        BugSnagProxy.leaveErrorBreadcrumb("Lost", mapOf(), "Arbiter", "drop", 7u)
        // Bugsnag hands the same event to this callback and then to the proxy's, all within notify.
        var event: Event? = null
        // Returning true keeps the event, so the proxy's own callback and the send still proceed.
        Bugsnag.addOnError { event = it; true }
        // The managed trace string ends up as the method of the first stack frame.
        BugSnagProxy.notifyException(IllegalStateException("boom"), "at Managed.Trace()")

        // Breadcrumbs are keyed by message, which assumes the messages are unique.
        val crumbs = Bugsnag.getBreadcrumbs().associateBy { it.message }
        assertEquals(BreadcrumbType.LOG, crumbs["Connected"]!!.type)
        assertEquals(mapOf("Class" to "Bridge", "Function" to "connect", "Line" to "12", "side" to "left"), crumbs["Connected"]!!.metadata)
        assertEquals(BreadcrumbType.ERROR, crumbs["Lost"]!!.type)
        assertEquals("d-42", Bugsnag.getMetadata("user", "deviceId"))
        val e = event!!
        assertEquals(Severity.ERROR, e.severity)
        assertEquals("staging", e.app.releaseStage)
        assertFalse(e.app.isLaunching!!)
        assertEquals("at Managed.Trace()", e.errors[0].stacktrace[0].method)
    }
}
