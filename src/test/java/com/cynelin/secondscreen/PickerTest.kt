package com.cynelin.secondscreen

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynelin.secondscreen.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PickerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun listsTheRegistersThatSentAStateAndATapOpensTheMirror() {
        StandIn().use { cloud ->
            cloud.push(3, """{"mode":"idle","welcome_message":"Bonjour de la caisse 3"}""", name = "Comptoir")
            cloud.push(4, """{"mode":"idle"}""")
            tablet(cloud.url)
            launchApp().use {
                rule.await("Comptoir")
                rule.onNodeWithText("Caisse n° 3").assertExists()
                rule.onNodeWithText("Caisse 4").assertExists()
                rule.onAllNodesWithText("Dernière activité", substring = true).assertCountEquals(2)
                rule.onNodeWithText("Comptoir").performClick()
                rule.await("Bonjour de la caisse 3")
                assertEquals(3, Prefs.registerNumber)
            }
        }
    }

    @Test fun anEmptyListOffersARetry() {
        StandIn().use { cloud ->
            tablet(cloud.url)
            launchApp().use {
                rule.await("Aucune caisse connectée à cet intégrateur.")
                cloud.push(2, """{"mode":"idle"}""")
                rule.onNodeWithText("Réessayer").performClick()
                rule.await("Caisse 2")
            }
        }
    }

    @Test fun noNetworkSaysSo() {
        val closed = StandIn().use { it.url }
        tablet(closed)
        launchApp().use {
            rule.await("Erreur de chargement (réseau).")
            rule.onNodeWithText("Réessayer").assertExists()
        }
    }
}
