package com.cynelin.secondscreen.mirror

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynelin.secondscreen.display.DisplayState
import com.cynelin.secondscreen.net.Cloud
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Polls the cloud for the latest display state of a register and exposes it,
 * together with the connection status, to the UI. The network read runs off
 * the main thread.
 */
class MirrorViewModel : ViewModel() {

    val state = MutableStateFlow<DisplayState?>(null)
    val conn = MutableStateFlow(ConnState.CONNECTING)
    val onBackup = MutableStateFlow(false)

    private var loop: Job? = null
    @Volatile private var register = -1
    @Volatile private var seq = 0L

    fun start(registerNumber: Int) {
        // A repeat call for the same register keeps the running loop and its seq cursor.
        if (loop?.isActive == true && register == registerNumber) return
        loop?.cancel()
        register = registerNumber
        seq = 0
        conn.value = ConnState.CONNECTING
        loop = viewModelScope.launch(Dispatchers.IO) {
            var fails = 0
            while (isActive) {
                // Thrown errors and non-2xx replies both count as failures.
                val r = try { Cloud.get("/api/pos/display/pull?register=$register&since=$seq") } catch (_: Exception) { null }
                // A loop cancelled while its request was in flight must not touch the next loop's
                // cursor or state.
                if (!isActive) break
                if (r?.ok == true) {
                    // Resetting fails makes the next poll immediate; after three straight failures
                    // the wait is 3 s, capped at 5 s.
                    fails = 0
                    conn.value = ConnState.LIVE
                    onBackup.value = Cloud.isOnBackup
                    // A missing seq keeps the current cursor, and negative values are ignored.
                    val s = r.body.optLong("seq", seq)
                    if (s >= 0) seq = s
                    // An absent or null state keeps the last shown one.
                    if (!r.body.isNull("state")) state.value = DisplayState.fromJson(r.body.optJSONObject("state"))
                } else {
                    fails++
                    conn.value = ConnState.RECONNECTING
                }
                // Back off one second per consecutive failure, up to five seconds.
                delay(1000L * fails.coerceAtMost(5))
            }
        }
    }

    fun stop() { loop?.cancel(); loop = null }
}
