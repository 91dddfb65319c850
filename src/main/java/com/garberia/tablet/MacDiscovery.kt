/*
 * Finds the Mac on the local network by browsing DNS-SD for the service type TYPE through
 * NsdManager, then resolving each found service and publishing the newest address, port and
 * service name in volatile fields. start registers one discovery listener and stop unregisters it.
 * Found services go into a FIFO queue that resolveNext drains one resolve at a time, and every
 * resolve outcome calls resolveNext again. onChanged is invoked from NSD callbacks after a new
 * address is stored or when the named service is lost.
 */
package com.garberia.tablet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.collections.ArrayDeque

/**
 * Finds the Mac server on local Wi-Fi by browsing the mDNS service
 * type the Mac advertises.
 */
class MacDiscovery(ctx: Context) {
    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** Newest resolved address. */
    @Volatile var host: String? = null
        private set
    @Volatile var port: Int = Proto.DEFAULT_PORT
        private set
    @Volatile var name: String? = null
        private set
    /** System.nanoTime() when [host] was resolved; 0 = never found. */
    @Volatile var foundAt = 0L
        private set
    /**
     * Invoked on NSD callback threads, so handlers should re-read host and port themselves.
     */
    @Volatile var onChanged: (() -> Unit)? = null

    private var listener: NsdManager.DiscoveryListener? = null
    /**
     * True from start until stop runs or a start failure clears the listener.
     */
    val isSearching get() = listener != null
    fun getSummary(): String? = host?.let { "${name ?: "Mac"} ($it)" }

    @Synchronized
    fun start() {
        // Extra start calls while a listener is registered do nothing.
        if (listener != null) return
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "discovery started")
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery start failed $errorCode")
                // Clearing the listener lets a later start try again.
                synchronized(this@MacDiscovery) { listener = null }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                if (info.serviceType.startsWith(TYPE)) enqueue(info)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Clears only host when the last resolved name is lost; port, name and foundAt
                // keep their old values.
                if (info.serviceName == name) {
                    Log.i(TAG, "lost ${info.serviceName}")
                    host = null; onChanged?.invoke()
                }
            }
        }
        // A throwing discoverServices resets the listener, so start can be retried.
        listener = l
        try {
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Exception) {
            Log.w(TAG, "discoverServices: $e"); listener = null
        }
    }

    @Synchronized
    fun stop() {
        val l = listener ?: return
        // Cleared first, so isSearching reads false even if stopServiceDiscovery throws, which is
        // swallowed.
        listener = null
        try { nsd.stopServiceDiscovery(l) } catch (e: Exception) {}
    }

    // Resolve one service at a time.
    private val resolving = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolve is outstanding; enqueue then only queues.
     */
    private var resolveBusy = false

    @Synchronized
    private fun enqueue(info: NsdServiceInfo) {
        resolving.addLast(info)
        if (!resolveBusy) resolveNext()
    }

    @Synchronized
    private fun resolveNext() {
        // An empty queue clears the busy flag so the next enqueue starts a resolve.
        val info = resolving.removeFirstOrNull() ?: run {
            resolveBusy = false
            return
        }
        resolveBusy = true
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "resolve ${si.serviceName} failed $errorCode")
                synchronized(this@MacDiscovery) { resolveNext() }
            }
            override fun onServiceResolved(si: NsdServiceInfo) {
                // From API 34 several addresses may be listed, and an IPv4 one is picked first.
                val addr: InetAddress? = if (Build.VERSION.SDK_INT >= 34) {
                    // prefer IPv4
                    si.hostAddresses.firstOrNull { it is Inet4Address }
                        ?: si.hostAddresses.firstOrNull()
                } else {
                    @Suppress("DEPRECATION") si.host
                }
                // Drop scope ids (%wlan0).
                val ip = addr?.hostAddress?.substringBefore('%')
                // Without an address, the previously published host, port and name stay as they
                // were.
                if (ip != null) {
                    host = ip; port = si.port; name = si.serviceName
                    foundAt = System.nanoTime()
                    Log.i(TAG, "found ${si.serviceName} at $ip:${si.port}")
                    onChanged?.invoke()
                }
                // Drain the queue even for unusable addresses.
                synchronized(this@MacDiscovery) { resolveNext() }
            }
        })
    }

    companion object {
        const val TAG = "SMDiscovery"
        const val TYPE = "_garberia._tcp"
    }
}
