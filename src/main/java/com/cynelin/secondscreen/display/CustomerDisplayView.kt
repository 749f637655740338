/*
 * Renders the full-screen customer display in Jetpack Compose from an optional DisplayState and
 * the mirror connection state. CustomerDisplayView picks the idle, thanks or cart screen from the
 * mode string, then overlays a connection chip and an invisible tap target that calls onSettings.
 * Every screen gets its text, logo, totals and QR data from that single state object, formatted
 * through money and lineLabel. The motion comes from animations held in remember, so it restarts
 * only when a composable first enters the tree or when its effect key changes.
 */
package com.cynelin.secondscreen.display

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynelin.secondscreen.mirror.ConnState
import com.cynelin.secondscreen.ui.accentColor
import com.cynelin.secondscreen.ui.decodeBase64Image
import com.cynelin.secondscreen.ui.green
import com.cynelin.secondscreen.ui.mutedText
import com.cynelin.secondscreen.ui.navyMid
import com.cynelin.secondscreen.ui.navyTop
import com.cynelin.secondscreen.ui.resolveQr
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Présentation plein écran de l'afficheur client, rendue à partir de [DisplayState].
 *
 * Animations : cascade d'entrée des lignes, pop du total, apparition du QR, et sur l'écran
 * « Merci » une coche qui rebondit.
 */
@Composable
fun CustomerDisplayView(
    state: DisplayState?,
    conn: ConnState,
    onBackup: Boolean,
    onSettings: () -> Unit,
) {
    // A null state renders a default-constructed DisplayState, so the display can draw before any
    // data arrives.
    val s = state ?: DisplayState()
    val accent = accentColor(s.accent)
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(navyTop, navyMid, navyTop))),
    ) {
        // Any mode other than "thanks" or "idle" falls through to the cart, and that includes
        // "payment", which CartScreen also uses to decide whether to show the QR.
        when (s.mode) {
            "thanks" -> ThanksScreen(s, accent)
            "idle" -> IdleScreen(s, accent)
            else -> CartScreen(s, accent)
        }

        // Children of a Box draw in order, so the chip sits above whichever screen is shown, and
        // the 72 dp tap zone declared after it is the topmost layer in the top-left corner.
        ConnectionChip(
            conn, onBackup,
            Modifier
                .align(Alignment.TopEnd)
                .padding(14.dp),
        )

        // Zone secrète : un appui en haut-gauche ouvre les réglages.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .size(72.dp)
                .clickableNoRipple(onSettings),
        )
    }
}

/** Écran d'attente « magique » : logo qui flotte + titre qui respire. */
@Composable
private fun IdleScreen(s: DisplayState, accent: Color) {
    // All three values share one infinite transition. Y swings ±18 px over 3.2 s each way and X
    // swings ±26 px over 5.2 s, so the full round trips are 6.4 s and 10.4 s. Because these
    // periods differ, the drifting path only repeats every 83.2 s.
    val ai = rememberInfiniteTransition(label = "idle")
    val floatY by ai.animateFloat(
        -18f, 18f,
        infiniteRepeatable(tween(3200, easing = LinearEasing), RepeatMode.Reverse),
        label = "fy",
    )
    val floatX by ai.animateFloat(
        -26f, 26f,
        infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Reverse),
        label = "fx",
    )
    // Used as the welcome text alpha, so the title fades between 60 % and full opacity every 2 s.
    val pulse by ai.animateFloat(
        0.6f, 1f,
        infiniteRepeatable(tween(2000, easing = LinearEasing), RepeatMode.Reverse),
        label = "glow",
    )

    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // The offsets go through graphicsLayer, so the block moves at draw time without triggering
        // a new layout each frame.
        Column(
            Modifier.graphicsLayer { translationY = floatY; translationX = floatX },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LogoOrTitle(s, big = true)
            Spacer(Modifier.height(18.dp))
            Text(
                s.welcome ?: "Bienvenue",
                color = Color.White.copy(alpha = pulse),
                fontSize = 30.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center,
            )
            // The spacer sits inside the let, so no gap is left when there is no footer.
            s.footer?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = mutedText, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

/** Vue panier : header client, lignes animées, total qui pop, QR de paiement. */
@Composable
private fun CartScreen(s: DisplayState, accent: Color) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // En-tête : logo + client fidélité
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LogoOrTitle(s, big = false)
            Spacer(Modifier.weight(1f))
            // The name and points column appears only for a known customer, and points need a name
            // to be shown at all.
            s.customerName?.let { name ->
                Column(horizontalAlignment = Alignment.End) {
                    Text(name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    s.customerPoints?.let { Text("$it pts", color = accent, fontSize = 14.sp) }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // Lignes du panier (défilent si beaucoup d'articles)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // Each row is keyed on name plus index, so a row keeps its finished entrance animation
            // across updates. A different name at an index creates a fresh CartRow that slides in
            // again.
            s.cart.forEachIndexed { idx, line -> key(line.name, idx) { CartRow(line, idx) } }
        }

        // Reductions are printed as a positive amount after a minus sign, for example 3.5 shows as
        // "Réductions  −3,50 €".
        if (s.reductions > 0) {
            Text(
                "Réductions  −" + money(s.reductions),
                modifier = Modifier.fillMaxWidth(), color = green, fontSize = 22.sp,
                textAlign = TextAlign.End,
            )
        }

        // Total : spectaculaire, qui rebondit à chaque changement
        TotalRow(s.total ?: 0.0, accent)

        // A missing VAT total or one of zero or less hides the line.
        s.vatTotal?.takeIf { it > 0 }?.let {
            Text(
                "dont TVA  " + money(it), modifier = Modifier.fillMaxWidth(), color = mutedText,
                fontSize = 16.sp, textAlign = TextAlign.End,
            )
        }

        // QR de paiement : apparaît en fondu + zoom quand il y a un payload
        val qr = remember(s.qrDataUri, s.qrUrl, s.mode) {
            // The QR is resolved only in "payment" mode, and only when the data URI, URL or mode
            // changes, not on every recomposition.
            if (s.mode == "payment") resolveQr(s.qrDataUri, s.qrUrl) else null
        }
        AnimatedVisibility(
            visible = qr != null,
            enter = fadeIn(tween(360)) + scaleIn(tween(360), initialScale = 0.7f),
            exit = fadeOut(),
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(14.dp))
                // During the exit animation qr is already null, so only the spacer and caption
                // fade out. The check also lets qr be used as non-null.
                if (qr != null) {
                    Image(
                        qr.asImageBitmap(), "QR",
                        Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text("Scannez pour payer", color = mutedText, fontSize = 16.sp)
            }
        }
    }
}

/** Une ligne article qui glisse depuis la droite, avec légère cascade selon l'index. */
@Composable
private fun CartRow(line: DisplayLine, index: Int) {
    val appear = remember { Animatable(0f) }
    // The effect keyed on Unit runs once per row instance. Row 0 starts at once and row 10 waits
    // 450 ms before its 300 ms fade and slide.
    LaunchedEffect(Unit) {
        delay(index * 45L)
        appear.animateTo(1f, tween(300))
    }
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = appear.value
                // translationX is in pixels, so a new row starts 60 px to the right and fully
                // transparent, then reaches 0 px and full opacity.
                translationX = (1f - appear.value) * 60f
            },
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // On préfixe la quantité une seule fois : pas de préfixe si le nom la porte déjà.
            Text(
                text = lineLabel(line), modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 23.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(money(line.amount), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
        }
        // A blank promo string is treated like a missing one and shows no sub-line.
        line.promo?.takeIf { it.isNotBlank() }?.let { promo ->
            Text("↳ $promo", modifier = Modifier.padding(start = 18.dp, bottom = 4.dp), color = green, fontSize = 16.sp)
        }
    }
}

/** Libellé d'une ligne : préfixe « N× » seulement si le nom ne le porte pas déjà. */
private fun lineLabel(line: DisplayLine): String {
    // This compares the leading digits of the name with the text of qty. For qty 3 and name "3
    // cafés" both give "3", so no prefix is added. For qty 2 and name "Café" the digits are empty,
    // giving "2× Café".
    val alreadyPrefixed = line.name.trimStart().takeWhile { it.isDigit() } == "${line.qty}"
    // A quantity of 1 or less never gets a prefix, whatever the name contains.
    return if (line.qty > 1 && !alreadyPrefixed) "${line.qty}× ${line.name}" else line.name
}

/** Total géant qui fait un pop (scale) chaque fois que le montant change, avec flash blanc. */
@Composable
private fun TotalRow(total: Double, accent: Color) {
    val scale = remember { Animatable(1f) }
    val flash = remember { Animatable(0f) }
    // This flag lives only as long as TotalRow stays composed, so the first total shown after
    // entering the cart screen appears without a pop.
    var first by remember { mutableStateOf(true) }
    LaunchedEffect(total) {
        if (first) { first = false; return@LaunchedEffect }
        // Pop + flash blanc quand le total évolue (article ajouté / retiré)
        flash.snapTo(1f)
        scale.animateTo(1.14f, tween(130))
        scale.animateTo(1f, tween(180))
    }
    // A second effect on the same key fades flash from 1 to 0 over 420 ms, so the text eases from
    // white back to the accent colour.
    LaunchedEffect(total) { flash.animateTo(0f, tween(420)) }
    // lerp gives pure accent at flash 0 and pure white at flash 1.
    val color = lerp(accent, Color.White, flash.value)
    Text(
        "TOTAL  " + money(total),
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value; transformOrigin = TransformOrigin(1f, 0.5f) },
        color = color,
        fontSize = 50.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End,
    )
}

/** Écran « Merci » : coche qui apparaît en rebond. */
@Composable
private fun ThanksScreen(s: DisplayState, accent: Color) {
    val pop = remember { Animatable(0.5f) }
    // The check starts at half size, overshoots to 1.12 over 360 ms, then settles at 1 over 200
    // ms. This runs once each time the thanks screen is composed.
    LaunchedEffect(Unit) {
        pop.animateTo(1.12f, tween(360))
        pop.animateTo(1f, tween(200))
    }
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Rounded.CheckCircle, null, modifier = Modifier
                    .size(130.dp)
                    .graphicsLayer { scaleX = pop.value; scaleY = pop.value },
                tint = green,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                s.thanksMessage ?: "Merci de votre visite !",
                color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            // The paid total is shown only when the state still carries one.
            s.total?.let {
                Spacer(Modifier.height(10.dp))
                Text(money(it), color = accent, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun LogoOrTitle(s: DisplayState, big: Boolean) {
    // Decoded once per logo string and showLogo value. With showLogo off or an image that fails to
    // decode, the business name is shown instead.
    val bmp = remember(s.logoBase64, s.showLogo) { if (s.showLogo) decodeBase64Image(s.logoBase64) else null }
    // The big variant caps the logo at 150 × 340 dp and the header variant at 60 × 220 dp. Fit
    // keeps the aspect ratio within those bounds.
    if (bmp != null) {
        Image(
            bmp.asImageBitmap(), s.businessName,
            modifier = if (big) Modifier.heightIn(max = 150.dp).widthIn(max = 340.dp) else Modifier.heightIn(max = 60.dp).widthIn(max = 220.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Text(
            s.businessName ?: "CyneLin", color = Color.White,
            fontSize = if (big) 46.sp else 30.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ConnectionChip(conn: ConnState, onBackup: Boolean, modifier: Modifier) {
    // The chip is shown while the link is not LIVE, or while running on backup even if LIVE.
    val visible = conn != ConnState.LIVE || onBackup
    AnimatedVisibility(visible, modifier, enter = fadeIn() + slideInVertically(), exit = fadeOut()) {
        // Both connecting states use the same warning colour and take priority over backup. The
        // else branch gives an empty green label, which is what shows while the chip fades out
        // after the link becomes LIVE without backup.
        val (label, col) = when {
            conn == ConnState.RECONNECTING -> "Reconnexion…" to Color(0xFFF59E0B)
            conn == ConnState.CONNECTING -> "Connexion…" to Color(0xFFF59E0B)
            onBackup -> "Secours" to green
            else -> "" to green
        }
        Row(
            Modifier.clip(RoundedCornerShape(999.dp)).background(Color.Black.copy(alpha = 0.35f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(9.dp).clip(RoundedCornerShape(999.dp)).background(col))
            Spacer(Modifier.width(8.dp))
            Text(label, color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier {
    // The remembered source keeps one instance across recompositions. With indication set to null
    // the zone gives no visual feedback when tapped.
    val interaction = remember { MutableInteractionSource() }
    return this.clickable(indication = null, interactionSource = interaction, onClick = onClick)
}

/**
 * Locale.FRANCE uses a comma decimal separator, and values are rounded to two decimals, so 12.5
 * gives "12,50 €".
 */
private fun money(v: Double): String = String.format(Locale.FRANCE, "%.2f €", v)
