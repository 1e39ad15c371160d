/*
 * Holds one parsed receipt's fields, each filled by ReceiptParser.parse either from the receipt
 * text or with a default.
 */
package com.example.util

data class ParsedReceipt(
    val merchant: String,
    val totalAmount: Double,
    val date: String,
    val time: String,
    val taxAmount: Double,
    val currency: String,
    val receiptNumber: String,
    val suggestedCategory: String
)
