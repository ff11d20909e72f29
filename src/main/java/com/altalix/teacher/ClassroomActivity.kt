package com.altalix.teacher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Opens the session's classroom page, which MainActivity hosts, and finishes. */
class ClassroomActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionId = intent.getStringExtra("session_id") ?: ""
        val url = Uri.parse("https://teach-platform.example/classroom.html").buildUpon()
            .appendQueryParameter("session", sessionId).build()
        startActivity(Intent(this, MainActivity::class.java).setData(url))
        finish()
    }
}
