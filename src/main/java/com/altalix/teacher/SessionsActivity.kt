/*
 * Shows the signed-in teacher today's sessions as a list, and each row can open the classroom
 * screen. onCreate binds the views, greets the user by first name, wires logout and starts a load.
 * onResume also loads, so the list is fetched again every time the screen comes back. Each load
 * gets sessions from ApiClient, keeps those dated today in Kathmandu time, and puts in a new
 * SessionAdapter. The adapter maps each status to a badge and button state, and hands clicks back
 * to a callback that starts ClassroomActivity with the session's fields as extras.
 */
package com.altalix.teacher

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.altalix.teacher.api.ApiClient
import com.altalix.teacher.utils.TokenManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

class SessionsActivity : AppCompatActivity() {

    private lateinit var tvGreeting: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var tvEmpty: TextView
    private lateinit var btnLogout: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sessions)

        tvGreeting = findViewById(R.id.tvGreeting)
        recyclerView = findViewById(R.id.rvSessions)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnLogout = findViewById(R.id.btnLogout)

        recyclerView.layoutManager = LinearLayoutManager(this)

        val fullName = TokenManager.getUserName(this)
        // Keeps only the text before the first space of the stored name.
        val firstName = fullName.split(" ").firstOrNull() ?: "Sensei"
        tvGreeting.text = "Welcome, $firstName sensei"

        // Clears the stored login before opening LoginActivity, and finish() removes this screen
        // from the back stack.
        btnLogout.setOnClickListener {
            TokenManager.logout(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        loadSessions()
    }

    override fun onResume() {
        super.onResume()
        loadSessions()
    }

    /**
     * Uses the Kathmandu calendar day, not the device's zone; for example, 20:00 UTC is 01:45 the
     * next day there, because of the +5:45 offset. Locale.US keeps the digits ASCII so they
     * compare with the server's dates.
     */
    fun todayNepal(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Kathmandu")
        return sdf.format(Date())
    }

    private fun loadSessions() {
        // With no token the method returns at once, and the progress bar and empty message stay as
        // they are.
        val token = TokenManager.getToken(this) ?: return
        progressBar.visibility = View.VISIBLE
        // Hides any empty or error message left from an earlier load before the new request.
        tvEmpty.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val resp = ApiClient.getTodaySessions(token)
                val allSessions = resp.sessions ?: emptyList()
                val todayStr = todayNepal()
                // Prefix match, so a session_date that starts with today's yyyy-MM-dd matches
                // whether or not a time part follows it.
                val todaysSessions = allSessions.filter { it.session_date.startsWith(todayStr) }

                if (todaysSessions.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "No classes scheduled for today"
                }

                // The adapter is replaced even when the list is empty, so rows from an earlier
                // load never stay on screen.
                recyclerView.adapter = SessionAdapter(todaysSessions) { session ->
                    val intent = Intent(this@SessionsActivity, ClassroomActivity::class.java).apply {
                        putExtra("session_id", session.id)
                        putExtra("batch_name", session.batch_name)
                        // A null topic is passed on as an empty string.
                        putExtra("topic", session.topic ?: "")
                        putExtra("start_time", session.start_time)
                        putExtra("end_time", session.end_time)
                        putExtra("status", session.status)
                    }
                    startActivity(intent)
                }
            } catch (e: Exception) {
                // Any exception from the request or filtering lands here, and the old adapter, if
                // any, is left in place.
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Failed to load sessions"
                Toast.makeText(this@SessionsActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and on failure, so the spinner always clears after a load that
                // started.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Shows a fixed list and reports clicks through onClick. A reload swaps in a new adapter
     * rather than changing this one.
     */
    class SessionAdapter(
        private val sessions: List<ApiClient.SessionData>,
        private val onClick: (ApiClient.SessionData) -> Unit
    ) : RecyclerView.Adapter<SessionAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val s = sessions[position]
            holder.tvBatch.text = s.batch_name
            holder.tvTime.text = formatTime(s.start_time) + " \u2013 " + formatTime(s.end_time)
            holder.tvTopic.text = s.topic ?: ""
            // A topic that is null or empty takes up no space in the row.
            holder.tvTopic.visibility = if (!s.topic.isNullOrEmpty()) View.VISIBLE else View.GONE
            holder.tvStudents.text = "${s.student_count} students"

            // Status strings are matched exactly and are case-sensitive. Only "completed" disables
            // the join button.
            when (s.status) {
                "live" -> {
                    holder.tvStatus.text = "LIVE"
                    holder.tvStatus.setBackgroundResource(R.drawable.badge_live)
                    holder.tvStatus.visibility = View.VISIBLE
                    holder.btnJoin.text = "Join Now"
                    holder.btnJoin.isEnabled = true
                }
                "completed" -> {
                    holder.tvStatus.text = "Completed"
                    holder.tvStatus.setBackgroundResource(R.drawable.badge_completed)
                    holder.tvStatus.visibility = View.VISIBLE
                    holder.btnJoin.text = "Ended"
                    holder.btnJoin.isEnabled = false
                }
                "scheduled" -> {
                    holder.tvStatus.text = "Scheduled"
                    holder.tvStatus.setBackgroundResource(R.drawable.badge_scheduled)
                    holder.tvStatus.visibility = View.VISIBLE
                    holder.btnJoin.text = "Start Class"
                    holder.btnJoin.isEnabled = true
                }
                else -> {
                    // An unknown status hides the badge and enables the button as a plain start.
                    holder.tvStatus.visibility = View.GONE
                    holder.btnJoin.text = "Start Class"
                    holder.btnJoin.isEnabled = true
                }
            }

            holder.btnJoin.setOnClickListener { onClick(s) }
            // The row tap follows the same rule as the button, so a completed session cannot be
            // opened from either.
            holder.itemView.setOnClickListener {
                if (s.status != "completed") onClick(s)
            }
        }

        override fun getItemCount() = sessions.size

        // Turns a 24-hour "HH:mm[...]" time into "h:mm AM/PM"; anything unparsable is returned unchanged.
        private fun formatTime(time: String): String {
            val parts = time.split(":")
            if (parts.size >= 2) {
                var hour = parts[0].toIntOrNull() ?: return time
                val minutes = parts[1]
                // Worked cases: "14:05:00" gives "2:05 PM" (seconds dropped), "00:30" gives "12:30
                // AM", and "12:15" stays "12:15 PM".
                val ampm = if (hour >= 12) "PM" else "AM"
                if (hour > 12) hour -= 12
                if (hour == 0) hour = 12
                return "$hour:$minutes $ampm"
            }
            return time
        }

        /**
         * Looks up the child views once for each inflated row, so binding does not search the
         * layout again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvBatch: TextView = view.findViewById(R.id.tvBatch)
            val tvTime: TextView = view.findViewById(R.id.tvTime)
            val tvTopic: TextView = view.findViewById(R.id.tvTopic)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val tvStudents: TextView = view.findViewById(R.id.tvStudents)
            val btnJoin: Button = view.findViewById(R.id.btnJoin)
        }
    }
}
