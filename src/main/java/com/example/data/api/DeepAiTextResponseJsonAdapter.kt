/*
 * Converts DeepAiTextResponse to and from JSON. Reading walks the object's keys, stores each known
 * string and clears that field's bit in a mask; unknown keys are skipped. If all three fields were
 * seen, it calls the plain constructor. Otherwise it calls a reflective constructor that takes the
 * mask, so unseen fields keep their defaults. Writing always emits the three names in a fixed
 * order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeepAiTextResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeepAiTextResponse>() {
  /**
   * Index order here must match the when branches in fromJson: "id" is 0, "output" is 1 and "err"
   * is 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "output", "err")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<DeepAiTextResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DeepAiTextResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): DeepAiTextResponse {
    var id: String? = null
    var output: String? = null
    var err: String? = null
    // Starts with every bit set; a bit still set after the loop marks a parameter that takes its
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          output = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          err = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The value 0xfffffff8 has bits 0 to 2 cleared, so all three keys were present, for example
    // {"id":"a","output":"b","err":null}. If "err" were absent the mask would be 0xfffffffc, and
    // the reflective path below is taken.
    if (mask0 == 0xfffffff8.toInt()) {
      return DeepAiTextResponse(
        id = id,
        output = output,
        err = err
      )
    }
    // The parameters are the three strings, the int mask and the marker type, and their order must
    // match the arguments passed below.
    val localConstructor: Constructor<DeepAiTextResponse> = this.constructorRef ?:
        DeepAiTextResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
      id,
      output,
      err,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: DeepAiTextResponse?) {
    // A null value throws here, so callers that may write null need the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("output")
    nullableStringAdapter.toJson(writer, value_.output)
    writer.name("err")
    nullableStringAdapter.toJson(writer, value_.err)
    writer.endObject()
  }
}
