package com.cynelin.secondscreen

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynelin.secondscreen.core.Prefs
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun shortKeyIsInvalidAndFullKeyIsRefusedByTheCloud() {
        StandIn().use { cloud ->
            tablet(cloud.url, token = null)
            launchApp().use {
                val key = rule.onAllNodes(hasSetTextAction())[0]
                key.performTextInput("abc")
                rule.onNodeWithText("Activer l'afficheur").performClick()
                rule.onNodeWithText("Clé invalide.").assertExists()

                key.performTextInput("de-12345-67890")
                rule.onNodeWithText("Activer l'afficheur").performClick()
                rule.await("Échec : Clé produit refusée", substring = true)
                assertNull(Prefs.posToken)
                rule.onNodeWithText("Activer l'afficheur").assertExists()
            }
        }
    }
}
