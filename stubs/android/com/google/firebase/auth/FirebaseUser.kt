// Stand-in for Firebase Auth's FirebaseUser (no sign-in service here): the signed-in account.
package com.google.firebase.auth

class FirebaseUser(
    val uid: String,
    val email: String?,
    val displayName: String?
)
