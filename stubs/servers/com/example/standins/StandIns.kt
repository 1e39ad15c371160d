// Starts the stand-ins for the app's outside servers (MongoDB, Groq, DeepAI, WolframAlpha) and points the app at them.
package com.example.standins

object StandIns {
    lateinit var mongo: MongoStandIn
        private set
    lateinit var http: HttpStandIn
        private set

    val mongoConnectionString: String
        get() = mongo.connectionString

    /** Base URL of the HTTP stand-in, with a trailing slash, e.g. http://127.0.0.1:40124/. */
    val httpBaseUrl: String
        get() = http.baseUrl

    val mongoPort: Int
        get() = mongo.port

    val httpPort: Int
        get() = http.port

    /** Starts both servers once per class loader and sets the System properties the app reads. */
    @Synchronized
    fun start() {
        if (::mongo.isInitialized) return
        val startedMongo = MongoStandIn().apply { start() }
        val startedHttp = HttpStandIn().apply { start() }
        mongo = startedMongo
        http = startedHttp
        System.setProperty("mongodb.connection.string", startedMongo.connectionString)
        System.setProperty("groq.base.url", startedHttp.baseUrl)
        System.setProperty("deepai.base.url", startedHttp.baseUrl)
        System.setProperty("wolfram.base.url", startedHttp.baseUrl)
        // Gemini is not served: the app's key check sends every question to its local fallback.
        System.setProperty("gemini.base.url", startedHttp.baseUrl)
    }
}
