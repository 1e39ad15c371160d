/*
 * Converts a message object whose role and content strings are both required. One String adapter
 * serves both keys, unknown keys are skipped, and the object is built only after endObject. Unlike
 * the other adapters here, a missing or null value stops parsing with an exception.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GroqMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GroqMessage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("role", "content")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "role")

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GroqMessage").append(')')
    }

    override fun fromJson(reader: JsonReader): GroqMessage {
        var role: String? = null
        var content: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key present with a JSON null throws unexpectedNull at once, before the rest of
                // the object is read.
                0 -> role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
                1 -> content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content", "content", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are caught only here, after the whole object is consumed, and throw
        // missingProperty; for example, an object with only role fails on content.
        return GroqMessage(
            role = role ?: throw Util.missingProperty("role", "role", reader),
            content = content ?: throw Util.missingProperty("content", "content", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroqMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)
        writer.endObject()
    }
}
