/*
 * Drives DataDogProxy against the real Datadog SDK under Robolectric and reads the RUM feature
 * context to see what the proxy's calls did. The RUM monitor updates that context on its own
 * thread, so assertions poll through awaitRum instead of reading once. Callbacks passed to start
 * deliver view and session ids into blocking queues. The SDK instance is stopped after each test,
 * so the next start initializes afresh.
 */
package com.brataza.monitoring.datadog

import com.datadog.android.Datadog
import com.datadog.android.api.feature.Feature
import com.datadog.android.api.feature.FeatureSdkCore
import com.datadog.android.rum.GlobalRumMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class DataDogProxyTest {
    /** Waits for the RUM feature context, which the RUM monitor updates on its own thread. */
    private fun awaitRum(key: String, want: (Any?) -> Boolean): Any? {
        // 200 polls at 50 ms allow about ten seconds before giving up.
        repeat(200) {
            val value = (Datadog.getInstance() as FeatureSdkCore).getFeatureContext(Feature.RUM_FEATURE_NAME)[key]
            if (want(value)) return value
            Thread.sleep(50)
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("RUM context $key never matched")
        return null
    }

    @Test
    fun startedViewReportsItsIdsAndCallsReachTheRumMonitor() {
        val viewIds = LinkedBlockingQueue<String>()
        val sessionIds = LinkedBlockingQueue<String>()
        DataDogProxy.start(RuntimeEnvironment.getApplication(), "app-id", "pub-token", "test", "debug",
            "install-1", "instance-1", { viewIds.add(it) }, { sessionIds.add(it) })
        // The installation id passed to start shows up as a global RUM attribute straight away.
        assertEquals("install-1", GlobalRumMonitor.get().getAttributes()["device.installationId"])

        DataDogProxy.startView("Home")
        // Both polls wait up to ten seconds for the callbacks fired by startView.
        val viewId = viewIds.poll(10, SECONDS)
        val sessionId = sessionIds.poll(10, SECONDS)
        awaitRum("view_name") { it == "Home" }
        awaitRum("view_id") { it == viewId && it != null }
        awaitRum("session_id") { it == sessionId && it != null }
        // getSessionId must match the id the session callback delivered.
        assertEquals(sessionId, DataDogProxy.getSessionId())

        // A tap is dropped while another action runs (or ended under 100 ms ago), so a new action id
        // shows the custom action stopped.
        DataDogProxy.startCustomAction("Pair", mapOf("side" to "left"))
        val pairId = awaitRum("action_id") { it != null }
        DataDogProxy.stopCustomAction("Pair", mapOf())
        // 300 ms is well past the 100 ms window after an action ends, so the tap is not dropped.
        Thread.sleep(300)
        DataDogProxy.trackTapAction("Volume", mapOf())
        awaitRum("action_id") { it != null && it != pairId }
        DataDogProxy.stopView("Home")
        // Stopping the only view clears view_id from the context.
        awaitRum("view_id") { it == null }
    }

    /** A later start then initializes afresh, with its own callbacks and sessions. */
    @After
    fun stopSdk() = Datadog.stopInstance()

    @Test
    fun sessionStartedWithoutAViewEventIsTheSessionId() {
        DataDogProxy.start(RuntimeEnvironment.getApplication(), "app-id", "pub-token", "test", "debug",
            "install-1", "instance-1", {}, {})
        // A tap with no view still starts a session.
        DataDogProxy.trackTapAction("Volume", mapOf())
        val current = LinkedBlockingQueue<String>()
        // getCurrentSessionId answers through a callback, so the id is collected in a queue and
        // polled.
        GlobalRumMonitor.get().getCurrentSessionId { current.add(it.toString()) }
        assertEquals(current.poll(10, SECONDS), DataDogProxy.getSessionId())
    }
}
