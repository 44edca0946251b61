package com.talrario.android.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talrario.android.R
import com.talrario.android.data.api.BackendOverride
import com.talrario.stub.backend.BackendStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app in its host (README, "Starting the app"): the backend stand-in on 127.0.0.1,
 * Robolectric launching MainActivity through the real Application, and prints what the screen
 * holds, first the EULA, then the main screen after accepting. Not part of the test run; start it
 * with `mvn -B -o test -Dtest=ShowScreen`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShowScreen {
    @get:Rule val compose = createEmptyComposeRule()

    private fun printScreen(title: String) {
        compose.waitForIdle()
        println("===== $title =====")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println(it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
    }

    @Test
    fun show() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val backend = BackendStandIn()
        System.setProperty(BackendOverride.PROPERTY, backend.start())
        try {
            ActivityScenario.launch(MainActivity::class.java)
            printScreen("first start")
            compose.onNodeWithText(app.getString(R.string.eula_accept)).performClick()
            printScreen("main screen")
        } finally {
            backend.stop()
        }
    }
}
