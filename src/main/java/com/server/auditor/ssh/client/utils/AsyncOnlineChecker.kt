package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks connectivity and runs callback on the main thread, so the callback may do UI work.
 * No active network counts as offline.
 */
fun asyncOnlineChecker(context: Context, callback: (isOnline: Boolean) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isOnline: Boolean = cm.activeNetworkInfo?.isConnected ?: false
        callback(isOnline)
    }
}
