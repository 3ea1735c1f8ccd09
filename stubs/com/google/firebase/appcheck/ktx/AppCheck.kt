// A stand-in for the Kotlin accessor of Firebase App Check (com.google.firebase.appcheck.ktx):
// Firebase.appCheck on the com.google.firebase.ktx.Firebase object of firebase-common.
package com.google.firebase.appcheck.ktx

import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.ktx.Firebase

val Firebase.appCheck: FirebaseAppCheck
    get() = FirebaseAppCheck.getInstance()
