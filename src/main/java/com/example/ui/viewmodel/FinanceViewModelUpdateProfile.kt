/*
 * Hands the user's name, email and phone unchanged to MongoDBManager.syncProfile.
 */
package com.example.ui.viewmodel

import com.example.data.remote.MongoDBManager

suspend fun updateProfile(activeUserId: String, name: String, email: String, phone: String) {
    MongoDBManager.syncProfile(activeUserId, name, email, phone)
}
