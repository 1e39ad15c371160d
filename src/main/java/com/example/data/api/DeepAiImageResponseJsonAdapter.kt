/*
 * Reads and writes DeepAiImageResponse JSON with Moshi for the keys id, output_url and err, which
 * are all nullable strings. fromJson clears one mask bit for each known key it meets and skips
 * unknown keys. Only when all three keys appear does it call the primary constructor. Otherwise it
 * passes the mask to the reflective defaults constructor, so absent fields take their declared
 * defaults. toJson writes all three keys on each call, nulls included.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class DeepAiImageResponseJsonAdapter(moshi: Moshi) : JsonAdapter<DeepAiImageResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "output_url", "err")

    /**
     * One adapter serves all three fields because they share the type String?.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<DeepAiImageResponse>? = null

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("DeepAiImageResponse").append(')') }

    override fun fromJson(reader: JsonReader): DeepAiImageResponse {
        var id: String? = null
        var output_url: String? = null
        var err: String? = null
        // Bits 0, 1 and 2 track id, output_url and err. A bit still set means that key was absent,
        // even if another key was present with a null value.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x1 shl 0).inv()
                }
                1 -> {
                    output_url = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x1 shl 1).inv()
                }
                2 -> {
                    err = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x1 shl 2).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: a body with all three keys gives mask0 = -8 (~7) and the direct call. A body
        // with only output_url leaves bits 0 and 2 set, so mask0 = -3 and the reflective path
        // runs.
        if (mask0 == (0x1 shl 0).inv() and (0x1 shl 1).inv() and (0x1 shl 2).inv()) {
            return DeepAiImageResponse(
                id = id,
                output_url = output_url,
                err = err
                )
        } else {
            // The constructor is looked up once and cached in constructorRef, so later partial
            // bodies skip the reflection lookup.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DeepAiImageResponse> = this.constructorRef ?:
                DeepAiImageResponse::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the marker parameter that sets the defaults constructor
            // apart from the primary one.
            return localConstructor.newInstance(
                id,
                output_url,
                err,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: DeepAiImageResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("output_url")
        nullableStringAdapter.toJson(writer, value.output_url)
        writer.name("err")
        nullableStringAdapter.toJson(writer, value.err)
        writer.endObject()
    }
}
