/*
 * Reads and writes Content JSON with Moshi, keeping the Kotlin default for role and the non-null
 * rule for parts. fromJson records in a bit mask which defaulted fields appeared. When every one
 * appeared, it calls the primary constructor. Otherwise it calls the Kotlin defaults constructor,
 * which it finds by reflection once and caches. toJson writes role, then parts.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class ContentJsonAdapter(moshi: Moshi) : JsonAdapter<Content>() {
    private val options: JsonReader.Options = JsonReader.Options.of("role", "parts")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "role")

    private val listOfPartAdapter: JsonAdapter<List<Part>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Part::class.java),
            emptySet(), "parts")

    @Volatile
    private var constructorRef: Constructor<Content>? = null

    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Content").append(')') }

    override fun fromJson(reader: JsonReader): Content {
        var role: String? = null
        var parts: List<Part>? = null
        // All bits start set, and reading role clears bit 0. A bit still set tells the defaults
        // constructor to use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    role = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (0x1 shl 0).inv()
                }
                1 -> {
                    // An explicit JSON null for parts fails here. An absent parts key fails after
                    // the loop instead.
                    parts = listOfPartAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("parts", "parts", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"role":"user","parts":[]} leaves mask0 at -2 (~1), so the primary constructor
        // runs. Without role, mask0 stays -1 and the reflective path runs.
        if (mask0 == (0x1 shl 0).inv()) {
            return Content(
                role = role,
                parts =
                    parts
                    ?: throw Util.missingProperty("parts", "parts", reader)
                )
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Content> = this.constructorRef ?:
                Content::class.java.getDeclaredConstructor(String::class.java, List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(
                role,
                parts ?: throw Util.missingProperty("parts", "parts", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Content?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("role")
        nullableStringAdapter.toJson(writer, value.role)
        writer.name("parts")
        listOfPartAdapter.toJson(writer, value.parts)
        writer.endObject()
    }
}
