// A stand-in for Firebase Authentication (com.google.firebase.auth): no user is ever signed in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /** Always null: nobody signs in here. */
    val currentUser: FirebaseUser?
        get() = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** A signed-in user. Nothing creates one here, as nobody signs in. */
abstract class FirebaseUser {
    abstract val uid: String
}
