/*
 * Activation UI for a second-screen display: the user enters a product key and display name, and a
 * button registers the device with the cloud and then waits for approval. Registration and polling
 * run on an IO coroutine that updates the shared Compose state (status, busy) shown in the card.
 * Polling goes through checkStatus, which saves the issued token to Prefs as soon as one appears.
 * Only after a token is saved does the screen call onActivated on the main thread.
 */
package com.cynelin.secondscreen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cynelin.secondscreen.core.Prefs
import com.cynelin.secondscreen.net.Cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.net.URLEncoder

/** Registers this device as a second screen with a product key, then polls until the backoffice approves it. */
@Composable
fun ActivationScreen(onActivated: () -> Unit) {
    // Remembered state survives recomposition. busy disables the button so a second registration
    // can't start while one is running.
    var key by remember { mutableStateOf("") }
    var name by remember { mutableStateOf(Prefs.deviceName) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Returns true once the backoffice has issued a token for this device.
    suspend fun checkStatus(): Boolean {
        // The trimmed key is URL-encoded because it goes into the query string. The device is
        // identified by Prefs.deviceId, the same id sent at registration.
        val s = Cloud.get("/api/pos/status?key=${URLEncoder.encode(key.trim(), "UTF-8")}&device=${Prefs.deviceId}", false)
        val token = s.body.optString("token")
        // A non-empty token ends polling and is stored before returning, so activation holds even
        // if the screen goes away.
        if (token.isNotEmpty()) { Prefs.posToken = token; return true }
        status = "En attente d'approbation dans le backoffice… (statut : ${s.body.optString("status", "?")})"
        return false
    }

    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.linearGradient(listOf(navyTop, navyMid, navyTop))),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.widthIn(max = 520.dp).padding(24.dp),
            colors = CardDefaults.cardColors(containerColor = navyMid)
        ) {
            Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("CyneLin", color = orange, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text("Second Screen — activation", color = mutedText, fontSize = 15.sp)
                Spacer(Modifier.height(4.dp))
                // Each edit is uppercased, so pasted lowercase keys are normalised before
                // registration and status checks.
                OutlinedTextField(key, { key = it.uppercase() }, label = { Text("Clé produit (25 car.)") },
                    placeholder = { Text("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(name, { name = it }, label = { Text("Nom de l'afficheur") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = {
                        if (key.trim().length < 8) { status = "Clé invalide."; return@Button }
                        busy = true; status = "Connexion au cloud…"
                        Prefs.deviceName = name.trim()
                        scope.launch(Dispatchers.IO) {
                            // The key and name are trimmed the same way as in the status query, so
                            // both requests send the same values.
                            val r = Cloud.post("/api/pos/register", JSONObject()
                                .put("product_key", key.trim()).put("device_id", Prefs.deviceId)
                                .put("device_name", name.trim()).put("device_type", "second_screen"), false)
                            // The error text prefers the server's "message" field, then r.error,
                            // then "inconnu".
                            if (!r.ok) { withContext(Dispatchers.Main) {
                                busy = false; status = "Échec : ${r.body.optString("message", r.error ?: "inconnu")}" }; return@launch }
                            var done = false
                            // Each failed check waits 3000 ms, so 100 attempts give up after
                            // roughly 300 seconds plus request time. Without approval, the last
                            // waiting message stays visible.
                            for (i in 0 until 100) {
                                if (checkStatus()) { done = true; break }
                                delay(3000)
                            }
                            // busy is always reset here, but onActivated runs only when a token
                            // was received. Both happen on Main because they touch UI state and
                            // navigation.
                            withContext(Dispatchers.Main) { busy = false; if (done) onActivated() }
                        }
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = orange)
                ) { Text(if (busy) "Activation…" else "Activer l'afficheur") }
                // Nothing is shown until a validation, progress or error message has been set.
                if (status.isNotEmpty()) Text(status, color = mutedText, fontSize = 13.sp)
            }
        }
    }
}
