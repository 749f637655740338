/*
 * Shows a full-screen picker that fetches the list of registers, lets the user tap one, and
 * reports that register's number through onPicked. load() runs on the IO dispatcher and parses the
 * JSON into a local list. It then writes three pieces of state (loading, error, registers) on the
 * main thread. The UI recomposes from those three values: a spinner while loading, the register
 * list otherwise, and an error line with a retry button that calls load() again.
 */
package com.cynelin.secondscreen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cynelin.secondscreen.net.Cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sélecteur de caisse : l'écran client choisit la caisse dont il doit refléter le panier,
 * parmi celles renvoyées par GET /api/pos/display/registers.
 */
@Composable
fun RegisterPickerScreen(onPicked: (Int) -> Unit) {
    // The three states are remembered, so they survive recomposition. loading starts true, so the
    // spinner shows before the first fetch has even been launched.
    var registers by remember { mutableStateOf<List<RegisterInfo>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The scope is bound to this composition, so a fetch still in flight is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    /** Charge la liste des caisses ; le résultat est appliqué sur le thread principal. */
    fun load() {
        // Resetting both flags before each attempt makes a retry hide the previous error message
        // and show the spinner again.
        loading = true
        error = null
        scope.launch(Dispatchers.IO) {
            val r = Cloud.get("/api/pos/display/registers")
            // The list is filled off the main thread and only handed to the registers state in one
            // assignment, so the UI never sees a half-parsed list.
            val list = mutableListOf<RegisterInfo>()
            if (r.ok) {
                val arr = r.body.optJSONArray("registers")
                // A successful response without a registers array leaves the list empty, which is
                // later reported as "no register connected".
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Entries without a usable register_number get -1 and are dropped; 0 is kept.
                    // For example, {"register_number":3} is kept, while {"name":"X"} is skipped.
                    val n = o.optInt("register_number", -1)
                    // With no name, register 3 is labelled "Caisse 3". A missing or empty
                    // last_seen_at becomes null, which later shows the offline label.
                    if (n >= 0) list.add(RegisterInfo(n, o.optString("name", "Caisse $n"), o.optString("last_seen_at").ifEmpty { null }))
                }
            }
            withContext(Dispatchers.Main) {
                loading = false
                // Failure is checked before emptiness, so a failed call never shows the "no
                // register" message. On either failure or an empty result, registers is left
                // untouched.
                when {
                    // A 401 asks for re-pairing. A code of 0 or less is reported as a network
                    // failure instead of a status code.
                    !r.ok -> error = if (r.code == 401) "Appairage invalide ou expiré. Réappairez l'iPad." else "Erreur de chargement (${if (r.code > 0) r.code else "réseau"})."
                    list.isEmpty() -> error = "Aucune caisse connectée à cet intégrateur."
                    else -> registers = list
                }
            }
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Box(
        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(navyTop, navyMid, navyTop))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Choisir la caisse à afficher", color = orange, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(
                "Cet écran reflètera en temps réel le panier de la caisse choisie.",
                color = mutedText, fontSize = 14.sp
            )

            when {
                loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = orange, strokeWidth = 3.dp)
                    Spacer(Modifier.width(12.dp)); Text("Chargement…", color = mutedText)
                }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A tap only forwards the register number to the caller; this screen keeps no
                    // record of the choice.
                    items(registers) { r ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFF201F66))
                                .clickable { onPicked(r.number) }
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The weight gives the text column all the space left over, which
                            // keeps the "Choisir ›" label pinned to the right edge.
                            Column(Modifier.weight(1f)) {
                                Text(r.name, color = textWhite, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                                Text("Caisse n° ${r.number}", color = mutedText, fontSize = 12.sp)
                                // lastSeenAt is displayed exactly as the server sent it, with no
                                // date formatting.
                                Text(
                                    if (r.lastSeenAt != null) "Dernière activité : ${r.lastSeenAt}" else "Caisse hors ligne",
                                    color = mutedText, fontSize = 11.sp
                                )
                            }
                            Text("Choisir ›", color = orange, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // The error block appears below the list area. Pressing retry clears error at the
            // start of load(), so the button disappears until the next failure.
            error?.let {
                Text(it, color = Color(0xFFF87171), fontSize = 14.sp)
                OutlinedButton(onClick = { load() }) {
                    Text("Réessayer", color = orange)
                }
            }
        }
    }
}
