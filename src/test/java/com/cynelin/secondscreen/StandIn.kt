package com.cynelin.secondscreen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cynelin.secondscreen.core.Prefs
import com.cynelin.secondscreen.net.Cloud
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import stubs.CloudStub

/** A fresh cloud stand-in for one test, and the register's side of it. */
class StandIn : AutoCloseable {
    val stub: CloudStub = CloudStub(0).start()
    val url = "http://127.0.0.1:${stub.port()}"

    /** Sends a display state as register [n] would. */
    fun push(n: Int, state: String, name: String? = null) {
        val q = "register=$n" + (name?.let { "&name=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        val c = URL("$url/api/pos/display/push?$q").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-POS-Token", "register-token")
        c.outputStream.use { it.write(state.toByteArray()) }
        check(c.responseCode == 200) { "push: ${c.responseCode}" }
    }

    override fun close() = stub.stop()
}

/**
 * The tablet as the user left it: the backup node set to [backup], and a POS token stored by an
 * earlier activation when [token] is given. Cloud starts again on its primary node.
 */
fun tablet(backup: String, token: String? = "pos-token", register: Int? = null) {
    Prefs.init(ApplicationProvider.getApplicationContext())
    Prefs.apiBackupUrl = backup
    Prefs.posToken = token
    Prefs.registerNumber = register
    Cloud::class.java.getDeclaredField("activeBase").apply { isAccessible = true }.set(Cloud, Cloud.PRIMARY)
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits until [text] is on the screen. */
fun ComposeTestRule.await(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Opens the settings dialog with a tap in the mirror's corner. */
fun ComposeTestRule.openSettings() {
    onRoot().performTouchInput { click(Offset(10f, 10f)) }
    await("Paramètres")
}
