package com.valmenex.termius.libtermius.wrappers

import android.os.Bundle
import com.valmenex.terminal.session.core.listener.state.SessionStateListener
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.server.auditor.ssh.client.app.AppComponent
import com.server.auditor.ssh.client.database.models.RuleDBModel
import com.server.auditor.ssh.client.models.ActiveConnection
import com.server.auditor.ssh.client.models.Host
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings

class HostChainSessionHelper: SessionHelper<HostChainSession>() {
    /**
     * Reassigned on every createHostChainSession call, so the onFailed callback reports to the
     * options of the most recently started hop.
     */
    private lateinit var mSshOptions: SshOptions

    private fun connectPortForwardingSession(
        sshOptions: SshOptions,
        session: PortForwardingSession,
        onFailed: (exception: Exception?) -> Unit,
        onConnect: () -> Unit
    ) {
        // The listener is registered before connect() is called.
        session.setOnSessionStateChangedListener(object :
            SessionStateListener {
            override fun onConnect() {
                sshOptions.onSuccess()
                onConnect.invoke()
            }

            override fun onDisconnect() {
                System.out.println("--- hostChainSession on disconnect")
                // A single hop disconnecting tears down the whole chain, then clears the id and
                // unlocks the options.
                closeHostChainSession(sshOptions.hostChainSessionId!!)
                sshOptions.hostChainSessionId = null
                sshOptions.unlock()
            }

            override fun onFailed(e: Exception?) {
                System.out.println("--- hostChainSession on failed")
                // The whole chain is closed before the caller's onFailed and the shared options
                // are told of the error.
                closeHostChainSession(sshOptions.hostChainSessionId!!)
                onFailed.invoke(e)
                sshOptions.hostChainSessionId = null
                mSshOptions.onFailed(e?.message)
            }

            override fun onMetadataUpdate() {}
            override fun onPause() {}
            override fun onResume() {}
        })

        session.connect()
    }

    /**
     * Only sessions that are still connected are disconnected. An unknown id leaves storage
     * unchanged.
     */
    fun closeHostChainSession(sessionId: Int) {
        val session = SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.get(sessionId)
        if (session != null) {
            for (pfSession in session.portForwardingSessions) {
                if (pfSession.isConnected) {
                    pfSession.disconnect()
                }
            }

            SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.remove(sessionId)
        }
    }

    /**
     * The defaults describe the first hop: no forwarded port, and node 1. Recursive calls pass the
     * bound port and node + 1.
     */
    @JvmOverloads
    fun createHostChainSession(
        chain: List<Host>,
        infoActivityRequest: LibTermiusInfoActivityController.InfoActivityRequest,
        forwardedPort: Int? = null,
        chainNode: Int = 1
    ) {
        mSshOptions = infoActivityRequest.sshOptions
        if (chain.isNotEmpty()) {
            var host = chain[0]
            // Reach this hop through the local port opened by the previous one
            if (forwardedPort != null)
                host = Host("127.0.0.1", if (!host.alias.isNullOrEmpty()) host.alias else host.host, host.safeSshProperties).apply { hostId = chain[0].hostId }
            // With no following hop, the forwarding target is the request's own host, alias and
            // properties.
            val host2 = chain.elementAtOrElse(1) { Host(infoActivityRequest.sshOptions.host, infoActivityRequest.sshOptions.connection.alias,  infoActivityRequest.sshOptions.connection.safeSshProperties) }
            val portForwardingRule = host.safeSshProperties.apply { if (forwardedPort != null) port = forwardedPort }
                .let { RuleDBModel(host.hostId, "Local Rule", "127.0.0.1", 0, host2.host, host2.safeSshProperties.port!!, "#$chainNode ${host.alias}") }

            val listener = object : SshOptions.LibTermiusResultListener {
                override fun onSetPassphrase(passphrase: String?) {
                    // Each listener callback below retries this same hop with unchanged arguments.
                    ActiveConnection(host).safeSshProperties.sshKey?.passphrase = passphrase
                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                override fun onConnectionTypeSelected(
                    connectionType: ConnectionType,
                    isLinkAdditionalCredentials: Boolean
                ) {
                }

                override fun onSetIdentity(identity: Identity) {
                    val connection = getClonedConnection(identity, host)
                    if (chain.isNotEmpty()) {
                        chain[0].setConfig(ConnectionType.ssh, connection.sshProperties)
                    }
                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                override fun onRetry(sessionId: Int?) {
                    createHostChainSession(chain, infoActivityRequest, forwardedPort, chainNode)
                }

                override fun onChainConnected(jumpSessionId: Int?, chainLength: Int) {
                }

                override fun onCancel() {
                    // Cancelling closes the whole chain under the request's session id and reports
                    // code 9.
                    SessionManager.getInstance().closeHostChainSession(infoActivityRequest.sshOptions.sessionId)
                    val bundle = Bundle().apply { putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId) }
                    infoActivityRequest.sshOptions?.infoReceiver?.send(9, bundle)
                }

            }

            // Telnet config is cleared so the hop is configured for SSH only.
            host.setConfig(ConnectionType.telnet, null)
            val storageService =
                SessionManager.getInstance().mSessionStorageService ?: return
            val sshOptions = SshOptions(
                host,
                listener,
                storageService.infoActivityController,
                infoActivityRequest.sshOptions.sessionId,
                false,
                false
            ).apply {
                // The listener needs this id to close the chain on disconnect or failure.
                hostChainSessionId = infoActivityRequest.sshOptions.sessionId
                val keepAliveSettings: KeepAliveSettings =
                    KeepAliveSettings(AppComponent.getInstance().preferences)
                setKeepAliveInterval(keepAliveSettings.keepAliveInterval)
                setKeepAliveWantReply(keepAliveSettings.keepAliveMaxCount)
            }
            // When validation fails, no transport or session is created for this hop.
            if (!validateLibTermiusConnection(host, sshOptions)) {
                return
            }

            val transport = PortForwardingTransportCreator(sshOptions, portForwardingRule).create()
            val pfSession = PortForwardingSession(transport)
            // The hop is appended to the existing chain entry; for the first hop a new
            // HostChainSession is stored instead.
            SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.get(
                infoActivityRequest.sshOptions.sessionId)?.apply { portForwardingSessions.add(pfSession) }
            ?: run {
                val hostChainSession = HostChainSession(arrayListOf(pfSession), infoActivityRequest.sshOptions.sessionId)
                SessionManager.getInstance().mSessionStorageService?.mHostChainSessions?.put(infoActivityRequest.sshOptions.sessionId, hostChainSession)
            }

            connectPortForwardingSession(sshOptions, pfSession, onFailed = {
                val bundle = Bundle().apply { putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId) }
                infoActivityRequest.sshOptions?.infoReceiver?.send(9, bundle)
            }, onConnect = {
                val port = transport.bindPort
                val restChain = chain.drop(1)
                if (restChain.isNotEmpty()) {
                    // The next hop connects through the port this hop just bound.
                    createHostChainSession(restChain, infoActivityRequest, port, chainNode + 1)
                } else {
                    // After the last hop, the final bound port is reported along with the session
                    // id.
                    val bundle = Bundle().apply { putInt("host_chain_session_id", infoActivityRequest.sshOptions.sessionId); putInt("host_chain_last_port", port) }
                    infoActivityRequest.sshOptions?.infoReceiver?.send(11, bundle)
                }
            })
        }
    }
}
