/*
 * Converts GroqChatRequest to and from JSON. Reading matches keys against options and rejects
 * explicit nulls for model and messages. It also tracks in a bit mask which defaulted parameters
 * (model, temperature, max_tokens) were present. Messages has no default and must appear. If every
 * defaulted field was seen, the constructor is called directly; otherwise a cached reflective
 * constructor applies defaults for the bits left set. Writing emits all four keys in order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GroqChatRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GroqChatRequest>() {
  /**
   * Index order here must match the when branches: model 0, messages 1, temperature 2, max_tokens
   * 3.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("model", "messages",
      "temperature", "max_tokens")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "model")

  private val listOfGroqMessageAdapter: JsonAdapter<List<GroqMessage>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GroqMessage::class.java),
      emptySet(), "messages")

  /**
   * The object type gives a boxed Double, so a JSON null reads as null instead of failing.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "temperature")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "max_tokens")

  @Volatile
  private var constructorRef: Constructor<GroqChatRequest>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("GroqChatRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): GroqChatRequest {
    var model: String? = null
    var messages: List<GroqMessage>? = null
    var temperature: Double? = null
    var max_tokens: Int? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null model throws rather than using the default; only a missing key falls
          // back to it.
          model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // Messages clears no bit because it has no default; a missing key is caught after the
        // loop.
        1 -> messages = listOfGroqMessageAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("messages", "messages", reader)
        2 -> {
          temperature = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          max_tokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The value 0xfffffff2 has bits 0, 2 and 3 cleared, while bit 1 stays set because messages
    // never touches it. A body without "temperature" leaves bit 2 set, giving 0xfffffff6, so the
    // reflective path defaults temperature to null.
    if (mask0 == 0xfffffff2.toInt()) {
      // The cast holds because bit 0 is cleared only after a non-null model was read.
      return GroqChatRequest(
        model = model as String,
        messages = messages ?: throw Util.missingProperty("messages", "messages", reader),
        temperature = temperature,
        max_tokens = max_tokens
      )
    }
    // The parameter list is the four properties, then the int mask and the marker type, in the
    // order of the arguments below.
    val localConstructor: Constructor<GroqChatRequest> = this.constructorRef ?:
        GroqChatRequest::class.java.getDeclaredConstructor(String::class.java, List::class.java,
        Double::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // Messages is checked again here because a body missing it can also reach this path.
    return localConstructor.newInstance(
      model,
      messages ?: throw Util.missingProperty("messages", "messages", reader),
      temperature,
      max_tokens,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: GroqChatRequest?) {
    // A null value throws here, so callers that may write null need the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("model")
    stringAdapter.toJson(writer, value_.model)
    writer.name("messages")
    listOfGroqMessageAdapter.toJson(writer, value_.messages)
    writer.name("temperature")
    nullableDoubleAdapter.toJson(writer, value_.temperature)
    writer.name("max_tokens")
    nullableIntAdapter.toJson(writer, value_.max_tokens)
    writer.endObject()
  }
}
