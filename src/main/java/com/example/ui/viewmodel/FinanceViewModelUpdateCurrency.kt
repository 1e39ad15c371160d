/*
 * Passes the user's chosen currency straight to MongoDBManager.syncCurrency.
 */
package com.example.ui.viewmodel

import com.example.data.remote.MongoDBManager

suspend fun updateCurrency(activeUserId: String, currency: String) {
    MongoDBManager.syncCurrency(activeUserId, currency)
}
