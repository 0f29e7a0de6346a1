/*
 * Keeps one shared registry of the native SDK's device services and drives their start and stop
 * lifecycle from suspending calls. start checks ordering rules in ensureValidState, then
 * getAndStartServiceInternal creates the instance through getService, caches it in the matching
 * field, and brings it to RUNNING through startInternal. stop unsubscribes the client services
 * that depend on a service, then stopAndClearInternal stops it and nulls its field. Each wait,
 * whether for RUNNING, for a stop or for advanced remote control availability, goes through
 * withResultTimeout bounded by SERVICE_ACTIVATION_TIMEOUT_MS. FirmwareUpdate and RemoteSupport are
 * never started here, and start and select return null for them.
 */
package com.brataza.hab.galvemex.internals.activator

import com.brataza.hab.galvemex.GalvemexImplementationKT.Companion.externalLogger
import com.brataza.hab.galvemex.enums.LogSeverityKT
import com.brataza.hab.galvemex.enums.SdkServiceType
import com.brataza.hab.galvemex.exceptions.service.ServiceActivationFailed
import com.brataza.hab.galvemex.factory.ServiceFactoryKT
import com.brataza.hab.galvemex.factory.ServiceTypeKT
import com.brataza.hab.galvemex.internals.extensions.withResultTimeout
import com.brataza.hab.galvemex.service.BatteryServiceKT
import com.brataza.hab.galvemex.service.CallControlServiceKT
import com.brataza.hab.galvemex.service.CrosBalanceServiceKT
import com.brataza.hab.galvemex.service.DoubleTapControlServiceKT
import com.brataza.hab.galvemex.service.EqualizerServiceKT
import com.brataza.hab.galvemex.service.ProgramServiceKT
import com.brataza.hab.galvemex.service.SpeechOptimizationServiceKT
import com.brataza.hab.galvemex.service.StreamingReaderServiceKT
import com.brataza.hab.galvemex.service.StreamingVolumeServiceKT
import com.brataza.hab.galvemex.service.UsageServiceKT
import com.brataza.hab.galvemex.service.VolumeServiceKT
import com.galvemex.mobilesdk.common.ObserverToken
import com.galvemex.mobilesdk.services.common.PairedDevice
import com.galvemex.mobilesdk.services.common.Service
import com.galvemex.mobilesdk.services.common.ServiceState
import com.galvemex.mobilesdk.services.configuration.ConfigurationService
import com.galvemex.mobilesdk.services.firmwareupdate.FirmwareUpdateService
import com.galvemex.mobilesdk.services.health.HealthService
import com.galvemex.mobilesdk.services.monitoring.MonitoringService
import com.galvemex.mobilesdk.services.remotecontrol.AdvancedRemoteControlService
import com.galvemex.mobilesdk.services.remotecontrol.BasicRemoteControlService
import com.galvemex.mobilesdk.services.remotesupport.RemoteSupportService
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Singleton holder of the cached SDK service instances; the private constructor leaves the
 * companion's instance getter as the only way to obtain it, so every caller shares the same
 * fields.
 */
internal class SdkServiceActivator private constructor() {
    /**
     * Cached service per type: each field is filled by getService the first time its type is
     * requested, and set back to null by stop or stopAndClearInternal. A non-null field does not
     * mean RUNNING; isServiceRunning checks the state.
     */
    internal var basicRemoteControlService: BasicRemoteControlService? = null
    internal var advancedRemoteControlService: AdvancedRemoteControlService? = null
    internal var healthService: HealthService? = null
    internal var monitoringService: MonitoringService? = null
    internal var configurationService: ConfigurationService? = null
    /**
     * Only getService can fill this field, since start returns null for FirmwareUpdate without
     * creating anything; stop just drops the reference without stopping the service.
     */
    internal var firmwareUpdateService: FirmwareUpdateService? = null
    internal var remoteSupportService: RemoteSupportService? = null

    companion object {
        /**
         * Upper bound for each awaited state change: starting, stopping and waiting for advanced
         * remote control availability all pass it to withResultTimeout, so a single wait is
         * limited to 45 000 ms, i.e. 45 seconds.
         */
        private const val SERVICE_ACTIVATION_TIMEOUT_MS = 45_000L

        private const val VOLUME_DEBOUNCE_MS = 2500L

        /**
         * Created on the first read of instance and returned unchanged on every later read.
         */
        private var sharedInstance: SdkServiceActivator? = null

        val instance: SdkServiceActivator get() {
            if (sharedInstance == null) {
                sharedInstance = SdkServiceActivator()
            }
            return sharedInstance!!
        }

    }

    /** Start the service with the specified type and paired devices.
     *
     * @param pairedDevices the paired devices set to pass to the service.
     * @return The started service, or null if the service type is not started by this method.
     */
    suspend fun start(serviceType: SdkServiceType, pairedDevices: Set<PairedDevice>): Service? {
        externalLogger?.log(
            LogSeverityKT.Debug,
            this@SdkServiceActivator::class.java.name,
            "start called for service type: $serviceType",
            null
        )
        // The checks, starts and waits run on Dispatchers.Default rather than on the caller's
        // dispatcher; the result of the block is the result of start.
        return withContext(Dispatchers.Default) {
            // Must run before the start: for AdvancedRemoteControl it starts basic remote control
            // and waits for availability, for BasicRemoteControl it stops a running advanced one.
            // A ServiceActivationFailed thrown here ends start before anything is created for the
            // requested type.
            ensureValidState(serviceType, pairedDevices)
            val service: Service? = when (serviceType) {
                SdkServiceType.BasicRemoteControl -> {
                    // getService has already cached the instance in this field; the assignment
                    // stores the same object, returned once it reached RUNNING.
                    basicRemoteControlService =
                        getAndStartServiceInternal(serviceType, BasicRemoteControlFactory(pairedDevices))
                    basicRemoteControlService
                }

                SdkServiceType.AdvancedRemoteControl -> {
                    // Unlike the other factories, this one receives the activator itself rather
                    // than the paired devices.
                    advancedRemoteControlService =
                        getAndStartServiceInternal(serviceType, AdvancedRemoteControlFactory(this@SdkServiceActivator))
                    advancedRemoteControlService
                }

                SdkServiceType.Health -> {
                    healthService =
                        getAndStartServiceInternal(serviceType, HealthServiceFactory(pairedDevices))
                    healthService
                }

                SdkServiceType.Monitoring -> {
                    monitoringService =
                        getAndStartServiceInternal(serviceType, MonitoringServiceFactory(pairedDevices))
                    monitoringService
                }

                SdkServiceType.Configuration -> {
                    configurationService =
                        getAndStartServiceInternal(serviceType, ConfigurationServiceFactory(pairedDevices))
                    configurationService
                }

                // No instance is created or started for these two types; the result is null and
                // the fields are untouched.
                SdkServiceType.FirmwareUpdate -> null
                SdkServiceType.RemoteSupport -> null
            }
            externalLogger?.log(
                LogSeverityKT.Debug,
                this@SdkServiceActivator::class.java.name,
                "start exited with ${service?.javaClass?.name ?: "null"}",
                null
            )
            // Callers cast the result to the SDK service type they expect. FirmwareUpdate and
            // RemoteSupport always yield null.
            service
        }
    }

    /** Returns the service with the specified type if it is available.
     *
     * @return A reference to the service with the given serviceType or null if the service is not available.
     */
    fun select(serviceType: SdkServiceType): Service? {
        externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "select called for service type: $serviceType",
            null
        )
        // Returns whatever is cached, whatever its state: a stopped or still-starting service is
        // returned as is, and null means none was created or stop cleared it. isActivated tells
        // whether it is RUNNING.
        val service: Service? = when (serviceType) {
            SdkServiceType.BasicRemoteControl -> basicRemoteControlService
            SdkServiceType.AdvancedRemoteControl -> advancedRemoteControlService
            SdkServiceType.Health -> healthService
            SdkServiceType.Monitoring -> monitoringService
            SdkServiceType.Configuration -> configurationService
            SdkServiceType.FirmwareUpdate -> null
            SdkServiceType.RemoteSupport -> null
        }

        externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "select call returning with class: ${service?.javaClass?.name}",
            null
        )
        // Callers cast the result to the SDK service type they expect.
        return service
    }

    /** Stop a specific service type.
     *
     * The client services depending on the stopped service are unsubscribed first.
     *
     * For example, if the BasicRemoteControl is stopped, the ProgramService is unsubscribed.
     *
     * If the service could not be stopped, it will return false
     *
     * @param serviceType The type of the service to stop.
     * @return A boolean determining whether the service has been stopped at the end of the method.
     */
    suspend fun stop(serviceType: SdkServiceType): Boolean {
        externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "stop called for service type: $serviceType",
            null
        )
        // Stays true for types with nothing to stop, such as FirmwareUpdate or a type whose field
        // is already null, because stopAndClearInternal returns true for a null reference.
        var result = true
        when (serviceType) {
            SdkServiceType.BasicRemoteControl -> {
                // The client services built on basic remote control are looked up in
                // ServiceFactoryKT and unsubscribed before the SDK service is stopped; those that
                // come back null are skipped.
                val programService =
                    ServiceFactoryKT.getByType(ServiceTypeKT.Program) as ProgramServiceKT?
                val volumeService = ServiceFactoryKT.getByType(ServiceTypeKT.Volume) as VolumeServiceKT?
                val streamingVolumeService =
                    ServiceFactoryKT.getByType(ServiceTypeKT.StreamingVolume) as StreamingVolumeServiceKT?
                val streamingReaderService =
                    ServiceFactoryKT.getByType(ServiceTypeKT.StreamingReader) as StreamingReaderServiceKT?
                val crosBalanceService = ServiceFactoryKT.getByType(ServiceTypeKT.CrosBalance) as CrosBalanceServiceKT?
                programService?.unsubscribe()
                volumeService?.unsubscribe()
                streamingVolumeService?.unsubscribe()
                streamingReaderService?.unsubscribe()
                crosBalanceService?.unsubscribe()
                // Stops the service and nulls the field; an exception from the stop propagates out
                // of stop with the field already cleared.
                result = stopAndClearInternal(::basicRemoteControlService)
                basicRemoteControlService?.dispose()
                basicRemoteControlService = null
            }

            SdkServiceType.AdvancedRemoteControl -> {
                val equalizerService = ServiceFactoryKT.getByType(ServiceTypeKT.Equalizer) as EqualizerServiceKT?
                val speechOptimizationService =
                    ServiceFactoryKT.getByType(ServiceTypeKT.SpeechOptimization) as SpeechOptimizationServiceKT?
                equalizerService?.unsubscribe()
                speechOptimizationService?.unsubscribe()
                // The instance is captured before stopAndClearInternal nulls the field, so dispose
                // still reaches the stopped service afterwards.
                val stopped = advancedRemoteControlService
                result = stopAndClearInternal(::advancedRemoteControlService)
                stopped?.dispose()
                advancedRemoteControlService = null
            }

            SdkServiceType.Health -> {
                // Health has no dependent client services here and is only stopped and cleared,
                // not disposed.
                result = stopAndClearInternal(::healthService)
            }

            SdkServiceType.Monitoring -> {
                val batteryService = ServiceFactoryKT.getByType(ServiceTypeKT.Battery) as BatteryServiceKT?
                val usageService = ServiceFactoryKT.getByType(ServiceTypeKT.Usage) as UsageServiceKT?
                batteryService?.unsubscribe()
                usageService?.unsubscribe()
                val stopped = monitoringService
                result = stopAndClearInternal(::monitoringService)
                stopped?.dispose()
                monitoringService = null
            }

            SdkServiceType.Configuration -> {
                val callControlService = ServiceFactoryKT.getByType(ServiceTypeKT.CallControl) as CallControlServiceKT?
                val doubleTapControlService =
                    ServiceFactoryKT.getByType(ServiceTypeKT.DoubleTapControl) as DoubleTapControlServiceKT?
                callControlService?.unsubscribe()
                doubleTapControlService?.unsubscribe()
                val stopped = configurationService
                result = stopAndClearInternal(::configurationService)
                stopped?.dispose()
                configurationService = null
            }

            // Only the reference is dropped; no stop is requested and the result stays true.
            SdkServiceType.FirmwareUpdate -> {
                firmwareUpdateService = null
            }

            SdkServiceType.RemoteSupport -> {
                // Same order as the other types: capture the instance, stop and clear the field,
                // then dispose the captured instance.
                val stopped = remoteSupportService
                result = stopAndClearInternal(::remoteSupportService)
                stopped?.dispose()
                remoteSupportService = null
            }
        }
        externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "stop service of type $serviceType completed successfully: $result",
            null
        )
        return result
    }

    /** Stop all services of the native SDK.
     *
     * If some of the services could not be stopped, it will try to stop all, but at the end it will return false
     *
     * @return returns a boolean to determine if all services are stopped at the end of the operation
     */
    suspend fun stopAll(): Boolean {
        try {
            externalLogger?.log(
                LogSeverityKT.Debug,
                this@SdkServiceActivator::class.java.name,
                "stop called",
                null
            )

            // Each type is stopped in its own child coroutine; coroutineScope waits for all seven,
            // and if one throws, the siblings are cancelled and the exception leaves the scope
            // into the catch below.
            val result = coroutineScope {
                val results = listOf(
                    async { stop(SdkServiceType.BasicRemoteControl) },
                    async { stop(SdkServiceType.AdvancedRemoteControl) },
                    async { stop(SdkServiceType.Health) },
                    async { stop(SdkServiceType.Monitoring) },
                    async { stop(SdkServiceType.Configuration) },
                    async { stop(SdkServiceType.FirmwareUpdate) },
                    async { stop(SdkServiceType.RemoteSupport) }
                ).awaitAll()
                // True only when every stop reported true; for example six true results and one
                // false give false, while the other six services are still stopped.
                results.all { it }
            }
            externalLogger?.log(
                LogSeverityKT.Debug,
                this@SdkServiceActivator::class.java.name,
                "stop exited with $result",
                null
            )
            return result
        } catch (exp: Exception) {
            // Logged with Error severity, then rethrown unchanged so callers see the original
            // exception.
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, exp.message ?: "Exception - stopAll failure", null)
            throw exp
        }
    }

    suspend fun isActivated(serviceType: SdkServiceType, pairedDevices: Set<PairedDevice>): Boolean =
        withContext(Dispatchers.Default) {
            // Looks the service up in the cache and reports true only for a non-null service in
            // RUNNING; a service still STARTING counts as not activated.
            isServiceRunning(select(serviceType), serviceType)
        }

    /**
     * Enforces the ordering between the two remote control services before start creates the
     * requested one; the other types have no precondition. Failures surface as
     * ServiceActivationFailed.
     */
    internal suspend fun ensureValidState(serviceType: SdkServiceType, pairedDevices: Set<PairedDevice>) {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "ensuring service $serviceType is in a valid state", null)
        when (serviceType) {
            SdkServiceType.BasicRemoteControl -> {
                //Stop Advanced Remote Control (ARC) before activation
                externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "ensuring that advanced control is not running", null)
                // Advanced remote control is stopped only when its state is RUNNING. This path
                // clears the field but, unlike stop, neither disposes the instance nor
                // unsubscribes its client services.
                if (isServiceRunning(advancedRemoteControlService, SdkServiceType.AdvancedRemoteControl)) {
                    try {
                        // The boolean result is ignored; only an exception aborts the basic start,
                        // re-raised as ServiceActivationFailed while the original message is only
                        // logged.
                        stopAndClearInternal(::advancedRemoteControlService)
                    } catch (exp: Exception) {
                        externalLogger?.log(LogSeverityKT.Error, this::class.java.name, exp.message ?: "Exception - ensureValidState failure", null)
                        throw ServiceActivationFailed("AdvancedRemoteControlService could not be stopped")
                    }
                }
            }

            /*
                AdvancedRemoteControl
                To start AdvancedRemoteControl (ARC) you need to start or running BasicRemoteControl first.
            * */
            SdkServiceType.AdvancedRemoteControl -> {
                // Starts basic remote control with the same paired devices when it is not RUNNING;
                // getService caches it in basicRemoteControlService, so the check below reads the
                // started instance.
                if (!isServiceRunning(basicRemoteControlService, SdkServiceType.BasicRemoteControl)) {
                    getAndStartServiceInternal(SdkServiceType.BasicRemoteControl, BasicRemoteControlFactory(pairedDevices))
                }
                // Re-reads the state instead of using the start's return value, so a service that
                // is not RUNNING at this point also fails here.
                if (!isServiceRunning(basicRemoteControlService, SdkServiceType.BasicRemoteControl)) {
                    externalLogger?.log(
                        LogSeverityKT.Debug,
                        this::class.java.name,
                        "Throw ServiceActivationFailed - BasicRemoteControlService could not be started",
                        null
                    )
                    throw ServiceActivationFailed("BasicRemoteControlService could not be started")
                }

                // Wait for the state indicating the service is available
                val serviceAvailable =
                    basicRemoteControlService!!.advancedRemoteControlServiceAvailable.value || run {
                        // Holder handed to AvailabilityWaiter along with the deferred; the catch
                        // below unregisters whatever token it holds.
                        val token: Ref.ObjectRef<ObserverToken> = Ref.ObjectRef()
                        try {
                            // Waits at most 45 seconds for the deferred given to
                            // AvailabilityWaiter to complete with a boolean.
                            withResultTimeout(SERVICE_ACTIVATION_TIMEOUT_MS) {
                                AvailabilityWaiter(
                                    token,
                                    this@SdkServiceActivator
                                )(it)
                            }
                        } catch (exp: CancellationException) {
                            // element stays null if no token was stored, and the safe call then
                            // skips the unregister; either way the wait counts as unavailable.
                            token.element?.unregister()
                            false
                        }
                    }

                // Reached with false either from the waiter's result or from a cancelled wait;
                // both abort the advanced start.
                if (!serviceAvailable) {
                    externalLogger?.log(
                        LogSeverityKT.Debug,
                        this::class.java.name,
                        "Throw ServiceActivationFailed - Unable to complete mandatory operations to start AdvancedRemoteControl",
                        null
                    )

                    throw ServiceActivationFailed("Unable to complete mandatory operations to start AdvancedRemoteControl")
                }
            }

            // These types need no other service, so nothing is checked.
            SdkServiceType.Health -> Unit
            SdkServiceType.Monitoring -> Unit
            SdkServiceType.Configuration -> Unit
            SdkServiceType.FirmwareUpdate -> Unit
            SdkServiceType.RemoteSupport -> Unit
        }
    }

    /**
     * Brings an already created service to RUNNING and returns whether it got there.
     */
    private suspend fun startInternal(serviceType: SdkServiceType, service: Service): Boolean {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "start called for service $serviceType", null)
        // The state is read once: for example a STOPPED service goes to the else branch and is
        // started through ServiceStart, while a STARTING one is only watched until it reaches
        // RUNNING.
        return when (service.serviceState.value) {
            ServiceState.STARTING -> {
                withResultTimeout(SERVICE_ACTIVATION_TIMEOUT_MS) {
                    observeStatusChange(service, it, ServiceState.RUNNING)
                }
            }

            // Already running: nothing is called and true is returned at once.
            ServiceState.RUNNING -> true
            else -> {
                withResultTimeout(SERVICE_ACTIVATION_TIMEOUT_MS) {
                    ServiceStart(service, this@SdkServiceActivator, serviceType).invoke(it)
                }
            }
        }
    }

    /**
     * Takes a property reference so one helper can stop and clear any of the service fields,
     * reading the service through the reference and writing null back through it.
     */
    private suspend fun <T : Service> stopAndClearInternal(serviceRef: KMutableProperty0<T?>): Boolean {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "stopAndClear called for service: ${serviceRef.get()}", null)
        // Read once so the same instance is stopped and logged even after the field has been
        // nulled.
        val service = serviceRef.get()
        var result = true
        try {
            // A null field means nothing to stop, which leaves the result true.
            if (service != null) {
                result = stopInternal(service)
            }
            // Cleared whatever stopInternal returned, so after a false result the field is null
            // even though the service's state was not confirmed as stopped.
            serviceRef.set(null)
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "stopAndClear exited with $result for service: $service", null)
        } catch (exp: Exception) {
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, exp.message ?: "Exception - stopAndClear failure for service: $service", null)
            // Clean up the reference even if stopping failed
            serviceRef.set(null)
            // Rethrown after the reference has been cleared, so callers see the failure with the
            // field already null.
            throw exp
        }
        return result
    }

    /**
     * Wraps the two-argument stopInternal, which receives the completion deferred, and waits at
     * most 45 seconds for its boolean.
     */
    private suspend fun stopInternal(service: Service): Boolean {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "stopInternal called for service: $service with current service state: ${service.serviceState.value}", null)

        return withResultTimeout(SERVICE_ACTIVATION_TIMEOUT_MS) {
            stopInternal(service, it)
        }
    }

    /**
     * Returns the cached service of the given type, calling serviceProvider to create and cache a
     * new instance only when the field is null. The unchecked cast to S relies on the caller
     * asking for the type that matches serviceType.
     */
    @Suppress("UNCHECKED_CAST")
    fun <S : Service> getService(serviceType: SdkServiceType, serviceProvider: () -> S): S {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "getServiceInternal called for service: $serviceType", null)
        return when (serviceType) {
            SdkServiceType.BasicRemoteControl -> {
                // A provider that returns another class fails this cast with ClassCastException
                // before anything is stored.
                basicRemoteControlService = basicRemoteControlService ?: serviceProvider() as BasicRemoteControlService
                basicRemoteControlService as S
            }

            SdkServiceType.AdvancedRemoteControl -> {
                advancedRemoteControlService =
                        advancedRemoteControlService ?: serviceProvider() as AdvancedRemoteControlService
                advancedRemoteControlService as S
            }

            SdkServiceType.Health -> {
                healthService = healthService ?: serviceProvider() as HealthService
                healthService as S
            }

            SdkServiceType.Monitoring -> {
                monitoringService = monitoringService ?: serviceProvider() as MonitoringService
                monitoringService as S
            }

            SdkServiceType.Configuration -> {
                configurationService = configurationService ?: serviceProvider() as ConfigurationService
                configurationService as S
            }

            // getService caches FirmwareUpdate and RemoteSupport too, although start never
            // requests them.
            SdkServiceType.FirmwareUpdate -> {
                firmwareUpdateService = firmwareUpdateService ?: serviceProvider() as FirmwareUpdateService
                firmwareUpdateService as S
            }

            SdkServiceType.RemoteSupport -> {
                remoteSupportService = remoteSupportService ?: serviceProvider() as RemoteSupportService
                remoteSupportService as S
            }

            else -> throw ServiceActivationFailed("Service type not supported")
        }
    }

    /**
     * Creates or reuses the service and brings it to RUNNING, returning it or throwing
     * ServiceActivationFailed; both return paths hand back a non-null service.
     */
    private suspend fun <T : Service> startServiceInternal(sdkServiceType: SdkServiceType, serviceProvider: () -> T): T? {
        externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "startServiceInternal called for service: $sdkServiceType", null)

        try {
            // The instance is cached before any start attempt, so if the start fails it stays in
            // its field and a later start reuses it.
            val service = getService(sdkServiceType, serviceProvider)
            var started = false
            // Already running: returned without any wait.
            if (service.serviceState.value == ServiceState.RUNNING) {
                return service
            } else if (service.serviceState.value == ServiceState.STARTING) {
                // A service caught mid-start is given up to 45 seconds to reach RUNNING before
                // being restarted.
                externalLogger?.log(
                    LogSeverityKT.Warning,
                    this::class.java.name,
                    "Tried to activate service that is in running state. Going to register state observer to await running state.",
                    null
                )
                started = withResultTimeout(SERVICE_ACTIVATION_TIMEOUT_MS) {
                    observeStatusChange(service, it, ServiceState.RUNNING)
                }

                // When RUNNING was not reached, the service is stopped so that startInternal below
                // can start it afresh; an exception from that stop is only logged.
                if (!started) {
                    try {
                        stopInternal(service)
                    } catch (exp: Exception) {
                        externalLogger?.log(LogSeverityKT.Error, this::class.java.name, exp.message ?: "Exception - startServiceInternal failure", null)
                        // Not interested in any error, this is just best effort
                    }
                }
            }

            // Runs after the STARTING path as well: after a successful wait the state is RUNNING
            // and this returns true at once; after the stop it issues a new start through
            // ServiceStart, or waits again if the state is STARTING.
            started = startInternal(sdkServiceType, service)

            // A false result from any wait or start becomes ServiceActivationFailed naming the
            // type.
            if (!started) {
                throw ServiceActivationFailed("Could not start service $sdkServiceType")
            }
            externalLogger?.log(LogSeverityKT.Debug, this::class.java.name, "Setting service after running state.", null)

            return service
        } catch (activationFailed: ServiceActivationFailed) {
            // Don't allow to convert serviceActivationFailed errors
            throw activationFailed
        } catch (exp: Exception) {
            // Any other exception is logged and wrapped in ServiceActivationFailed carrying the
            // same message.
            externalLogger?.log(LogSeverityKT.Error, this::class.java.name, exp.message ?: "Exception - getOrStartService failure", null)
            throw ServiceActivationFailed(exp.message)
        }
    }

    /**
     * Thin delegate used by start and ensureValidState; it adds no behaviour of its own.
     */
    private suspend fun <T : Service> getAndStartServiceInternal(sdkServiceType: SdkServiceType, serviceProvider: () -> T): T? =
            startServiceInternal(sdkServiceType, serviceProvider)

    /**
     * Links a service's state to the deferred that a timed wait awaits: the observer is given the
     * target state and the deferred, and the registration lasts only until the deferred completes.
     */
    internal fun observeStatusChange(
            service: Service,
            serviceActivationCompletable: CompletableDeferred<Boolean>,
            stateToReach: ServiceState
    ) {
        // Registration returns the token needed to remove this observer later.
        val token =
                service.serviceState.register(
                        ServiceStateObserver(stateToReach, serviceActivationCompletable)
                )
        // invokeOnCompletion fires on normal completion and on cancellation alike, so the observer
        // is unregistered whether the deferred got a result or was cancelled.
        serviceActivationCompletable.invokeOnCompletion(ObserverTokenUnregister(token))
    }

    /**
     * Shared running check for cached fields and select results.
     */
    internal fun isServiceRunning(service: Service?, serviceType: SdkServiceType): Boolean {
        externalLogger?.log(
            LogSeverityKT.Debug,
            this::class.java.name,
            "isServiceRunning called for service of type: $serviceType, with value: $service, current state: ${service?.serviceState?.value}",
            null
        )
        // A null service yields null from the safe calls, which never equals RUNNING, so the
        // result is false.
        return service?.serviceState?.value == ServiceState.RUNNING
    }
}
