// Stand-in for the project's tracing server (Webservice.baseUrlWebservice), which can't be had here:
// a small HTTP server on 127.0.0.1 doing the work of the endpoints EncounterWebservice calls.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Started with the TANs it accepts; each TAN gives one fresh random nonce (`GET nonce?tan=`).
 * `POST upload` stores each token hash with its key encryption and its state-and-nonce encryption,
 * `GET download?lastRequestedTime=<seconds>` streams one GetEncounter JSON line per record uploaded
 * at or after that time.
 */
class WebserviceStub(vararg tans: String) {

    private class Upload(
        val tokenHashes: List<String>?,
        val keyEncryptions: List<String>?,
        val stateAndNonceEncryption: List<String>?
    )

    /** Serialised in the shape of GetEncounter: one token hash, its key encryption, its state and nonce. */
    private class Record(
        @Transient val uploaded: Long,
        val tokenHashes: List<String>,
        val keyEncryptions: List<String>,
        val stateAndNonceEncryption: String
    )

    private val unusedTans = ConcurrentHashMap.newKeySet<String>().apply { addAll(tans) }
    private val records = CopyOnWriteArrayList<Record>()
    private val random = SecureRandom()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to give the app's `webservice_url` setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/nonce") { exchange ->
            if (unusedTans.remove(query(exchange)["tan"])) {
                val nonce = ByteArray(16).also { random.nextBytes(it) }
                send(exchange, 200, Base64.getUrlEncoder().withoutPadding().encodeToString(nonce))
            } else {
                send(exchange, 403, "unknown or used TAN")
            }
        }
        server.createContext("/upload") { exchange ->
            val upload = try {
                gson.fromJson(exchange.requestBody.reader().readText(), Upload::class.java)
            } catch (exception: JsonSyntaxException) {
                null
            }
            val hashes = upload?.tokenHashes.orEmpty()
            val keys = upload?.keyEncryptions.orEmpty()
            val states = upload?.stateAndNonceEncryption.orEmpty()
            if (exchange.requestMethod != "POST" || hashes.isEmpty() || keys.size != hashes.size || states.size != hashes.size) {
                send(exchange, 400, "{}")
            } else {
                val now = System.currentTimeMillis() / 1000
                for (i in hashes.indices) {
                    records.add(Record(now, listOf(hashes[i]), listOf(keys[i]), states[i]))
                }
                send(exchange, 200, gson.toJson(upload))
            }
        }
        server.createContext("/download") { exchange ->
            val from = query(exchange)["lastRequestedTime"]?.toLongOrNull()
            if (from == null) {
                send(exchange, 400, "")
            } else {
                send(exchange, 200, records.filter { it.uploaded >= from }.joinToString("") { gson.toJson(it) + "\n" })
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun send(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Standalone: args are the accepted TANs; prints the URL for `webservice_url`. */
        @JvmStatic
        fun main(args: Array<String>) {
            println(WebserviceStub(*args).url)
        }
    }
}
