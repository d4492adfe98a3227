package com.welnenex.tabi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TranslationServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: TranslationServer

    @Before fun start() { server = Host.start() }
    @After fun stop() = server.close()

    @Test fun startsOnTheMainScreen() {
        rule.onNodeWithText("한국어").assertExists()
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("기록").assertExists()
        rule.onNodeWithText("상대 언어 · 영어").assertExists()
        rule.onNodeWithText("직접 입력").assertExists()
    }
}
