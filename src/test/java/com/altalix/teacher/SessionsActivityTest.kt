package com.altalix.teacher

import android.view.View
import com.altalix.teacher.utils.TokenManager
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class SessionsActivityTest {
    private var server: PlatformServer? = null
    private val yesterday = LocalDate.now(ZoneId.of("Asia/Kathmandu")).minusDays(1).toString()

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun open(token: String? = null, vararg sessions: PlatformServer.Session): SessionsActivity {
        server = startPlatform(*sessions)
        val app = RuntimeEnvironment.getApplication()
        TokenManager.saveToken(app, token ?: issuedToken())
        TokenManager.saveUserName(app, "Asha Rai")
        val activity = Robolectric.buildActivity(SessionsActivity::class.java).setup().get()
        waitFor { activity.progressBar.visibility == View.GONE }
        return activity
    }

    private fun row(activity: SessionsActivity, position: Int): SessionsActivity.SessionAdapter.ViewHolder {
        val adapter = activity.recyclerView.adapter as SessionsActivity.SessionAdapter
        return adapter.onCreateViewHolder(activity.recyclerView, 0).also { adapter.onBindViewHolder(it, position) }
    }

    @Test
    fun greetsByFirstName() {
        val activity = open()
        assertEquals("Welcome, Asha sensei", activity.findViewById<android.widget.TextView>(R.id.tvGreeting).text.toString())
    }

    @Test
    fun listsTodaysSessionsWithStatusBadgesAndTimes() {
        val activity = open(
            null, session("1", "live"), session("2", "completed", topic = null),
            session("3", "scheduled"), session("4", "live", date = yesterday)
        )
        assertEquals(3, activity.recyclerView.adapter!!.itemCount)
        assertEquals(View.GONE, activity.tvEmpty.visibility)
        val rows = (0..2).map { row(activity, it) }
        assertEquals(
            listOf("LIVE/Join Now/true", "Completed/Ended/false", "Scheduled/Start Class/true"),
            rows.map { "${it.tvStatus.text}/${it.btnJoin.text}/${it.btnJoin.isEnabled}" }
        )
        assertEquals("Grade 5 A", rows[0].tvBatch.text.toString())
        assertEquals("2:30 PM \u2013 3:15 PM", rows[0].tvTime.text.toString())
        assertEquals("Fractions" to View.VISIBLE, rows[0].tvTopic.text.toString() to rows[0].tvTopic.visibility)
        assertEquals(View.GONE, rows[1].tvTopic.visibility)
        assertEquals("24 students", rows[0].tvStudents.text.toString())
    }

    @Test
    fun noSessionsTodayOrARefusedTokenShowAMessage() {
        val empty = open(null, session("4", "live", date = yesterday))
        assertEquals("No classes scheduled for today", empty.tvEmpty.text.toString())
        server!!.stop()
        val refused = open("not-issued")
        assertEquals(View.VISIBLE, refused.tvEmpty.visibility)
        assertEquals("Failed to load sessions", refused.tvEmpty.text.toString())
    }

    @Test
    fun completedRowDoesNotOpen() {
        val activity = open(null, session("2", "completed"))
        row(activity, 0).itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logoutClearsTokenAndOpensLogin() {
        val activity = open(null, session("1", "live"))
        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(TokenManager.getToken(activity))
        assertEquals("", TokenManager.getUserName(activity))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
