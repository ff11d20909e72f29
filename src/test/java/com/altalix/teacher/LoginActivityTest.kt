package com.altalix.teacher

import android.widget.EditText
import com.altalix.teacher.utils.TokenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = startPlatform(session("s1", "scheduled"))

    @After
    fun stopServer() = server.stop()

    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun goodCredentialsStoreTokenAndNameAndOpenSessions() {
        val activity = login(EMAIL, PASSWORD)
        waitFor { activity.isFinishing }
        assertTrue(TokenManager.getToken(activity)!!.isNotEmpty())
        assertEquals("Asha Rai", TokenManager.getUserName(activity))
        assertEquals(SessionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val activity = login(EMAIL, "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Login failed: Invalid email or password", ShadowToast.getTextOfLatestToast())
        assertNull(TokenManager.getToken(activity))
    }

    @Test
    fun emptyFieldSendsNothing() {
        val activity = login(EMAIL, "")
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun joiningAScheduledSessionOpensItsClassroomPage() {
        TokenManager.saveToken(org.robolectric.RuntimeEnvironment.getApplication(), issuedToken())
        val sessions = Robolectric.buildActivity(SessionsActivity::class.java).setup().get()
        waitFor { sessions.recyclerView.adapter?.itemCount == 1 }
        val adapter = sessions.recyclerView.adapter as SessionsActivity.SessionAdapter
        val row = adapter.onCreateViewHolder(sessions.recyclerView, 0).also { adapter.onBindViewHolder(it, 0) }
        row.btnJoin.performClick()
        val classroom = Robolectric.buildActivity(ClassroomActivity::class.java, shadowOf(sessions).nextStartedActivity).setup()
        assertTrue(classroom.get().isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(classroom.get()).nextStartedActivity).setup()
        assertEquals("https://teach-platform.example/classroom.html?session=s1", shadowOf(main.get().webView).lastLoadedUrl)
    }
}
