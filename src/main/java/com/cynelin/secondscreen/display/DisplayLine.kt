package com.cynelin.secondscreen.display

/** Une ligne de panier affichée sur l'écran client. */
data class DisplayLine(
    val name: String,
    val qty: Int,
    val unitPrice: Double,
    val amount: Double,
    val promo: String?
)
