/*
 * Launches MainActivity the way outside callers do: intents with side, lang and text extras, the
 * LockCard actions, and the two home-screen widgets. open builds and sets up the activity with
 * Robolectric and returns its controller together with its Model. A fired PendingIntent is caught
 * with started and fed back through open or newIntent. Widgets are created through the shadow
 * AppWidgetManager and tapped on their RemoteViews.
 */
package com.welnenex.tabi

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.welnenex.tabi.Host.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Requests from outside the app: intents, the pinned notification and the two widgets. */
@RunWith(RobolectricTestRunner::class)
class RequestTest {
    @get:Rule(order = 0) val host = Host.Rule()
    /**
     * Each test launches its activities itself. The empty rule still lets the tests query Compose
     * nodes.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app get() = Host.app

    private fun open(intent: Intent? = null): Pair<ActivityController<MainActivity>, Model> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return c to ViewModelProvider(c.get())[Model::class.java]
    }

    /** The activity that a PendingIntent fired by the system opens. */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test fun outsideRequestWithTextTranslatesIt() {
        // side=ko, lang=ja and text together translate at once, with the Korean side speaking and
        // JA as the partner.
        val s = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)
            .putExtra("side", "ko").putExtra("lang", "ja").putExtra("text", "안녕하세요"))
        lateinit var m: Model
        s.onActivity { m = ViewModelProvider(it)[Model::class.java] }
        rule.until { m.phase == Phase.RESULT }
        assertEquals(Partner.JA, m.partner)
        assertTrue(m.speakerKo)
        assertEquals("[ko→ja] 안녕하세요", m.output)
    }

    @Test fun outsideRequestWithoutTextListensOnItsSide() {
        val (_, m) = open(Intent(app, MainActivity::class.java).putExtra("side", "foreign").putExtra("lang", "es"))
        assertEquals(Phase.LISTENING, m.phase)
        assertFalse(m.speakerKo)
        assertEquals(Partner.ES, m.partner)
        val (_, plain) = open()
        // An intent with no extras leaves the activity idle.
        assertEquals(Phase.IDLE, plain.phase)
    }

    @Test fun pinnedNotificationFollowsThePartnerAndListens() {
        val (c, m) = open()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Turning the card on posts one ongoing notification carrying the two actions.
        m.changeLockCard(true)
        val card = nm.allNotifications.single()
        assertTrue(card.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(listOf("내가 말하기", "상대가 말하기"), card.actions.map { it.title.toString() })
        m.pickPartner(Partner.VI)
        // The partner change posts the card again under the same ID, so there is still a single
        // notification, now titled with 베트남어.
        assertTrue(nm.allNotifications.single().extras.getString(Notification.EXTRA_TITLE)!!.contains("베트남어"))
        rule.onNodeWithText("기록").performClick()
        // Fires 내가 말하기 while the history screen is open. The intent it produces reaches the
        // running activity through newIntent and starts listening on the Korean side.
        nm.allNotifications.single().actions[0].actionIntent.send()
        c.newIntent(started())
        assertEquals(Phase.LISTENING, m.phase)
        assertTrue(m.speakerKo)
        // The open History screen gives way to the listening overlay.
        rule.onNodeWithContentDescription("파일 보내기").assertDoesNotExist()
        rule.onNodeWithText(KO_W.speakNow).assertExists()
        m.changeLockCard(false)
        // Turning the card off cancels it.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun smallWidgetListensOnTheCurrentSide() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(SmallWidget::class.java, R.layout.widget_small)
        awm.getViewFor(id).findViewById<View>(R.id.root)!!.performClick()
        val intent = started()
        // The small widget sends no side extra, so listening starts on the current side, which is
        // the foreign side for a fresh Model.
        assertNull(intent.getStringExtra("side"))
        val (_, m) = open(intent)
        assertEquals(Phase.LISTENING, m.phase)
        assertFalse(m.speakerKo)
    }

    @Test fun splitWidgetFollowsThePartnerAndListensOnTheHalfTapped() {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = awm.createWidget(SplitWidget::class.java, R.layout.widget_medium)
        // Before the app changes anything, the split widget shows English.
        assertEquals("English", awm.getViewFor(id).findViewById<TextView>(R.id.foreign_name)!!.text)
        val (_, m) = open()
        m.pickPartner(Partner.ZH)
        // Picking ZH in the app updates the widget's labels to 中文 and 중국어.
        assertEquals("中文", awm.getViewFor(id).findViewById<TextView>(R.id.foreign_name)!!.text)
        assertEquals("중국어", awm.getViewFor(id).findViewById<TextView>(R.id.foreign_sub)!!.text)
        awm.getViewFor(id).findViewById<View>(R.id.korean)!!.performClick()
        // Tapping the Korean half starts listening with the Korean side speaking.
        val (_, ko) = open(started())
        assertEquals(Phase.LISTENING, ko.phase)
        assertTrue(ko.speakerKo)
    }
}
