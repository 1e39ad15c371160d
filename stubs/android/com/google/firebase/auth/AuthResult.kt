// Stand-in for Firebase Auth's AuthResult (no sign-in service here): the user a sign-up or sign-in gave.
package com.google.firebase.auth

class AuthResult(val user: FirebaseUser?)
