/*
 * Advertises an OSCQuery TCP service and an OSC UDP service over DNS-SD with NsdManager. A 500 ms
 * poll on the main looper reads MainActivity.hmdSnapshot() and passes each state to onHeadState.
 * When the wanted port pair changes, the old services are unregistered and new ones are registered
 * under a fresh random name. Any registration failure drops all registrations and holds off
 * re-registering for 3 s. start and stop begin and end the poll.
 */
package com.dradebex.androidui

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID

class HmdOscDiscovery(
    context: Context,
    private val onHeadState: (HmdState) -> Unit,
) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val handler = Handler(Looper.getMainLooper())
    private val registrations = mutableListOf<NsdManager.RegistrationListener>()
    /**
     * null means nothing should be advertised; first is the UDP port, second the query port.
     */
    private var ports: Pair<Int, Int>? = null
    private var retryAfter = 0L
    private var stopped = false

    private val tick = object : Runnable {
        override fun run() {
            if (stopped) return
            val state = MainActivity.hmdSnapshot()
            onHeadState(state)
            val next =
                if (state.enabled && state.listening && state.queryPort > 0) {
                    state.port to state.queryPort
                } else {
                    null
                }
            // During the 3 s hold-off, changes wait. Because a failure sets ports to null, the
            // next allowed tick re-registers even if the ports are unchanged.
            if (next != ports && SystemClock.elapsedRealtime() >= retryAfter) {
                unregister()
                ports = next
                next?.let { activePorts ->
                    val id = UUID.randomUUID().toString().take(8)
                    val name = "DradeBex-HMD-$id"
                    register(name, "_oscjson._tcp.", activePorts.second)
                    register(name, "_osc._udp.", activePorts.first)
                }
            }
            // The runnable reschedules itself until stopped is set.
            handler.postDelayed(this, 500)
        }
    }

    fun start() {
        stopped = false
        // Removing pending ticks first keeps repeated start calls from running two loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    fun stop() {
        stopped = true
        handler.removeCallbacks(tick)
        unregister()
        ports = null
    }

    private fun register(name: String, type: String, port: Int) {
        val listener =
            object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) = Unit

                override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {
                    AppKeyLog.warning("OSCQuery mDNS registration failed: $error")
                    retryRegistration(this)
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) = Unit

                override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) = Unit
            }
        try {
            // The listener is added before registering, so a failure callback passes the
            // membership check in retryRegistration.
            registrations += listener
            manager.registerService(
                NsdServiceInfo().also {
                    it.serviceName = name
                    it.serviceType = type
                    it.port = port
                },
                NsdManager.PROTOCOL_DNS_SD,
                listener,
            )
        } catch (e: RuntimeException) {
            AppKeyLog.warning("OSCQuery mDNS: ${e.javaClass.simpleName}")
            retryRegistration(listener)
        }
    }

    private fun retryRegistration(listener: NsdManager.RegistrationListener) {
        handler.post {
            // After the first failure clears the list, a failure from the sibling service or an
            // older round is ignored.
            if (stopped || listener !in registrations) return@post
            unregister()
            ports = null
            retryAfter = SystemClock.elapsedRealtime() + 3_000
        }
    }

    private fun unregister() {
        // Exceptions are swallowed, so every listener still gets an unregister attempt before the
        // list is cleared.
        registrations.forEach {
            try {
                manager.unregisterService(it)
            } catch (e: RuntimeException) {
            }
        }
        registrations.clear()
    }
}
