/*
 * Converts one choice object between JSON and GroqChoice, with index, message and finish_reason
 * all optional. fromJson walks the object key by key and routes each known key to a delegate by
 * its position in options. It skips any other key and builds the result once the object closes. A
 * repeated key keeps its last value. toJson writes the three keys in a fixed order and rejects a
 * null value itself.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GroqChoiceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GroqChoice>() {
    private val options: JsonReader.Options = JsonReader.Options.of("index", "message", "finish_reason")

    /**
     * The boxed Integer class is used so a JSON null can become a Kotlin null rather than failing
     * as a primitive int.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "index")

    private val nullableGroqMessageAdapter: JsonAdapter<GroqMessage?> =
        moshi.adapter(GroqMessage::class.java, emptySet(), "message")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "finish_reason")

    /**
     * Capacity 32 covers the 21-character prefix, 10 for the name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("GroqChoice").append(')')
    }

    override fun fromJson(reader: JsonReader): GroqChoice {
        var index: Int? = null
        var message: GroqMessage? = null
        var finish_reason: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> index = nullableIntAdapter.fromJson(reader)
                1 -> message = nullableGroqMessageAdapter.fromJson(reader)
                2 -> finish_reason = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GroqChoice(
            index = index,
            message = message,
            finish_reason = finish_reason,
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroqChoice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("index")
        nullableIntAdapter.toJson(writer, value_.index)
        writer.name("message")
        nullableGroqMessageAdapter.toJson(writer, value_.message)
        writer.name("finish_reason")
        nullableStringAdapter.toJson(writer, value_.finish_reason)
        writer.endObject()
    }
}
