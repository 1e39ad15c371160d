@file:JvmName("DeepAiApiServiceKt")

package com.example.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Wraps the string as a request body with the multipart form media type. */
fun String.toPlainRequestBody(): RequestBody =
    toRequestBody(MultipartBody.FORM)
