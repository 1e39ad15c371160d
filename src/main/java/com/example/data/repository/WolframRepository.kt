/*
 * Runs WolframAlpha short-answer queries over OkHttp and wraps the calculation DAO for history
 * storage. Network work runs on the IO dispatcher, and every error becomes a failed Result rather
 * than a throw. History calls pass through to the DAO, apart from merging, which rewrites each
 * row's owner first.
 */
package com.example.data.repository

import com.example.data.local.CalculationDao
import com.example.data.model.Calculation
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends queries to the WolframAlpha short answers API and keeps the calculation history.
 */
class WolframRepository(private val calculationDao: CalculationDao) {
    /**
     * The override is joined directly to "v1/result", so it must end with a slash.
     */
    private val baseUrl = System.getProperty("wolfram.base.url", "https://api.wolframalpha.com/")
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    suspend fun calculate(appId: String, query: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The builder URL-encodes the query. For example, "2+2" is sent with its plus sign
            // encoded, not as a space. A malformed base URL throws here and becomes a failure.
            val url = "${baseUrl}v1/result".toHttpUrl().newBuilder()
                .addQueryParameter("appid", appId)
                .addQueryParameter("i", query)
                .build()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // A non-2xx response fails with the body text, or with the HTTP code when the body
                // is blank.
                if (!response.isSuccessful) {
                    throw IOException(body.ifBlank { "WolframAlpha request failed with HTTP ${response.code}." })
                }
                body
            }
        }
    }

    fun getCalculations(userId: String): Flow<List<Calculation>> = calculationDao.getCalculations(userId)

    suspend fun insertCalculation(calculation: Calculation): Long = calculationDao.insertCalculation(calculation)

    suspend fun claimLegacyCalculations(userId: String) { calculationDao.claimLegacyCalculations(userId) }

    /**
     * Rows keep their ids, so a remote row sharing a local id replaces that local row.
     */
    suspend fun mergeRemoteCalculations(userId: String, calculations: List<Calculation>) {
        calculationDao.insertAllCalculations(calculations.map { it.copy(userId = userId) })
    }

    suspend fun clearHistory(userId: String) { calculationDao.deleteAllCalculations(userId) }
}
