// Stand-in for the MongoDB server the app syncs with: an in-memory wire-protocol server (de.bwaldvogel mongo-java-server) on 127.0.0.1.
package com.example.standins

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

class MongoStandIn {
    val server = MongoServer(MemoryBackend())

    val port: Int
        get() = server.localAddress.port

    /** The connection string the real driver is given, e.g. mongodb://127.0.0.1:40123/. */
    val connectionString: String
        get() = "mongodb://127.0.0.1:$port/"

    /** Binds to a free port on 127.0.0.1. */
    fun start() {
        server.bind("127.0.0.1", 0)
    }

    fun stop() {
        server.shutdownNow()
    }
}
