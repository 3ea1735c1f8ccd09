// A stand-in for Firebase App Check (com.google.firebase.appcheck): every token request succeeds
// at once with the same dummy token, since no App Check service is contacted.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAppCheck private constructor() {
    /** A completed task holding the dummy token, whatever forceRefresh says. */
    fun getToken(forceRefresh: Boolean): Task<AppCheckTokenResult> =
        Tasks.forResult(AppCheckTokenResult(DUMMY_TOKEN))

    companion object {
        private const val DUMMY_TOKEN = "stub-app-check-token"
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}

class AppCheckTokenResult internal constructor(val token: String)
