package com.qualador.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app opens on Home. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHomeWithItsThreeActions() {
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("CREATE LOBBY").assertIsDisplayed()
        rule.onNodeWithText("JOIN WITH CODE").assertIsDisplayed()
        rule.onNodeWithText("SUPPORT").assertIsDisplayed()
    }
}
