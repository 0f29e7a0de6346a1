package com.brataza.monitoring.datadog

import android.content.Context
import android.util.Log
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.Rum
import com.datadog.android.rum.RumActionType
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.rum.RumSessionListener

/**
 * Thin wrapper over the Datadog SDK. The other methods report through GlobalRumMonitor.get(), so
 * start has to run before them.
 */
object DataDogProxy {
    /**
     * Filled in asynchronously when a session starts and from the view events, so it is null until
     * the SDK has reported a session.
     */
    private var sessionId: String? = null
    fun start(
        context: Context,
        appId: String,
        clientToken: String,
        environment: String,
        variant: String,
        installationId: String,
        instanceId: String,
        onViewIdChange: (viewId: String) -> Unit,
        onSessionIdChange: (sessionId: String) -> Unit) {
        Log.d("DD_PROXY", "Start init DataDog")
        // Events go to the EU1 site with crash reporting on. Consent is granted at initialization,
        // so data is sent without any later consent step.
        val configuration =
            Configuration.Builder(
                clientToken = clientToken,
                env = environment,
                variant = variant,
            )
                .useSite(DatadogSite.EU1)
                .setCrashReportsEnabled(true)
                .build()
        Log.d("DD_PROXY", "Configuration created")
        // Initialize the Datadog SDK
        Datadog.initialize(context, configuration, TrackingConsent.GRANTED)

        Log.d("DD_PROXY", "DataDog initialized")
        // Create a RUM configuration; each view event reports its view and session ids.
        // The automatic view strategy is null, so views exist only through startView and stopView.
        // Taps are not tracked automatically, and every session is sampled.
        val rumConfiguration =
            RumConfiguration.Builder(appId)
                .setViewEventMapper {
                        // This runs for every view event, so both callbacks fire repeatedly, even
                        // when the ids have not changed.
                        viewEvent ->
                    sessionId = viewEvent.session.id
                    onViewIdChange(viewEvent.view.id)
                    onSessionIdChange(viewEvent.session.id)
                    // Returning the same event keeps it unmodified.
                    return@setViewEventMapper viewEvent
                }
                // A session renewed after inactivity may send no view event for a while, so take its id here.
                .setSessionListener(object : RumSessionListener {
                    override fun onSessionStarted(sessionId: String, isDiscarded: Boolean) {
                        this@DataDogProxy.sessionId = sessionId
                    }
                })
                .disableUserInteractionTracking() // Disable Action Tap auto
                .useViewTrackingStrategy(null)
                .trackLongTasks()
                .setSessionSampleRate(100f)
                .build()

        Log.d("DD_PROXY", "Rum configuration created")
        // Enable RUM feature with the configuration
        Rum.enable(rumConfiguration)
        Log.d("DD_PROXY", "Rum configuration created")

        // These attributes are added after Rum.enable so the monitor exists, and they apply to the
        // events that follow.
        GlobalRumMonitor.get().addAttribute("device.installationId",installationId)
        GlobalRumMonitor.get().addAttribute("device.instanceId",instanceId)

        // The id arrives through a callback rather than as a return value.
        GlobalRumMonitor.get().getCurrentSessionId {
            sessionId = it
        }
    }

    // RUM Views tracking
    fun startView(name: String) {
        // The name serves as both the view key and its display name, so stopView must be given the
        // same name.
        GlobalRumMonitor.get().startView(name, name, mapOf())
    }

    fun stopView(name: String) {
        GlobalRumMonitor.get().stopView(name, mapOf())
    }

    // RUM Actions Custom tracking
    fun startCustomAction(name: String, attributes: Map<String, Any?>) {
        // Pair this with stopCustomAction using the same name.
        GlobalRumMonitor.get().startAction(RumActionType.CUSTOM, name, attributes)
    }

    fun stopCustomAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().stopAction(RumActionType.CUSTOM, name, attributes)
    }

    /**
     * The timing attaches to whichever view is active when it is called.
     */
    fun addTiming(name: String) {
        GlobalRumMonitor.get().addTiming(name)
    }

    // RUM Actions tracking
    fun trackCustomAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().addAction(RumActionType.CUSTOM, name, attributes)
    }

    fun trackTapAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().addAction(RumActionType.TAP, name, attributes)
    }

    fun trackClickAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().addAction(RumActionType.CLICK, name, attributes)
    }

    fun trackSwipeAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().addAction(RumActionType.SWIPE, name, attributes)
    }

    fun trackScrollAction(name: String, attributes: Map<String, Any?>) {
        GlobalRumMonitor.get().addAction(RumActionType.SCROLL, name, attributes)
    }

    fun getSessionId(): String? {
        return this.sessionId
    }

}
