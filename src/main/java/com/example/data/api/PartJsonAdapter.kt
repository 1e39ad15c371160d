/*
 * Moshi adapter that maps Part to and from a JSON object with a single optional "text" key. It
 * skips unknown keys when reading and throws on a null Part when writing.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PartJsonAdapter(moshi: Moshi) : JsonAdapter<Part>() {
    private val options: JsonReader.Options = JsonReader.Options.of("text")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "text")

    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Part").append(')') }

    override fun fromJson(reader: JsonReader): Part {
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Both a JSON null and an absent key give a Part with null text.
                0 -> text = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Part(text = text)
    }

    override fun toJson(writer: JsonWriter, value: Part?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // A null text drops the key unless the writer serializes nulls.
        writer.name("text")
        nullableStringAdapter.toJson(writer, value.text)
        writer.endObject()
    }
}
