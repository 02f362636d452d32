package com.cs.repository.session

import com.cs.api.AccountService
import com.cs.api.AuthSession
import com.cs.api.SessionService
import com.cs.data.SessionStore
import com.cs.data.ValueRequest
import com.cs.db.account.Account
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import retrofit2.Retrofit

/** The signed-in session: who is signed in, and their account from the backend. */
@Singleton
class SessionRepository @Inject constructor(
    private val store: SessionStore,
    retrofit: Retrofit
) {
    private val accounts = retrofit.create(AccountService::class.java)

    val isSignedIn: Boolean get() = store.accountId.value != null

    /** The signed-in account, loaded again for each collector and after each sign-in. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val account: Flow<Account> = store.accountId.filterNotNull()
        .flatMapLatest { id -> flow { emit(Account(accounts.account(id))) } }

    /** Ends the session on this device. */
    fun signOut() = store.clear()

    // Signing in, registering and the account's own changes (login, landing and sign-up screens).

    private val auth = retrofit.create(SessionService::class.java)

    /** The terms to accept on the landing pages. */
    val terms = ValueRequest { auth.terms().get("text").asString }

    /** Signs in with a password; gives the signed-in account. */
    suspend fun login(email: String, password: String): Result<Account> =
        signIn { auth.login(mapOf("email" to email, "password" to password)) }

    /** Asks the backend to email [email] a one-time sign-in link. */
    suspend fun requestMagicLink(email: String): Result<Unit> = runCatching<Unit> { auth.magicLink(mapOf("email" to email)) }

    /** Signs in with the token of a sign-in link. */
    suspend fun loginWithToken(token: String): Result<Account> = signIn { auth.token(mapOf("token" to token)) }

    /** Makes an account with nothing chosen yet, then signs it in. */
    suspend fun register(firstName: String, lastName: String, email: String, password: String): Result<Account> =
        runCatching {
            accounts.create(
                mapOf(
                    "firstName" to firstName, "lastName" to lastName, "email" to email, "password" to password,
                    "colorId" to 0, "providingTags" to emptyList<Int>(), "seekingTags" to emptyList<Int>(),
                    "termsAccepted" to false, "tagsSubmitted" to false
                )
            )
        }.fold({ login(email, password) }, { Result.failure(it) })

    /** Changes [fields] of the signed-in account; gives the account as stored. */
    suspend fun updateAccount(vararg fields: Pair<String, Any?>): Result<Account> = runCatching {
        Account(accounts.update(checkNotNull(store.accountId.value) { "Not signed in" }, mapOf(*fields)))
    }

    private suspend fun signIn(call: suspend () -> AuthSession): Result<Account> = runCatching {
        val session = call()
        store.save(session.token, session.accountId)
        Account(accounts.account(session.accountId))
    }
}
