/*
 * Moshi adapter that reads and writes GenerateContentRequest as a JSON object. It uses the
 * "contents" and "systemInstruction" keys and delegates each value to adapters taken from the
 * given Moshi. When reading, contents is required and must not be null. Both missing and null
 * contents fail, with different errors. Unknown keys are skipped.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GenerateContentRequestJsonAdapter(moshi: Moshi) : JsonAdapter<GenerateContentRequest>() {
    /**
     * Index order matters: selectName returns 0 for "contents" and 1 for "systemInstruction",
     * matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contents", "systemInstruction")

    private val listOfContentAdapter: JsonAdapter<List<Content>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Content::class.java),
            emptySet(), "contents")

    private val nullableContentAdapter: JsonAdapter<Content?> = moshi.adapter(Content::class.java,
            emptySet(), "systemInstruction")

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("GenerateContentRequest").append(')') }

    override fun fromJson(reader: JsonReader): GenerateContentRequest {
        var contents: List<Content>? = null
        var systemInstruction: Content? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for contents throws here, before the loop ends.
                0 -> contents = listOfContentAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("contents", "contents", reader)
                // Either null or an absent key leaves systemInstruction null.
                1 -> systemInstruction = nullableContentAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reached only when the key never appeared, so a missing contents key throws
        // missingProperty.
        return GenerateContentRequest(
            contents = contents ?: throw Util.missingProperty("contents", "contents", reader),
            systemInstruction = systemInstruction
        )
    }

    override fun toJson(writer: JsonWriter, value: GenerateContentRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contents")
        listOfContentAdapter.toJson(writer, value.contents)
        // The key is written even when the value is null. With the writer's default serializeNulls
        // off, Moshi then drops the key from the output.
        writer.name("systemInstruction")
        nullableContentAdapter.toJson(writer, value.systemInstruction)
        writer.endObject()
    }
}
