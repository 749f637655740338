/*
 * Builds the customer screen's display state from a loosely shaped JSON object and accepts several
 * alternative key names for most fields. fromJson turns the "cart" array into DisplayLine entries
 * and skips entries it cannot use. It then reads totals, merchant settings and customer data
 * through the private optStr and optNum extensions, which return the first usable alias. Missing
 * or null input gives default values instead of errors.
 */
package com.cynelin.secondscreen.display

import org.json.JSONObject

/**
 * État d'affichage de l'écran client.
 *
 * Ce mapping reste TOLÉRANT (alias de champs).
 */
data class DisplayState(
    val mode: String = "idle",            // "cart" | "idle" | "thanks"
    val cart: List<DisplayLine> = emptyList(),
    val total: Double? = null,
    val vatTotal: Double? = null,
    val reductions: Double = 0.0,

    // réglages du commerçant
    val businessName: String? = null,
    val logoBase64: String? = null,
    val showLogo: Boolean = true,
    val accent: String? = null,
    val qrUrl: String? = null,
    val qrDataUri: String? = null,
    val welcome: String? = null,
    val footer: String? = null,
    val thanksMessage: String? = null,

    // client
    val customerName: String? = null,
    val customerPoints: Int? = null,

    val lang: String? = null
) {
    companion object {
        /** Premier alias présent (non vide), null sinon. */
        private fun JSONObject.optStr(vararg keys: String): String? {
            for (k in keys) {
                if (has(k) && !isNull(k)) {
                    // An empty value falls through to the next alias, so
                    // {"product_name":"","name":"Tea"} yields "Tea".
                    val v = optString(k, "")
                    if (v.isNotEmpty()) return v
                }
            }
            return null
        }

        /** Premier alias présent ; null s'il n'est pas un nombre ou si aucun n'est présent. */
        private fun JSONObject.optNum(vararg keys: String): Double? {
            for (k in keys) {
                if (has(k) && !isNull(k)) {
                    // Unlike optStr, the first present key decides the result: if its value is not
                    // numeric, the function returns null without trying later aliases.
                    val v = optDouble(k, Double.NaN)
                    return if (!v.isNaN()) v else null
                }
            }
            return null
        }

        fun fromJson(json: JSONObject?): DisplayState {
            // A null object gives an all-default state in "idle" mode with an empty cart.
            if (json == null) return DisplayState()

            val cart = mutableListOf<DisplayLine>()
            val items = json.optJSONArray("cart")
            if (items != null) {
                for (i in 0 until items.length()) {
                    // Entries that are not objects, and lines with no usable name alias, are
                    // dropped.
                    val o = items.optJSONObject(i) ?: continue
                    val name =
                        o.optStr("product_name", "name", "label") ?: continue
                    // Fractional quantities are truncated and raised to at least 1, so 2.7 becomes
                    // 2 and 0 or -3 become 1.
                    val qty = (o.optNum("qty") ?: 1.0).toInt().coerceAtLeast(1)
                    val unitPrice = o.optNum("unit_price", "price") ?: 0.0
                    val amount =
                        o.optNum("amount", "line_total") ?: (qty * unitPrice)
                    val promo = o.optStr("promo")
                    cart.add(DisplayLine(name, qty, unitPrice, amount, promo))
                }
            }

            val customer = json.optJSONObject("customer")

            // mode : explicite ("mode") sinon inféré
            val mode = json.optStr("mode") ?: when {
                // An explicit non-empty "mode" overrides these flags, which are checked in order,
                // so "veille" wins over "thanks".
                json.optBoolean("veille", false) -> "idle"
                json.optBoolean("thanks", false) -> "thanks"
                cart.isNotEmpty() -> "cart"
                else -> "idle"
            }

            // The customer name comes from the nested "customer" object first and falls back to
            // top-level "customer_name". Points are truncated to Int, and show_logo defaults to
            // true.
            return DisplayState(
                mode = mode,
                cart = cart,
                total = json.optNum("total"),
                vatTotal = json.optNum("vat_total", "vat_included", "vatIncluded"),
                reductions = json.optNum("reductions") ?: 0.0,

                businessName = json.optStr("business_name", "shop", "company_name"),
                logoBase64 = json.optStr("logo_base64", "logoBase64"),
                showLogo = json.optBoolean("show_logo", true),
                accent = json.optStr("accent", "accent_color", "theme_color"),
                qrUrl = json.optStr("qr_url"),
                qrDataUri = json.optStr("qr_data_uri", "qr"),
                welcome = json.optStr("welcome_message", "welcome"),
                footer = json.optStr("footer_text", "footer"),
                thanksMessage = json.optStr("thanks_message"),

                customerName = customer?.optStr("name")
                    ?: json.optStr("customer_name"),
                customerPoints = customer?.optNum("loyalty_points", "points")?.toInt(),

                lang = json.optStr("lang", "language")
            )
        }
    }
}
