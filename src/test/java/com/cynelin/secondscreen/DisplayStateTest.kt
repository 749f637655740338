package com.cynelin.secondscreen

import com.cynelin.secondscreen.display.DisplayLine
import com.cynelin.secondscreen.display.DisplayState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DisplayStateTest {
    private fun state(json: String) = DisplayState.fromJson(JSONObject(json))

    @Test fun cartLinesTakeAliasesTruncateQtyAndDeriveAmounts() {
        val s = state("""{"cart":[{"label":"Thé","qty":2.7,"price":2.5},{"product_name":"","name":"Eau","qty":-3,"line_total":1},
            {"qty":1},"x",{"name":"Jus","unit_price":3,"amount":"n/a","line_total":9}]}""")
        assertEquals(listOf(
            DisplayLine("Thé", 2, 2.5, 5.0, null),
            DisplayLine("Eau", 1, 0.0, 1.0, null),
            DisplayLine("Jus", 1, 3.0, 3.0, null),
        ), s.cart)
        assertEquals("cart", s.mode)
    }

    @Test fun modeIsExplicitElseInferred() {
        assertEquals("payment", state("""{"mode":"payment"}""").mode)
        assertEquals("idle", state("""{"veille":true,"thanks":true,"cart":[{"name":"A"}]}""").mode)
        assertEquals("thanks", state("""{"thanks":true}""").mode)
        assertEquals("idle", state("{}").mode)
        assertEquals("idle", DisplayState.fromJson(null).mode)
    }

    @Test fun nestedCustomerWinsAndOnlyItGivesPoints() {
        val s = state("""{"customer":{"name":"Léa","points":42.9},"customer_name":"Autre","theme_color":"#112233","vatIncluded":1.5}""")
        assertEquals("Léa", s.customerName)
        assertEquals(42, s.customerPoints)
        assertEquals("#112233", s.accent)
        assertEquals(1.5, s.vatTotal!!, 0.0)
        val top = state("""{"customer_name":"Autre","loyalty_points":5}""")
        assertEquals("Autre", top.customerName)
        assertNull(top.customerPoints)
    }
}
