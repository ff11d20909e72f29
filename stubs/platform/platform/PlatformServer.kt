// Stand-in for the teaching platform's API server, which can't be had here. Tests start it
// in-process on 127.0.0.1 and point ApiClient.baseUrl at it.
package platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlatformServer(private val teachers: List<Teacher>) {
    class Teacher(val email: String, val password: String, val name: String, val sessions: List<Session> = emptyList())

    class Session(
        val id: String, val batchName: String, val topic: String?, val startTime: String, val endTime: String,
        val status: String, val sessionDate: String, val studentCount: Int
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = mutableMapOf<String, Teacher>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api"
    val livekitHost get() = "ws://127.0.0.1:${server.address.port}/rtc"

    /** The screen-share tokens issued, each with its room's name. */
    val screenShareTokens = mutableMapOf<String, String>()

    init {
        server.createContext("/api/login") { ex -> handle(ex) { login(JSONObject(it)) } }
        server.createContext("/api/sessions/today") { ex -> handle(ex) { sessions(teacher(ex)) } }
        server.createContext("/api/screen-share-token") { ex ->
            handle(ex) { screenShareToken(teacher(ex), JSONObject(it).optString("session_id")) }
        }
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, answer: (String) -> JSONObject) {
        val (status, body) = try {
            200 to answer(ex.requestBody.bufferedReader().readText())
        } catch (e: Exception) {
            (if (e is Refused) e.status else 400) to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun login(body: JSONObject): JSONObject {
        val teacher = teachers.firstOrNull { it.email == body.optString("email") }
        if (teacher == null || teacher.password != body.optString("password")) throw Refused(401, "Invalid email or password")
        val token = UUID.randomUUID().toString()
        synchronized(tokens) { tokens[token] = teacher }
        return JSONObject().put("token", token).put("name", teacher.name)
    }

    private fun teacher(ex: HttpExchange): Teacher {
        val header = ex.requestHeaders.getFirst("Authorization") ?: ""
        return synchronized(tokens) { tokens[header.removePrefix("Bearer ")] }
            ?.takeIf { header.startsWith("Bearer ") } ?: throw Refused(401, "Invalid token")
    }

    private fun sessions(teacher: Teacher): JSONObject {
        val list = JSONArray()
        for (s in teacher.sessions) {
            list.put(
                JSONObject().put("id", s.id).put("batch_name", s.batchName).put("topic", s.topic ?: JSONObject.NULL)
                    .put("start_time", s.startTime).put("end_time", s.endTime).put("status", s.status)
                    .put("session_date", s.sessionDate).put("student_count", s.studentCount)
            )
        }
        return JSONObject().put("sessions", list)
    }

    private fun screenShareToken(teacher: Teacher, sessionId: String): JSONObject {
        if (teacher.sessions.none { it.id == sessionId }) throw Refused(403, "Not your session")
        val token = UUID.randomUUID().toString()
        val room = "session-$sessionId"
        synchronized(screenShareTokens) { screenShareTokens[token] = room }
        return JSONObject().put("token", token).put("livekit_host", livekitHost).put("room_name", room)
    }
}
