/*
 * Checks that a launch with no saved session lands on the sign-in screen, showing the email and
 * password fields and a clickable sign-in button.
 */
package com.solletec.companion

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInScreenTest {
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun withNothingStoredTheAppStartsOnTheSignInScreen() {
        // No session is set up and no route is answered before launching.
        app.launch()
        compose.onNodeWithText("Email").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNode(hasText("Sign in") and hasClickAction()).assertIsDisplayed()
    }
}
