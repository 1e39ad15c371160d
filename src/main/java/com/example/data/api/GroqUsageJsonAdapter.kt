/*
 * Converts the usage object of token counts between JSON and GroqUsage. One nullable Int adapter
 * serves all three keys. fromJson fills a local for each key as the options table matches it, so
 * absent keys stay null and unrecognised keys are skipped. toJson writes prompt_tokens,
 * completion_tokens and total_tokens in that order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GroqUsageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GroqUsage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("prompt_tokens", "completion_tokens", "total_tokens")

    /**
     * Int::class.javaObjectType asks for the boxed Integer adapter, so a JSON null reads as null.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "prompt_tokens")

    /**
     * Capacity 31 matches the output: 21 prefix characters, 9 for the name and 1 parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("GroqUsage").append(')')
    }

    override fun fromJson(reader: JsonReader): GroqUsage {
        var prompt_tokens: Int? = null
        var completion_tokens: Int? = null
        var total_tokens: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> prompt_tokens = nullableIntAdapter.fromJson(reader)
                1 -> completion_tokens = nullableIntAdapter.fromJson(reader)
                2 -> total_tokens = nullableIntAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GroqUsage(
            prompt_tokens = prompt_tokens,
            completion_tokens = completion_tokens,
            total_tokens = total_tokens,
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroqUsage?) {
        // A null value is rejected here, so callers writing a nullable GroqUsage must wrap this
        // adapter with nullSafe, as the message says.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("prompt_tokens")
        nullableIntAdapter.toJson(writer, value_.prompt_tokens)
        writer.name("completion_tokens")
        nullableIntAdapter.toJson(writer, value_.completion_tokens)
        writer.name("total_tokens")
        nullableIntAdapter.toJson(writer, value_.total_tokens)
        writer.endObject()
    }
}
