/*
 * Sends a sequence of TCP connection attempts, UDP datagrams and pauses to one host, in rule
 * order, on a single background thread. knockKnock stores the timeout and listener as instance
 * state, then launches one coroutine. That coroutine hands each rule to sendTcpKnock, sendUdpKnock
 * or a delay. Progress and errors go to a KnockListener, mostly through the main dispatcher.
 * onCompleted fires only when every rule was counted.
 */
package com.server.auditor.ssh.client.knocking

import timber.log.Timber
import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PortKnocker(val hostAddress: String) {

    companion object {
        private const val TAG = "PortKnockerLC"

        /**
         * Connect timeout in milliseconds, used for the TCP connect and as the UDP socket timeout.
         */
        private var DEFAULT_CONNECT_TIMEOUT: Int = 100
        private var DEFAULT_PORT_DELAY: Int = 1000
    }

    private var connectTimeout: Int = DEFAULT_CONNECT_TIMEOUT
    private val portDelay: Int = DEFAULT_PORT_DELAY
    private var listener: KnockListener = KnockListener()

    /**
     * Single-thread executor wrapped as a dispatcher, so knocks run one after another off the
     * caller's thread; it is closed once the launched coroutine finishes.
     */
    private val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private fun sendTcpKnock(host: String, port: Int) {
        val socket = Socket()
        try {
            // A refused or timed-out connect counts as a normal outcome and is swallowed; any
            // other IOException reaches the catch in knockKnock and stops the sequence.
            socket.connect(InetSocketAddress(host, port), connectTimeout)
            if (socket.isConnected) {
                socket.close()
            }
        } catch (e: ConnectException) {
            //expected
        } catch (e: SocketTimeoutException) {
            //expected
        } finally {
            socket.close()
        }
    }

    private fun sendUdpKnock(host: String, port: Int) {
        val buffer = ByteArray(3)
        buffer[0] = 0xFF.toByte()
        buffer[1] = 0xFF.toByte()
        buffer[2] = 0xFF.toByte()
        val socket = DatagramSocket()
        try {
            socket.soTimeout = connectTimeout
            val address: SocketAddress = InetSocketAddress(host, port)
            // Only sends the three-byte datagram and receives nothing; an IllegalArgumentException
            // from the address or packet is swallowed so the sequence continues.
            socket.send(DatagramPacket(buffer, 0, buffer.size, address))
        } catch (ee: IllegalArgumentException) {
            // invalid port
        } finally {
            socket.close()
        }
    }

    fun knockKnock(timeout: Int, listener: KnockListener?, vararg ports: PortKnockingRule) {
        // A negative timeout keeps the current connect timeout; knock passes -1 for exactly this.
        if (timeout >= 0) {
            connectTimeout = timeout
        }
        if (listener != null) {
            this.listener = listener
        }
        val totalKnocksCount = ports.size
        // Counts every rule that was handled, pauses included; it is compared with
        // totalKnocksCount to decide whether onCompleted runs.
        val knockedCount = AtomicInteger()

        val job = Job()
        val portKnockScope = CoroutineScope(scope.plus(job))
        portKnockScope.launch {
            try {
                ports.forEach { port ->
                    val transport = port.type
                    if (transport != null) {
                        when (transport) {
                            TransportType.UDP -> sendUdpKnock(hostAddress, port.value)
                            TransportType.TCP -> sendTcpKnock(hostAddress, port.value)
                            TransportType.Pause -> delay(port.value.toLong())
                            else -> {
                                withContext(Dispatchers.Main) {
                                    this@PortKnocker.listener.onError(IllegalArgumentException("Unexpected knocking type"))
                                }
                                // Leaves this rule out of the count, so knockedCount stays below
                                // the total and onCompleted is not called.
                                return@forEach
                            }
                        }
                        withContext(Dispatchers.Main) {
                            this@PortKnocker.listener.onKnocked(transport, knockedCount.incrementAndGet(), totalKnocksCount)
                        }
                    } else {
                        // A null type also reports an error without counting: with three rules and
                        // one null type, the count ends at 2 of 3, so onCompleted is skipped.
                        withContext(Dispatchers.Main) {
                            this@PortKnocker.listener.onError(IllegalArgumentException("Unexpected knocking type"))
                        }
                    }

                }
            } catch (ee: IOException) {
                // Called on the knocking thread rather than the main dispatcher; the rules after
                // the failing one are not sent.
                this@PortKnocker.listener.onError(ee)
            }
            if (knockedCount.get() == totalKnocksCount) {
                withContext(Dispatchers.Main) {
                    this@PortKnocker.listener.onCompleted()
                }
            }
        }.invokeOnCompletion { scope.close() }
        // Runs on the caller's thread right after launch, so the first knock may already be under
        // way; the caller can use the Job to cancel the remaining rules.
        this.listener.onStart(job)
    }

    fun knock(listener: KnockListener, vararg ports: PortKnockingRule) {
        knockKnock(-1, listener, *ports)
    }

    /**
     * The default callbacks only log, so a subclass overrides just the events it needs.
     */
    open class KnockListener {

        open fun onStart(job: Job) {}

        open fun onCompleted() {
            Timber.d("Knocking completed")
        }

        open fun onKnocked(knockType: TransportType, count: Int, total: Int) {
            Timber.d("Knocked on %s, count=%d, total %d", knockType.name, count, total)
        }

        open fun onError(e: Throwable) {
            Timber.v(e)
        }
    }
}
