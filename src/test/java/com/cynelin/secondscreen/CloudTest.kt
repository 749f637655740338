package com.cynelin.secondscreen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cynelin.secondscreen.net.Cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloudTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun unreachablePrimaryFlipsToTheBackupAndStays() {
        StandIn().use { cloud ->
            cloud.push(1, """{"mode":"idle","welcome_message":"En ligne"}""")
            tablet(cloud.url, register = 1)
            launchApp().use {
                rule.await("En ligne")
                rule.await("Secours")
                assertTrue(Cloud.isOnBackup)
                assertEquals(cloud.url, Cloud.BASE)
                assertTrue(Cloud.online())
            }
        }
    }

    @Test fun withoutABackupOrWithBothDownNothingFlips() {
        tablet("")
        assertEquals(0, Cloud.get("/api/health", auth = false).code)
        assertFalse(Cloud.online())
        tablet(StandIn().use { it.url })
        assertEquals(0, Cloud.get("/api/health", auth = false).code)
        assertFalse(Cloud.isOnBackup)
    }
}
