/*
 * Converts Candidate objects to and from JSON with Moshi, handling only the "content" key. Reading
 * passes the content value to Moshi's Content adapter and skips every other key along with its
 * value. Writing emits a content field on each call.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CandidateJsonAdapter(moshi: Moshi) : JsonAdapter<Candidate>() {
    /**
     * selectName returns 0 for "content" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content")

    private val nullableContentAdapter: JsonAdapter<Content?> = moshi.adapter(Content::class.java,
            emptySet(), "content")

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("Candidate").append(')') }

    override fun fromJson(reader: JsonReader): Candidate {
        var content: Content? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null and a missing key both leave content null. A repeated key keeps its
                // last value.
                0 -> content = nullableContentAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Candidate(
            content = content
        )
    }

    override fun toJson(writer: JsonWriter, value: Candidate?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        nullableContentAdapter.toJson(writer, value.content)
        writer.endObject()
    }
}
