// A plain stand-in for the AI server that AiTestCreator posts to: an HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver) answering POST /generateTest. It writes no real content: it builds
// questions_count numbered questions about the requested topic. Start it from code with
// AiServerStub(port).start() (port 0 = a free port) and read url, or run main [port], which prints
// the URL.
package aiserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class AiServerStub @JvmOverloads constructor(private val requestedPort: Int = 0) : AutoCloseable {

    private var server: HttpServer? = null

    /** The port listened on; only while started. */
    val port: Int
        get() = checkNotNull(server) { "AiServerStub is not started" }.address.port

    /** "http://127.0.0.1:<port>", the base URL that AiTestCreator appends /generateTest to. */
    val url: String
        get() = "http://127.0.0.1:$port"

    @Synchronized
    fun start(): AiServerStub {
        check(server == null) { "AiServerStub is already started" }
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        server = HttpServer.create(InetSocketAddress(loopback, requestedPort), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    override fun close() = stop()

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/generateTest") {
            reply(exchange, 404, error("not_found"))
            return
        }
        val request = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            null
        }
        val topic = request?.get("topic")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString?.trim().orEmpty()
        val count = request?.get("questions_count")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asDouble ?: 0.0
        if (request == null || topic.isEmpty() || count < 1 || count % 1 != 0.0) {
            reply(exchange, 400, error("invalid_topic"))
            return
        }
        val difficulty = request.get("difficulty_level")?.takeIf { it.isJsonPrimitive }?.asString ?: "2"
        val language = request.get("language_label")?.takeIf { it.isJsonPrimitive }?.asString ?: "English"
        reply(exchange, 200, generate(topic, count.toInt(), difficulty, language))
    }

    /** ok, title and settings as the app reads them, and count questions about topic. */
    private fun generate(topic: String, count: Int, difficulty: String, language: String): JsonObject {
        val questions = JsonArray()
        for (i in 1..count) {
            val right = (i + topic.length) % 4 + 1
            questions.add(JsonObject().apply {
                addProperty("question", "Question $i about $topic?")
                for (a in 1..4) {
                    addProperty("answer$a", if (a == right) "Right answer $a to question $i about $topic"
                                            else "Wrong answer $a to question $i about $topic")
                }
                addProperty("rightanswer", right)
                addProperty("explanation",
                    "Answer $right is the right one to question $i about $topic (difficulty $difficulty, $language).")
            })
        }
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("title", topic)
            addProperty("timer", "no")
            addProperty("mixed_questions", "yes")
            addProperty("mixed_answers", "yes")
            addProperty("attempts", "no")
            add("questions", questions)
        }
    }

    private fun error(code: String) = JsonObject().apply {
        addProperty("ok", false)
        addProperty("error", code)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server on the port given as the first argument (default 0: a free port) and prints its URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = AiServerStub(args.firstOrNull()?.toInt() ?: 0).start()
            println(stub.url)
        }
    }
}
