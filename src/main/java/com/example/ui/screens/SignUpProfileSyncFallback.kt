package com.example.ui.screens

import com.example.data.remote.MongoDBManager

/**
 * Same call as the sign-up sync, but keyed by fallbackUid instead of uid.
 */
private suspend fun syncSignUpFallbackProfile(fallbackUid: String, nameStr: String, emailStr: String) {
    MongoDBManager.syncProfile(fallbackUid, nameStr, emailStr, "")
}
