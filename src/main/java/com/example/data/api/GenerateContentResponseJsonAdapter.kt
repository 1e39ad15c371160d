/*
 * Converts GenerateContentResponse to and from JSON and hands the candidate list to a list adapter
 * taken from Moshi. Reading keeps only the "candidates" key and skips any other. Candidates stay
 * null when the key is absent or null, so no mask or reflective constructor is needed. Writing
 * emits that single key.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GenerateContentResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GenerateContentResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("candidates")

  /**
   * Building the type with Types.newParameterizedType lets Moshi resolve List<Candidate> and its
   * element adapter rather than a raw List.
   */
  private val nullableListOfCandidateAdapter: JsonAdapter<List<Candidate>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Candidate::class.java), emptySet(), "candidates")

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("GenerateContentResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): GenerateContentResponse {
    var candidates: List<Candidate>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> candidates = nullableListOfCandidateAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The skip keeps the reader positioned on the next name, so new fields in a reply do not
          // break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GenerateContentResponse(
      candidates = candidates
    )
  }

  override fun toJson(writer: JsonWriter, value_: GenerateContentResponse?) {
    // A null value throws here, so callers that may write null need the nullSafe wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("candidates")
    nullableListOfCandidateAdapter.toJson(writer, value_.candidates)
    writer.endObject()
  }
}
