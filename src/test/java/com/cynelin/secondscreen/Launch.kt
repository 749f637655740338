package com.cynelin.secondscreen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (see README), not one of the tests: starts the cloud stand-in, points a fresh
 * tablet at it through the backup-node setting, launches MainActivity, prints the texts on the screen
 * and saves it to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIn().use { cloud ->
            tablet(cloud.url, token = null)
            launchApp().use { app ->
                rule.waitForIdle()
                val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
                println("Cloud stand-in: ${cloud.url}\nOn the screen:\n" + texts.joinToString("\n") { "  $it" })
                app.onActivity {
                    val view = it.window.decorView
                    val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(png))
                    File("target/screen.png").outputStream().use { out -> png.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                println("Screen saved to target/screen.png")
            }
        }
    }
}
