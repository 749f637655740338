/*
 * Runs a customer-facing second-screen tablet. The activity readies Prefs, then Root picks one of
 * three steps (activation, register choice, mirroring) from the saved activation flag and register
 * number. Root keeps the current step in remembered state and writes Prefs as the user moves
 * forward or back. In the mirror step a MirrorViewModel is started for the chosen register, and
 * its three state flows feed CustomerDisplayView. A settings dialog can stop that view model and
 * clear saved values to send the user back a step.
 */
package com.cynelin.secondscreen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cynelin.secondscreen.core.Prefs
import com.cynelin.secondscreen.display.CustomerDisplayView
import com.cynelin.secondscreen.mirror.MirrorViewModel
import com.cynelin.secondscreen.ui.ActivationScreen
import com.cynelin.secondscreen.ui.RegisterPickerScreen

/** The app's only activity: readies [Prefs], then shows [Root] full screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because Root reads Prefs while computing its first step.
        Prefs.init(this)
        // Dark, so that text typed in the fields reads on the navy screens.
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { Root() } }
    }
}

/**
 * Écran racine de la tablette écran-client.
 *
 * Étapes :
 *   1. [ActivationScreen] — activation de cette tablette.
 *   2. [RegisterPickerScreen] — choix de la caisse à mirrorer.
 *   3. [CustomerDisplayView] — mirror plein écran, avec accès aux paramètres.
 *
 * Les paramètres permettent de changer de caisse ou de réinitialiser l'appairage.
 */
@Composable
fun Root() {
    // Computed once from Prefs. For example, activated with no saved register gives PICK_REGISTER.
    // After that, only the callbacks below change the step.
    var step by remember {
        mutableStateOf(
            when {
                !Prefs.activated -> Step.ACTIVATION
                Prefs.registerNumber == null -> Step.PICK_REGISTER
                else -> Step.MIRROR
            }
        )
    }
    // Only the mirror step reads this flag.
    var showSettings by remember { mutableStateOf(false) }

    when (step) {
        Step.ACTIVATION -> ActivationScreen {
            // If a register is already saved, activation skips the picker.
            step = if (Prefs.registerNumber == null) Step.PICK_REGISTER else Step.MIRROR
        }
        Step.PICK_REGISTER -> RegisterPickerScreen { registerNumber ->
            Prefs.registerNumber = registerNumber
            step = Step.MIRROR
        }
        Step.MIRROR -> {
            // viewModel() returns the instance held by the current ViewModelStoreOwner, so the
            // same object can come back when the mirror step is shown again. That is why both
            // settings actions call stop() before leaving.
            val vm: MirrorViewModel = viewModel()
            // Falls back to register 1 when nothing is saved.
            val registerNumber = Prefs.registerNumber ?: 1
            // Keyed on the register number, so start runs when this branch first composes and
            // again only if the number changes.
            LaunchedEffect(registerNumber) { vm.start(registerNumber) }
            // Each emission from these flows recomposes the display below.
            val displayState by vm.state.collectAsState()
            val connState by vm.conn.collectAsState()
            val onBackup by vm.onBackup.collectAsState()

            CustomerDisplayView(
                state = displayState,
                conn = connState,
                onBackup = onBackup,
                onSettings = { showSettings = true },
            )

            // Both actions close the dialog and stop mirroring before moving back. Reset also
            // clears posToken, so Root returns to activation instead of the picker.
            if (showSettings) {
                SettingsDialog(
                    currentRegister = registerNumber,
                    onChangeRegister = {
                        showSettings = false
                        vm.stop()
                        Prefs.registerNumber = null
                        step = Step.PICK_REGISTER
                    },
                    onReset = {
                        showSettings = false
                        vm.stop()
                        Prefs.posToken = null
                        Prefs.registerNumber = null
                        step = Step.ACTIVATION
                    },
                    onDismiss = { showSettings = false },
                )
            }
        }
    }
}

@Composable
private fun SettingsDialog(
    currentRegister: Int,
    onChangeRegister: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot holds the change-register action. The dismiss slot holds reset and close in
    // one row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onChangeRegister) { Text("Changer de caisse") }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onReset) { Text("Réinitialiser l'appairage") }
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = onDismiss) { Text("Fermer") }
            }
        },
        title = { Text("Paramètres") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Shows the number passed from Root, which may be the fallback 1.
                Text("Caisse mirroir actuelle : n°$currentRegister")
                Text("Device : ${Prefs.deviceName}")
            }
        },
    )
}
