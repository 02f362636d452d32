package com.cs.repository.session

import com.cs.api.AccountService
import com.cs.data.SessionStore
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
}
