// Stand-in for Play services' App Set ID, not the real library: the id is made once (a random
// UUID) and kept in the app's SharedPreferences, so the same id comes back each time.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object AppSet {
    @JvmStatic
    fun getClient(context: Context) = AppSetIdClient(context)
}

class AppSetIdClient(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("id", it).apply()
            }
            // Done at once, unlike Play services, which answer later.
            return Tasks.forResult(AppSetIdInfo(id))
        }
}

class AppSetIdInfo(val id: String)
