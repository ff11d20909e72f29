package com.altalix.teacher

import android.os.Looper
import com.altalix.teacher.api.ApiClient
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

const val EMAIL = "asha@school.example"
const val PASSWORD = "secret"

/** Runs the main looper until the condition holds: the app's requests finish on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun today(): String = LocalDate.now(ZoneId.of("Asia/Kathmandu")).toString()

fun session(id: String, status: String, date: String = today(), topic: String? = "Fractions") =
    PlatformServer.Session(id, "Grade 5 A", topic, "14:30", "15:15", status, "${date}T00:00:00", 24)

/** Starts the platform stand-in with one teacher and points ApiClient at it. */
fun startPlatform(vararg sessions: PlatformServer.Session): PlatformServer {
    val server = PlatformServer(listOf(PlatformServer.Teacher(EMAIL, PASSWORD, "Asha Rai", sessions.toList()))).start()
    ApiClient.baseUrl = server.baseUrl
    return server
}

fun issuedToken(): String = runBlocking { ApiClient.login(EMAIL, PASSWORD).token!! }
