// A stand-in for the older Kotlin accessor of Cloud Storage for Firebase
// (com.google.firebase.storage.ktx): Firebase.storage(url) on the com.google.firebase.ktx.Firebase
// object of firebase-common, giving the same local storage as com.google.firebase.storage.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

/** The storage of one bucket, from a "gs://<bucket>" URL. */
fun Firebase.storage(url: String): FirebaseStorage = FirebaseStorage.forUrl(url)
