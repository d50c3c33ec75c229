package com.solrivia.app.data.accounts

import android.content.Context
import com.solrivia.app.core.AppJson

/**
 * One [AccountsStore] per process for code that holds only a Context. The store reads the shared
 * accounts DataStore, so it sees the same accounts as every other store over that file.
 */
object AccountRepository {
    @Volatile
    private var store: AccountsStore? = null

    fun get(context: Context): AccountsStore = store ?: synchronized(this) {
        store ?: AccountsStore(context.applicationContext, AppJson.json).also { store = it }
    }
}
