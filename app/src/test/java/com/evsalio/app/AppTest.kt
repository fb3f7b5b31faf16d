package com.evsalio.app

import StubServer
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.evsalio.app.core.Capture
import com.evsalio.app.data.Prefs
import com.evsalio.app.ui.DISCLAIMER_POINTS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs as a user runs them: MainActivity launched, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = StubServer(0, "Asha Stores")
    private val prefs get() = Prefs(ctx)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() {
        scenario.close()
        server.stop()
        resetSingletons()
    }

    private fun launch(accepted: Boolean = true) {
        prefs.disclaimerAccepted = accepted
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun text(t: String) = rule.onNodeWithText(t)
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    private fun button(t: String) = rule.onNode(hasText(t) and isButton)
    private fun selectable(t: String) = rule.onNode(hasText(t) and isSelectable())
    private fun switch(t: String) = rule.onNode(isToggleable() and hasText(t))
    private fun waitFor(t: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(vararg payers: String) = listOf("Asha", "Ravi", "Old").forEach { p ->
        rule.waitUntil(5_000) { rule.onAllNodesWithText(p).fetchSemanticsNodes().isNotEmpty() == (p in payers) }
    }

    @Test fun disclaimerIsAcceptedOnceThenPairTabOpens() {
        launch(accepted = false)
        text("Continue").assertIsNotEnabled()
        rule.onNode(isToggleable()).performClick()
        text("Continue").assertIsEnabled().performClick()
        assertTrue(prefs.disclaimerAccepted)
        listOf("Home", "Payments", "Settings", "Help").forEach { selectable(it).assertExists() }
        selectable("Pair").assertIsSelected()
        text("Pair with your account").assertExists()
    }

    @Test fun pairByTypingThenUnpair() {
        launch()
        button("Pair").performClick()
        waitFor("Enter the server URL and the pairing code")
        text("Server URL").performTextInput(server.url())
        text("Pairing code").performTextInput("wrong1")
        button("Pair").performClick()
        waitFor("Pairing failed: Invalid or used pairing code")
        assertEquals("", prefs.token)
        text("Pairing code").performTextClearance()
        text("Pairing code").performTextInput(server.newCode())
        button("Pair").performClick()
        waitFor("✅ Paired with Asha Stores")
        assertEquals(listOf(server.url(), "Asha Stores"), listOf(prefs.server, prefs.tenantName))
        assertTrue(prefs.token.isNotEmpty())
        selectable("Home").assertIsSelected()

        selectable("Pair").performClick()
        button("Unpair").performClick()
        rule.onAllNodes(hasText("Unpair") and isButton).onLast().performClick()
        waitFor("Scan pairing QR")
        assertEquals("", prefs.token)
    }

    @Test fun pairByScanningQr() {
        launch()
        fun scan(result: String) {
            button("Scan pairing QR").performClick()
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result))
            }
        }
        scan("hello")
        waitFor("Not a valid pairing QR code")
        scan(server.qrText(server.newCode()))
        waitFor("✅ Paired with Asha Stores")
        assertEquals(server.url(), prefs.server)
    }

    @Test fun homeCountsSyncConnectionTestAndHealth() {
        pairWith(server)
        store("Asha", 10.0); store("Ravi", 20.0); store("Old", 5.0, synced = true)
        launch()
        listOf("3", "2", "1").forEach(::waitFor) // Total, Pending, Synced
        button("Sync now").performClick()
        waitFor("Sent 2")
        waitFor("Last sync:")
        assertEquals(2, server.payments().size)
        button("Test connection").performClick()
        waitFor("Connected: Asha Stores accepts this phone")

        listOf("SMS access (optional)", "Battery: unrestricted background").forEach { text(it).assertExists() }
        text("Notification access (required)").assertExists()
        button("Grant").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
    }

    @Test fun paymentsFilterSelectAndDelete() {
        store("Asha", 10.0); store("Ravi", 20.0); store("Old", 5.0, synced = true)
        launch()
        selectable("Payments").performClick()
        shown("Asha", "Ravi", "Old")
        selectable("Pending").performClick()
        shown("Asha", "Ravi")
        selectable("Synced").performClick()
        shown("Old")
        selectable("All").performClick()
        shown("Asha", "Ravi", "Old")

        text("Asha").performTouchInput { longClick() }
        waitFor("1 selected")
        text("Ravi").performClick() // a tap while selecting extends the selection
        waitFor("2 selected")
        text("Ravi").performTouchInput { longClick() } // a second long-press deselects
        waitFor("1 selected")
        rule.onNodeWithContentDescription("Delete selected").performClick()
        button("Delete").performClick()
        shown("Ravi", "Old")

        rule.onNodeWithContentDescription("More").performClick()
        text("Delete all synced").performClick()
        button("Delete").performClick()
        shown("Ravi")
    }

    @Test fun detailCopiesResendsAndDeletes() {
        val id = store("Asha", 10.0, synced = true)
        launch()
        selectable("Payments").performClick()
        shown("Asha")
        text("Asha").performClick()
        waitFor("From Asha")
        text("₹10.0 received from Asha").assertExists()
        rule.onNodeWithContentDescription("Copy body").performClick()
        scenario.onActivity {
            val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip
            assertEquals("₹10.0 received from Asha", clip?.getItemAt(0)?.text.toString())
        }
        button("Re-send to webhook").performClick()
        waitFor("⏳ Pending")
        rule.waitUntil(5_000) { runBlocking { dao.get(id)!! }.synced.not() }

        rule.onNodeWithContentDescription("Delete").performClick()
        button("Delete").performClick()
        waitFor("No payments here yet.")
        assertNull(runBlocking { dao.get(id) })
    }

    @Test fun settingsSteerWhichAppsAreCaptured() {
        launch()
        selectable("Settings").performClick()
        val gpay = "com.google.android.apps.nbu.paisa.user"
        switch("Google Pay").performScrollTo().performClick()
        assertNull(runBlocking { Capture.ingest(ctx, "notification", gpay, "", "Received ₹5 from Asha", 1L) })
        text("Package name, e.g. com.example.bank").performScrollTo().performTextInput("com.mybank.app")
        button("Add app").performScrollTo().performClick()
        assertNotNull(runBlocking { Capture.ingest(ctx, "notification", "com.mybank.app", "", "Received ₹5 from Asha", 1L) })
    }

    @Test fun helpOpensTheFullDisclaimer() {
        launch()
        selectable("Help").performClick()
        text("View full disclaimer").performScrollTo().performClick()
        text("Disclaimer").assertExists()
        text(DISCLAIMER_POINTS[0].first).assertExists()
        selectable("Help").assertDoesNotExist()
    }
}
