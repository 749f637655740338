package com.cynelin.secondscreen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynelin.secondscreen.core.Prefs
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun cornerTapOpensSettingsToChangeRegisterOrReset() {
        StandIn().use { cloud ->
            cloud.push(7, """{"mode":"idle","welcome_message":"Caisse sept"}""", name = "Terrasse")
            tablet(cloud.url, register = 7)
            launchApp().use {
                rule.await("Caisse sept")
                rule.openSettings()
                rule.onNodeWithText("Caisse mirroir actuelle : n°7").assertExists()
                rule.onNodeWithText("Device : Écran client").assertExists()
                rule.onNodeWithText("Fermer").performClick()
                rule.onNodeWithText("Paramètres").assertDoesNotExist()

                rule.openSettings()
                rule.onNodeWithText("Changer de caisse").performClick()
                rule.await("Terrasse")
                assertNull(Prefs.registerNumber)

                rule.onNodeWithText("Terrasse").performClick()
                rule.await("Caisse sept")
                rule.openSettings()
                rule.onNodeWithText("Réinitialiser l'appairage").performClick()
                rule.await("Activer l'afficheur")
                assertNull(Prefs.posToken)
            }
        }
    }
}
