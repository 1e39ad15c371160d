@file:JvmName("DeepAiApiServiceKt")

package com.example.data.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Wraps the string as a plain-text request body, for a text field of a multipart form. */
fun String.toPlainRequestBody(): RequestBody =
    toRequestBody("text/plain".toMediaType())
