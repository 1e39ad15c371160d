package com.example.ui.screens

import com.example.data.remote.MongoDBManager

/**
 * No catch here, so any exception from syncProfile propagates to the caller.
 */
private suspend fun syncSignUpProfile(uid: String, nameStr: String, emailStr: String) {
    MongoDBManager.syncProfile(uid, nameStr, emailStr, "")
}
