/*
 * Reads and writes the chat response JSON object with four optional keys: id, model, choices and
 * usage. The constructor gets one delegate adapter per value type from the given Moshi instance.
 * fromJson matches each key against the options table and passes its value to the matching
 * delegate. No key is required, so a missing key or a JSON null leaves that property null. toJson
 * writes the same four names in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GroqChatResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GroqChatResponse>() {
    /**
     * Option indexes 0 to 3 follow this key order and must stay aligned with the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "model", "choices", "usage")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * The list type is built with Types because a class literal alone would lose the GroqChoice
     * element type.
     */
    private val nullableListOfGroqChoiceAdapter: JsonAdapter<List<GroqChoice>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, GroqChoice::class.java), emptySet(), "choices")

    private val nullableGroqUsageAdapter: JsonAdapter<GroqUsage?> = moshi.adapter(GroqUsage::class.java, emptySet(), "usage")

    /**
     * Capacity 38 is the exact output length: 21 for the prefix, 16 for the type name and 1 for
     * the parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("GroqChatResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): GroqChatResponse {
        var id: String? = null
        var model: String? = null
        var choices: List<GroqChoice>? = null
        var usage: GroqUsage? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> model = nullableStringAdapter.fromJson(reader)
                2 -> choices = nullableListOfGroqChoiceAdapter.fromJson(reader)
                3 -> usage = nullableGroqUsageAdapter.fromJson(reader)
                -1 -> {
                    // A key not in options gives -1, and both its name and its value are skipped
                    // so the reader lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GroqChatResponse(
            id = id,
            model = model,
            choices = choices,
            usage = usage,
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroqChatResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.id)
        writer.name("model")
        nullableStringAdapter.toJson(writer, value_.model)
        writer.name("choices")
        nullableListOfGroqChoiceAdapter.toJson(writer, value_.choices)
        writer.name("usage")
        nullableGroqUsageAdapter.toJson(writer, value_.usage)
        writer.endObject()
    }
}
