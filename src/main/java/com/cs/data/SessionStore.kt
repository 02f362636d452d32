/*
 * Keeps the token and account id in private SharedPreferences and mirrors the id in a StateFlow,
 * so observers see sign-in and sign-out. save and clear change both stores together.
 */
package com.cs.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in account and its token, kept on the device. */
@Singleton
class SessionStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val mutableAccountId = MutableStateFlow(prefs.getInt(KEY_ACCOUNT, -1).takeIf { it >= 0 })

    /** The signed-in account's id, null when signed out. */
    val accountId: StateFlow<Int?> = mutableAccountId.asStateFlow()

    /**
     * This is read from the preferences on each access, which ApiModule's interceptor does once
     * per request.
     */
    val token: String? get() = prefs.getString(KEY_TOKEN, null)

    fun save(token: String, accountId: Int) {
        // apply writes to disk in the background, and the flow is updated right after without
        // waiting for it.
        prefs.edit().putString(KEY_TOKEN, token).putInt(KEY_ACCOUNT, accountId).apply()
        mutableAccountId.value = accountId
    }

    fun clear() {
        prefs.edit().clear().apply()
        mutableAccountId.value = null
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_ACCOUNT = "accountId"
    }
}
