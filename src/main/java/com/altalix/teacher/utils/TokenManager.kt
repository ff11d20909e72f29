package com.altalix.teacher.utils

import android.content.Context

/** Keeps the teacher's API token and name in the app's SharedPreferences. */
object TokenManager {
    private fun prefs(context: Context) = context.getSharedPreferences("dojo_teacher", Context.MODE_PRIVATE)

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString("token", token).apply()
    }

    fun getToken(context: Context): String? = prefs(context).getString("token", null)

    fun saveUserName(context: Context, name: String) {
        prefs(context).edit().putString("user_name", name).apply()
    }

    fun getUserName(context: Context): String = prefs(context).getString("user_name", null) ?: ""

    fun logout(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
