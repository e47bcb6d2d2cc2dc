/*
 * Searches the local network over DNS-SD for each given service type in turn, using Android's
 * NsdManager. startDiscovery stores the caller's listener and type list, and searchService then
 * chains one NsdServiceDiscovery per type. Each discovery resolves the services it sees, keeps the
 * resolved results, and hands them to the caller's listener only once its own discovery has
 * stopped; then it moves the chain on. A coroutine timer ends each discovery 15 seconds after it
 * starts, or 4 seconds after the latest found service. stop clears the remaining types and stops
 * every discovery created so far.
 */
package com.server.auditor.ssh.client.fragments.discovery

import android.annotation.TargetApi
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import logging.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdHelper(context: Context) {

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Entries are only added, never removed, so stop reaches discoveries from earlier
     * startDiscovery calls too.
     */
    private val serviceDiscoveries = mutableListOf<NsdServiceDiscovery>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val serviceList = arrayListOf<String>()
    /**
     * Position in serviceList; with two types, finishing index 0 starts index 1, and finishing
     * index 1 makes it 2, which ends the chain.
     */
    private var serviceIndex = 0

    /**
     * Service types are searched one after another: each discovery's onFinished moves serviceIndex
     * on and starts the next, and after the last one the caller's listener gets
     * onDiscoveryStopped(""). The error callback logs and moves the chain on in the same way.
     */
    private fun searchService(serviceType: String) {
        startServiceDiscovery(serviceType, {
            Logger.log("finished service $serviceType")
            serviceIndex++
            if (serviceList.size > serviceIndex) searchService(serviceList[serviceIndex])
            else discoveryListener?.onDiscoveryStopped("")
        }, { errorCode ->
            Logger.log("service $serviceType error code $errorCode")
            serviceIndex++
            if (serviceList.size > serviceIndex) searchService(serviceList[serviceIndex])
            else discoveryListener?.onDiscoveryStopped("")
        })
    }

    private fun startServiceDiscovery(serviceType: String, onFinished: () -> Unit, onError: (Int) -> Unit) {
        // With no listener set, nothing starts and no callback ever ends the chain.
        discoveryListener?.let {
            val serviceDiscovery = NsdServiceDiscovery(nsdManager, serviceType, it, onFinished, onError)
            serviceDiscovery.startDiscovery()
            serviceDiscoveries.add(serviceDiscovery)
        }
    }

    fun stop() {
        // With the list empty, the next onFinished or onError ends the chain through
        // onDiscoveryStopped("") instead of starting another type.
        serviceList.clear()
        serviceDiscoveries.forEach(NsdServiceDiscovery::stop)
    }

    fun startDiscovery(listener: NsdManager.DiscoveryListener, sshServiceType: List<String>) {
        discoveryListener = listener
        serviceIndex = 0
        serviceList.clear()
        serviceList.addAll(sshServiceType)
        // An empty list makes first() throw NoSuchElementException.
        searchService(serviceList.first())
    }

    class NsdServiceDiscovery(val nsdManager: NsdManager,
                              private val serviceType: String,
                              val discoveryListener: NsdManager.DiscoveryListener,
                              private val onFinished: () -> Unit,
                              private val onError: (Int) -> Unit) {

        /**
         * Parent of the timer coroutines; cancelChildren drops a pending timer but leaves the
         * scope usable for a new one.
         */
        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.Default + job)
        private var failureCount = 0
        /**
         * Keyed by the resolved info's toString(), so an identical result resolved twice is stored
         * once.
         */
        private val foundServices = HashMap<String, NsdServiceInfo>()

        private val internalListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    // Stop failures are ignored so that onError always runs and the chain moves
                    // on.
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {}
                this@NsdServiceDiscovery.onError(errorCode)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {}
                this@NsdServiceDiscovery.onError(errorCode)
            }

            override fun onDiscoveryStarted(regType: String) {
                discoveryListener.onDiscoveryStarted(regType)
                scheduleCompletion(DISCOVERY_DURATION)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                // Discovery is already over, so any pending timer is cancelled.
                job.cancelChildren()
                // Results reach the caller only here, after discovery has stopped.
                for ((_, value) in foundServices.entries) discoveryListener.onServiceFound(value)
                onFinished()
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Shortens the window: a start at 0 s schedules a stop at 15 s, and a service
                // found at 2 s replaces it with a stop at 6 s.
                scheduleCompletion(DISCOVERY_RETRY_DURATION)
                resolveService(service)
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // Only resolved entries with the same name are removed; a service still being
                // resolved can be added back afterwards.
                foundServices.values.removeAll { it.serviceName == service.serviceName }
            }

            // Replaces any pending completion: discovery stops once the timeout passes without a new service.
            private fun scheduleCompletion(timeout: Int) {
                job.cancelChildren()
                scope.launch {
                    delay(timeout.toLong())
                    // Stopping discovery is what leads to onDiscoveryStopped, which delivers
                    // results and calls onFinished.
                    stopListening()
                    job.cancelChildren()
                }
            }
        }

        private fun resolveService(serviceInfo: NsdServiceInfo) {
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                    // Counts failures across every resolve of this discovery; the 51st failure
                    // ends discovery early.
                    failureCount++
                    if (failureCount > FAILURE_COUNT) {
                        stopListening()
                    }
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    foundServices[serviceInfo.toString()] = serviceInfo
                }
            })
        }

        private fun stopListening() {
            try {
                nsdManager.stopServiceDiscovery(internalListener)
            } catch (e: Exception) {}
        }

        fun startDiscovery() {
            // All framework callbacks go to internalListener, which forwards only chosen events to
            // the caller's listener.
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, internalListener)
        }

        fun stop() {
            try {
                stopListening()
                job.cancelChildren()
            } catch (e: Exception) {}
        }
    }

    companion object {
        /**
         * Milliseconds, as passed to delay.
         */
        private const val DISCOVERY_DURATION = 15000
        private const val DISCOVERY_RETRY_DURATION = 4000
        private const val FAILURE_COUNT = 50
    }
}
