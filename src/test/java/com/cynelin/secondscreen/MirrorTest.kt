package com.cynelin.secondscreen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MirrorTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun showsTheCartThenThePaymentQrThenThanks() {
        StandIn().use { cloud ->
            val cart = """"cart":[{"name":"Café","qty":2,"unit_price":1.5},
                {"product_name":"Croissant","amount":1.2,"promo":"-10 %"}],
                "total":4.2,"vat_total":0.38,"reductions":0.5,"customer":{"name":"Alice","loyalty_points":120}"""
            cloud.push(5, "{$cart}")
            tablet(cloud.url, register = 5)
            launchApp().use {
                rule.await("2× Café")
                for (t in listOf("Croissant", "↳ -10 %", "TOTAL  4,20 €", "dont TVA  0,38 €", "Réductions  −0,50 €", "Alice", "120 pts", "Secours")) {
                    rule.onNodeWithText(t).assertExists()
                }
                // Each push wakes the pull that the mirror holds open.
                cloud.push(5, """{"mode":"payment",$cart,"qr_url":"https://pay.example/c/5"}""")
                rule.await("Scannez pour payer")
                cloud.push(5, """{"mode":"thanks","total":4.2,"thanks_message":"Merci Alice !"}""")
                rule.await("Merci Alice !")
                rule.onNodeWithText("4,20 €").assertExists()
            }
        }
    }

    @Test fun afterAChangeOfRegisterTheOldRegisterNoLongerShows() {
        StandIn().use { cloud ->
            cloud.push(7, """{"mode":"idle","welcome_message":"Caisse sept"}""")
            cloud.push(8, """{"mode":"idle","welcome_message":"Caisse huit"}""")
            tablet(cloud.url, register = 7)
            launchApp().use {
                rule.await("Caisse sept")
                rule.openSettings()
                rule.onNodeWithText("Changer de caisse").performClick()
                rule.await("Caisse 8")
                rule.onNodeWithText("Caisse 8").performClick()
                rule.await("Caisse huit")
                // The pull still held open for register 7 comes back now.
                cloud.push(7, """{"mode":"idle","welcome_message":"Caisse sept bis"}""")
                Thread.sleep(500)
                rule.onNodeWithText("Caisse sept bis").assertDoesNotExist()
                rule.onNodeWithText("Caisse huit").assertExists()
            }
        }
    }
}
