package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks connectivity on the main thread but runs callback on an IO thread, so UI work inside it
 * must switch back. No active network counts as offline.
 */
fun asyncOnlineChecker(context: Context, callback: (isOnline: Boolean) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isOnline: Boolean = cm.activeNetworkInfo?.isConnected ?: false
        withContext(Dispatchers.IO) {
            callback(isOnline)
        }
    }
}
