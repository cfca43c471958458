// A small stand-in for the help-desk HTTP API (config CDN, messaging API and docs API), which
// can't be had here; it is not a defect. State lives in memory; the seed (beacons with their
// config, docs articles, agents, custom fields) comes from one data file, stubs/standin-data.json.
package com.melvinia.standin

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * One server on the loopback address serves every path of the app's base URLs (API, and CDN with
 * the docs) under "/v1/":
 *
 * - CDN: `GET v1/{beaconId}` (config), `GET v1/{beaconId}/agents`, `GET v1/{beaconId}/docs/suggestions`
 * - docs: `GET v1/{beaconId}/docs/articles/{articleId}`, `GET v1/{beaconId}/docs/search?query=&page=`
 * - API: `GET v1/{beaconId}/fields/contact-form`, `POST v1/{beaconId}/attachments` (multipart),
 *   `GET|DELETE v1/{beaconId}/attachments/{id}`, `GET|POST v1/{beaconId}/conversations` (`?page=`),
 *   `GET v1/{beaconId}/conversations/count`, `GET v1/{beaconId}/conversations/{id}`,
 *   `GET v1/{beaconId}/conversations/{id}/threads?page=`, `POST v1/{beaconId}/conversations/{id}/reply`,
 *   `PUT v1/{beaconId}/conversations/{id}/mobile-subscriber`,
 *   `GET v1/{beaconId}/conversations/{id}/attachments/{attachmentId}`, `PUT v1/{beaconId}/customers`,
 *   `PUT v1/{beaconId}/mobile-apps/{appId}/push-tokens/{deviceId}`
 * - images the seed names: `GET images/...png`
 *
 * The customer of a call is the `Email` of its `Authorization: Beacon Email=…,DeviceId=…` (or
 * `…,Signature=…`) header.
 */
class HelpDeskStandIn @JvmOverloads constructor(private val dataFile: String? = null) {

    class Author(val type: String, val name: String, val initials: String, val image: String?)

    class StoredAttachment(
        val id: Long,
        val beaconId: String,
        val customer: String,
        val filename: String,
        val mimeType: String,
        val bytes: ByteArray,
        val createdAt: String
    ) {
        /** The conversation the attachment was sent in; null while it is only uploaded. */
        var conversationId: Long? = null
            internal set
    }

    class ThreadRecord(
        val id: Long,
        val conversationId: Long,
        /** The customer's email for the customer's own threads; null for an agent's. */
        val customer: String?,
        val agent: Author?,
        val body: String,
        val createdAt: String,
        val attachments: List<StoredAttachment>
    )

    class Conversation(
        val id: Long,
        val beaconId: String,
        val customer: String,
        val subject: String,
        val createdAt: String,
        /** The request body as received (email, message, custom fields, attachment ids, events…). */
        val request: Map<String, Any?>
    ) {
        internal val threadList = mutableListOf<ThreadRecord>()
        val threads: List<ThreadRecord> get() = synchronized(threadList) { threadList.toList() }
    }

    class Identification(
        val beaconId: String,
        val customer: String,
        val name: String?,
        val attributes: Map<String, Any?>,
        val status: String
    )

    class PushTokenRecord(
        val beaconId: String,
        val appId: String,
        val deviceId: String,
        val customer: String,
        val token: String
    )

    class Subscription(
        val beaconId: String,
        val conversationId: Long,
        val customer: String,
        val device: Map<String, Any?>
    )

    private class Customer(val email: String) {
        var name: String? = null
        var attributes: Map<String, Any?> = emptyMap()
    }

    private class Request(
        val method: String,
        val path: List<String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray
    ) {
        fun header(name: String): String? = headers[name.lowercase()]
    }

    private class Reply(
        val status: Int,
        val body: ByteArray = ByteArray(0),
        val contentType: String? = null,
        val headers: List<Pair<String, String>> = emptyList()
    )

    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter(Any::class.java)
    private val lock = Any()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The URL this server answers at, ending in "/"; empty until started. */
    var baseUrl: String = ""
        private set

    private lateinit var seed: Map<String, Any?>
    private lateinit var beacons: Map<String, Map<String, Any?>>
    private lateinit var articles: Map<String, Map<String, Any?>>
    private lateinit var agents: Map<String, Map<String, Any?>>
    private lateinit var customFields: Map<Long, Map<String, Any?>>
    private lateinit var images: Set<String>
    private var docsSite = ""

    private val customers = mutableMapOf<String, Customer>()
    private val conversationList = mutableListOf<Conversation>()
    private val attachmentList = mutableListOf<StoredAttachment>()
    private val identifications = mutableListOf<Identification>()
    private val pushTokenList = mutableListOf<PushTokenRecord>()
    private val subscriptionList = mutableListOf<Subscription>()
    private val cookieList = mutableListOf<String>()
    private val requestList = mutableListOf<String>()
    private val docsSessions = mutableMapOf<String, Int>()
    private val viewedThreads = mutableSetOf<Long>()
    private var nextConversationId = 1001L
    private var nextThreadId = 5001L
    private var nextAttachmentId = 9001L
    private var nextSessionId = 1

    /** Starts the server on the loopback address (port 0: any free port) and returns [baseUrl]. */
    @JvmOverloads
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val seedText = openSeed().use { it.readBytes().toString(Charsets.UTF_8) }
        val loopback = InetAddress.getLoopbackAddress()
        val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
        val host = loopback.hostAddress.let { if (it.contains(':')) "[$it]" else it }
        baseUrl = "http://$host:${http.address.port}/"
        try {
            loadSeed(seedText)
        } catch (error: RuntimeException) {
            http.stop(0)
            throw error
        }
        http.createContext("/") { exchange -> handle(exchange) }
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "help-desk-stand-in").apply { isDaemon = true }
        }
        http.executor = pool
        // The dispatcher thread takes the daemon flag of the thread that starts it: started from a
        // daemon thread, a server nobody stops does not keep the JVM alive.
        val starter = Thread { http.start() }.apply { isDaemon = true }
        starter.start()
        starter.join()
        server = http
        executor = pool
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Base URL of the messaging API (Retrofit's base: it ends in "/v1/"). */
    val apiBaseUrl: String get() = baseUrl + "v1/"

    /** Base URL of the config CDN (config, agents and suggestions are under it). */
    val cdnBaseUrl: String get() = baseUrl + "v1/"

    /** Base URL of the docs API (articles and search). */
    val docsBaseUrl: String get() = baseUrl + "v1/"

    /**
     * Points the app at this server: sets the system properties its Retrofit services read for
     * their base URLs ("beacon.api.url" for the API, "beacon.cdn.url" for the CDN and docs). The
     * services read them once, when their classes load, so call this before the app starts.
     */
    fun setAppHostProperties() {
        System.setProperty(API_URL_PROPERTY, apiBaseUrl)
        System.setProperty(CDN_URL_PROPERTY, cdnBaseUrl)
    }

    /** The ids of the seed beacons, in the data file's order. */
    fun beaconIds(): List<String> = synchronized(lock) { beacons.keys.toList() }

    /** Every conversation created so far, oldest first. */
    fun conversations(): List<Conversation> = synchronized(lock) { conversationList.toList() }

    /** The conversations created so far by the customer with this email. */
    fun conversations(customerEmail: String): List<Conversation> =
        synchronized(lock) { conversationList.filter { it.customer == customerEmail.lowercase() } }

    /** The threads added by replies (customer replies and [agentReply]), oldest first. */
    fun replies(): List<ThreadRecord> = synchronized(lock) {
        conversationList.flatMap { it.threads.drop(1) }.sortedBy { it.id }
    }

    /** Every uploaded attachment, sent or not. */
    fun uploads(): List<StoredAttachment> = synchronized(lock) { attachmentList.toList() }

    fun identifications(): List<Identification> = synchronized(lock) { identifications.toList() }

    fun pushTokens(): List<PushTokenRecord> = synchronized(lock) { pushTokenList.toList() }

    fun subscriptions(): List<Subscription> = synchronized(lock) { subscriptionList.toList() }

    /** The Cookie headers received, in order. */
    fun cookiesReceived(): List<String> = synchronized(lock) { cookieList.toList() }

    /** Every request received, as "METHOD /path?query". */
    fun requests(): List<String> = synchronized(lock) { requestList.toList() }

    /**
     * Adds a thread written by the seed agent of that name to a conversation, as an agent answering
     * in the help desk would; returns the thread.
     */
    fun agentReply(conversationId: Long, agentName: String, body: String): ThreadRecord = synchronized(lock) {
        val conversation = conversationList.firstOrNull { it.id == conversationId }
            ?: throw IllegalArgumentException("No conversation $conversationId")
        val agent = agents[agentName] ?: throw IllegalArgumentException("No agent $agentName")
        val thread = ThreadRecord(
            nextThreadId++, conversationId, null,
            Author("user", agent["name"] as String, agent["initials"] as String, agent["image"] as String?),
            body, now(), emptyList()
        )
        synchronized(conversation.threadList) { conversation.threadList.add(thread) }
        thread
    }

    // ---- seed ---------------------------------------------------------------------------------

    @Suppress("UNCHECKED_CAST")
    private fun loadSeed(seedText: String) {
        val text = seedText.replace("{{base}}/", baseUrl)
        seed = normalize(json.fromJson(text)) as Map<String, Any?>
        docsSite = seed["docsSite"] as String
        beacons = (seed["beacons"] as List<Map<String, Any?>>)
            .associateBy { (it["config"] as Map<String, Any?>)["id"] as String }
        articles = (seed["articles"] as List<Map<String, Any?>>).associateBy { it["id"] as String }
        agents = (seed["agents"] as List<Map<String, Any?>>).associateBy { it["name"] as String }
        customFields = (seed["customFields"] as List<Map<String, Any?>>).associateBy { it["id"] as Long }
        images = Regex(Regex.escape(baseUrl) + "(images/[A-Za-z0-9/_.-]+\\.png)")
            .findAll(text).map { it.groupValues[1] }.toSet()
    }

    private fun openSeed(): InputStream {
        val path = dataFile ?: System.getProperty("standin.data")
        if (path != null) return File(path).inputStream()
        HelpDeskStandIn::class.java.getResourceAsStream("/standin-data.json")?.let { return it }
        val file = File("stubs/standin-data.json")
        check(file.isFile) { "Seed data not found: pass its path, set -Dstandin.data, or run from the project root" }
        return file.inputStream()
    }

    /** Moshi reads every JSON number as a Double; whole numbers become Longs so ids stay "2", not "2.0". */
    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k as String to normalize(v) }
        is List<*> -> value.map { normalize(it) }
        is Double -> if (value == Math.floor(value) && !value.isInfinite()) value.toLong() else value
        else -> value
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val request = readRequest(exchange)
            synchronized(lock) {
                requestList.add("${request.method} ${exchange.requestURI.rawPath}" +
                    (exchange.requestURI.rawQuery?.let { "?$it" } ?: ""))
                request.header("Cookie")?.let { cookieList.add(it) }
                route(request)
            }
        } catch (error: HttpError) {
            jsonReply(error.status, mapOf("error" to error.message))
        } catch (error: Exception) {
            jsonReply(500, mapOf("error" to error.toString()))
        }
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            if (reply.body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun readRequest(exchange: HttpExchange): Request {
        val uri = exchange.requestURI
        val path = uri.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
        val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val parts = it.split('=', limit = 2)
            decode(parts[0]) to decode(parts.getOrElse(1) { "" })
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val body = exchange.requestBody.use { it.readBytes() }
        return Request(exchange.requestMethod.uppercase(), path, query, headers, body)
    }

    private fun decode(text: String): String = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    private fun jsonReply(status: Int, body: Any?, headers: List<Pair<String, String>> = emptyList()) =
        Reply(status, json.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

    private fun ok(body: Any?, headers: List<Pair<String, String>> = emptyList()) = jsonReply(200, body, headers)

    private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")

    // ---- routing ------------------------------------------------------------------------------

    private fun route(request: Request): Reply {
        val path = request.path
        if (path.firstOrNull() == "images") return image(path.joinToString("/"))
        if (path.size < 2 || path[0] != "v1") notFound("/" + path.joinToString("/"))
        val beaconId = path[1]
        val beacon = beacons[beaconId] ?: notFound("Beacon $beaconId")
        val rest = path.drop(2)
        val method = request.method
        fun allow(vararg methods: String) {
            if (method !in methods) throw HttpError(405, "$method not allowed on /${path.joinToString("/")}")
        }

        return when {
            rest.isEmpty() -> { allow("GET"); ok(beacon["config"]) }
            rest == listOf("agents") -> { allow("GET"); ok(mapOf("items" to agentsOf(beacon))) }
            rest == listOf("docs", "suggestions") -> { allow("GET"); ok(mapOf("items" to suggestions(beacon))) }
            rest.size == 3 && rest[0] == "docs" && rest[1] == "articles" -> { allow("GET"); article(request, beacon, rest[2]) }
            rest == listOf("docs", "search") -> { allow("GET"); search(request, beacon) }
            rest == listOf("fields", "contact-form") -> { allow("GET"); ok(mapOf("items" to customFieldsOf(beacon))) }
            rest == listOf("attachments") -> { allow("POST"); upload(request, beaconId) }
            rest.size == 2 && rest[0] == "attachments" -> {
                allow("GET", "DELETE")
                if (method == "GET") downloadUpload(request, beaconId, rest[1]) else deleteUpload(request, beaconId, rest[1])
            }
            rest == listOf("conversations") -> {
                allow("GET", "POST")
                if (method == "GET") conversationsPage(request, beaconId) else createConversation(request, beacon)
            }
            rest == listOf("conversations", "count") -> { allow("GET"); conversationsCount(request, beaconId) }
            rest.size == 2 && rest[0] == "conversations" -> { allow("GET"); conversation(request, beaconId, rest[1]) }
            rest.size == 3 && rest[0] == "conversations" && rest[2] == "threads" -> {
                allow("GET"); threadsPage(request, beaconId, rest[1])
            }
            rest.size == 3 && rest[0] == "conversations" && rest[2] == "reply" -> {
                allow("POST"); reply(request, beaconId, rest[1])
            }
            rest.size == 3 && rest[0] == "conversations" && rest[2] == "mobile-subscriber" -> {
                allow("PUT"); subscribe(request, beaconId, rest[1])
            }
            rest.size == 4 && rest[0] == "conversations" && rest[2] == "attachments" -> {
                allow("GET"); downloadThreadAttachment(request, beaconId, rest[1], rest[3])
            }
            rest == listOf("customers") -> { allow("PUT"); identify(request, beaconId) }
            rest.size == 4 && rest[0] == "mobile-apps" && rest[2] == "push-tokens" -> {
                allow("PUT"); pushToken(request, beaconId, rest[1], rest[3])
            }
            else -> notFound("/" + path.joinToString("/"))
        }
    }

    // ---- CDN: config, agents, suggestions; custom fields ------------------------------------

    @Suppress("UNCHECKED_CAST")
    private fun config(beacon: Map<String, Any?>) = beacon["config"] as Map<String, Any?>

    private fun docsEnabled(beacon: Map<String, Any?>) = config(beacon)["docsEnabled"] == true

    @Suppress("UNCHECKED_CAST")
    private fun agentsOf(beacon: Map<String, Any?>) =
        (beacon["agents"] as List<String>).map { agents[it] ?: error("Seed beacon names unknown agent $it") }

    @Suppress("UNCHECKED_CAST")
    private fun customFieldsOf(beacon: Map<String, Any?>) =
        (beacon["customFields"] as List<Long>).map { customFields[it] ?: error("Seed beacon names unknown field $it") }

    @Suppress("UNCHECKED_CAST")
    private fun suggestions(beacon: Map<String, Any?>): List<Map<String, Any?>> {
        if (!docsEnabled(beacon)) return emptyList()
        return (beacon["suggestions"] as List<Map<String, Any?>>).map { entry ->
            val articleId = entry["article"] as String?
            if (articleId != null) {
                val article = articles[articleId] ?: error("Seed suggestion names unknown article $articleId")
                mapOf("type" to "article", "suggestion" to articleRef(article))
            } else {
                mapOf("type" to "link", "suggestion" to entry["link"])
            }
        }
    }

    // ---- docs: article and search -----------------------------------------------------------

    private fun articleUrl(article: Map<String, Any?>) = "$docsSite/article/${article["id"]}-${article["slug"]}"

    private fun articleRef(article: Map<String, Any?>) =
        mapOf("id" to article["id"], "name" to article["name"], "url" to articleUrl(article))

    /** Text of an HTML body: block tags part words, inline tags don't. */
    private fun plainText(html: String) =
        html.replace(Regex("</?(p|li|ol|ul|br|div|h[1-6])\\b[^>]*>", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("<[^>]*>"), "").replace("&gt;", ">").replace("&lt;", "<")
            .replace("&amp;", "&").replace("&nbsp;", " ").replace(Regex("\\s+"), " ").trim()

    @Suppress("UNCHECKED_CAST")
    private fun article(request: Request, beacon: Map<String, Any?>, articleId: String): Reply {
        if (!docsEnabled(beacon)) notFound("Docs of beacon ${config(beacon)["id"]}")
        val article = articles[articleId] ?: notFound("Article $articleId")
        val text = article["text"] as String
        // Links in the text that point at another article of the same docs site, by URL.
        val byUrl = articles.values.associateBy { articleUrl(it) }
        val linked = Regex("href=\"([^\"]+)\"").findAll(text).map { it.groupValues[1] }
            .filter { it in byUrl }.associateWith { byUrl.getValue(it)["id"] as String }
        val body = mapOf(
            "id" to article["id"],
            "name" to article["name"],
            "text" to text,
            "url" to articleUrl(article),
            "updatedAt" to article["updatedAt"],
            "related" to (article["related"] as List<String>).mapNotNull { articles[it] }.map { articleRef(it) },
            "linkedArticleIds" to linked
        )
        return ok(body, docsCookies(request))
    }

    private fun search(request: Request, beacon: Map<String, Any?>): Reply {
        if (!docsEnabled(beacon)) notFound("Docs of beacon ${config(beacon)["id"]}")
        val query = request.query["query"]?.trim() ?: throw HttpError(400, "query is required")
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = articles.values.filter { article ->
            val haystack = (article["name"] as String + " " + plainText(article["text"] as String)).lowercase()
            words.isNotEmpty() && words.all { haystack.contains(it) }
        }.map { article ->
            val preview = plainText(article["text"] as String).let { if (it.length > 120) it.take(117) + "..." else it }
            articleRef(article) + ("preview" to preview)
        }
        return ok(paged(found, page(request), SEARCH_PAGE_SIZE), docsCookies(request))
    }

    /** Keeps the docs session the request's cookies name (or opens one) and counts the visit. */
    private fun docsCookies(request: Request): List<Pair<String, String>> {
        val sent = (request.header("Cookie") ?: "").split(';').mapNotNull {
            val parts = it.trim().split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        val session = sent[COOKIE_SESSION_ID]?.takeIf { it in docsSessions } ?: "docs-session-${nextSessionId++}"
        val visits = (docsSessions[session] ?: 0) + 1
        docsSessions[session] = visits
        return listOf(
            "Set-Cookie" to "$COOKIE_SESSION_ID=$session; Path=/; HttpOnly",
            "Set-Cookie" to "$COOKIE_VISIT=$visits; Path=/"
        )
    }

    // ---- customers, paging --------------------------------------------------------------------

    /** The customer email the Authorization header names ("" when it names none). */
    private fun authEmail(request: Request): String {
        val header = request.header("Authorization") ?: throw HttpError(401, "Authorization header missing")
        if (!header.startsWith("Beacon ")) throw HttpError(401, "Authorization is not a Beacon header")
        val fields = header.removePrefix("Beacon ").split(',').associate {
            val parts = it.trim().split('=', limit = 2)
            parts[0] to parts.getOrElse(1) { "" }
        }
        if (fields["DeviceId"].isNullOrEmpty() && fields["Signature"].isNullOrEmpty()) {
            throw HttpError(401, "Authorization names neither a device nor a signature")
        }
        return (fields["Email"] ?: "").trim().lowercase()
    }

    private fun page(request: Request): Int {
        val page = request.query["page"] ?: return 1
        return page.toIntOrNull()?.takeIf { it >= 1 } ?: throw HttpError(400, "page must be a number from 1")
    }

    private fun paged(all: List<Any?>, page: Int, pageSize: Int): Map<String, Any?> {
        val pages = (all.size + pageSize - 1) / pageSize
        return mapOf(
            "items" to all.drop((page - 1) * pageSize).take(pageSize),
            "paging" to mapOf("page" to page, "pages" to pages, "pageSize" to pageSize, "count" to all.size)
        )
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    @Suppress("UNCHECKED_CAST")
    private fun jsonBody(request: Request): Map<String, Any?> {
        val parsed = try {
            normalize(json.fromJson(request.body.toString(Charsets.UTF_8)))
        } catch (error: Exception) {
            throw HttpError(400, "Body is not JSON: ${error.message}")
        }
        return parsed as? Map<String, Any?> ?: throw HttpError(400, "Body is not a JSON object")
    }

    private fun customerConversation(request: Request, beaconId: String, conversationId: String): Conversation {
        val email = authEmail(request)
        return conversationList.firstOrNull {
            it.id.toString() == conversationId && it.beaconId == beaconId && it.customer == email
        } ?: notFound("Conversation $conversationId")
    }

    private fun initials(name: String) =
        name.split(Regex("[\\s@._-]+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

    /** An agent's thread is by "user"; the customer's own threads are by "self" (the caller). */
    private fun author(thread: ThreadRecord): Author {
        thread.agent?.let { return it }
        val customer = customers[thread.customer]
        val name = customer?.name?.takeIf { it.isNotBlank() } ?: thread.customer ?: ""
        return Author("self", name, initials(name), null)
    }

    private fun authorJson(author: Author) =
        mapOf("type" to author.type, "name" to author.name, "initials" to author.initials, "image" to author.image)

    private fun attachmentJson(attachment: StoredAttachment) = mapOf(
        "id" to attachment.id,
        "filename" to attachment.filename,
        "mimeType" to attachment.mimeType,
        "size" to attachment.bytes.size,
        "createdAt" to attachment.createdAt
    )

    private fun preview(text: String) = plainText(text).let { if (it.length > 100) it.take(97) + "..." else it }

    private fun threadJson(thread: ThreadRecord) = mapOf(
        "id" to thread.id,
        "type" to "message",
        "createdAt" to thread.createdAt,
        "body" to thread.body,
        "preview" to preview(thread.body),
        "customerViewed" to (thread.agent == null || thread.id in viewedThreads),
        "createdBy" to authorJson(author(thread)),
        "attachments" to thread.attachments.map { attachmentJson(it) }
    )

    private fun participants(conversation: Conversation) =
        conversation.threads.mapNotNull { it.agent }.distinctBy { it.name }
            .map { mapOf("name" to it.name, "initials" to it.initials, "image" to it.image) }

    private fun conversationPreview(conversation: Conversation): Map<String, Any?> {
        val threads = conversation.threads
        fun summary(thread: ThreadRecord) = mapOf(
            "preview" to preview(thread.body),
            "createdAt" to thread.createdAt,
            "createdBy" to authorJson(author(thread))
        )
        return mapOf(
            "id" to conversation.id,
            "subject" to conversation.subject,
            "threadCount" to threads.size,
            "createdAt" to conversation.createdAt,
            "updatedAt" to threads.last().createdAt,
            "firstThread" to summary(threads.first()),
            "lastThread" to summary(threads.last()),
            "participants" to participants(conversation)
        )
    }

    /** Newest activity first. */
    private fun conversationsOf(email: String, beaconId: String) = conversationList
        .filter { it.customer == email && it.beaconId == beaconId }
        .sortedWith(compareByDescending<Conversation> { it.threads.last().id })

    // ---- conversations ------------------------------------------------------------------------

    private fun conversationsPage(request: Request, beaconId: String): Reply {
        val email = authEmail(request)
        val all = conversationsOf(email, beaconId).map { conversationPreview(it) }
        return ok(paged(all, page(request), CONVERSATIONS_PAGE_SIZE))
    }

    private fun conversationsCount(request: Request, beaconId: String): Reply =
        ok(mapOf("count" to conversationsOf(authEmail(request), beaconId).size))

    private fun conversation(request: Request, beaconId: String, conversationId: String): Reply {
        val conversation = customerConversation(request, beaconId, conversationId)
        return ok(conversationPreview(conversation) + mapOf(
            "threads" to threadsJson(conversation, 1)
        ))
    }

    private fun threadsPage(request: Request, beaconId: String, conversationId: String): Reply {
        val conversation = customerConversation(request, beaconId, conversationId)
        return ok(threadsJson(conversation, page(request)))
    }

    /** One page of threads, newest first; the agent threads on it count as seen by the customer from then on. */
    private fun threadsJson(conversation: Conversation, page: Int): Map<String, Any?> {
        val newestFirst = conversation.threads.reversed()
        val json = paged(newestFirst.map { threadJson(it) }, page, THREADS_PAGE_SIZE)
        newestFirst.drop((page - 1) * THREADS_PAGE_SIZE).take(THREADS_PAGE_SIZE).forEach { viewedThreads.add(it.id) }
        return json
    }

    /** The uploads an id list names: each must be this customer's, in this beacon, not yet sent. */
    private fun pendingUploads(ids: Any?, beaconId: String, email: String): List<StoredAttachment> {
        val list = ids as? List<*> ?: if (ids == null) emptyList<Any?>() else throw HttpError(400, "attachmentIds is not a list")
        return list.map { id ->
            attachmentList.firstOrNull {
                it.id.toString() == id.toString() && it.beaconId == beaconId && it.customer == email && it.conversationId == null
            } ?: throw HttpError(400, "Attachment $id is not an upload of this customer")
        }
    }

    private fun createConversation(request: Request, beacon: Map<String, Any?>): Reply {
        val beaconId = config(beacon)["id"] as String
        if (config(beacon)["messagingEnabled"] != true) throw HttpError(403, "Messaging is off for beacon $beaconId")
        val body = jsonBody(request)
        val email = authEmail(request).ifEmpty { (body["email"] as String? ?: "").trim().lowercase() }
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(400, "A valid email is required")
        val message = (body["message"] as String? ?: "").trim()
        if (message.isEmpty()) throw HttpError(400, "message is required")

        // Custom field values must name this beacon's fields; required ones must be given, and a
        // dropdown's value must be one of its option ids.
        val fields = customFieldsOf(beacon).associateBy { it["id"] as Long }
        val values = (body["customFields"] as? List<*> ?: emptyList<Any?>()).map { entry ->
            val value = entry as? Map<*, *> ?: throw HttpError(400, "customFields holds a non-object")
            val field = fields[(value["id"] as? Long)] ?: throw HttpError(400, "Unknown custom field ${value["id"]}")
            val text = value["value"]?.toString() ?: ""
            @Suppress("UNCHECKED_CAST")
            val options = (field["options"] as List<Map<String, Any?>>).map { it["id"].toString() }
            if (field["type"] == "dropdown" && text !in options) {
                throw HttpError(400, "Custom field ${field["name"]} has no option $text")
            }
            field["id"] as Long to text
        }.toMap()
        val contactForm = (config(beacon)["messaging"] as Map<*, *>)["contactForm"] as Map<*, *>
        if (contactForm["customFieldsEnabled"] == true) {
            fields.values.filter { it["required"] == true && values[it["id"] as Long].isNullOrBlank() }
                .firstOrNull()?.let { throw HttpError(400, "Custom field ${it["name"]} is required") }
        }
        val uploads = pendingUploads(body["attachmentIds"], beaconId, email)

        val subject = (body["subject"] as String?)?.trim()?.takeIf { it.isNotEmpty() }
            ?: message.lineSequence().first().let { if (it.length > 60) it.take(57) + "..." else it }
        val created = now()
        val conversation = Conversation(nextConversationId++, beaconId, email, subject, created, body)
        val thread = ThreadRecord(nextThreadId++, conversation.id, email, null, message, created, uploads)
        uploads.forEach { it.conversationId = conversation.id }
        conversation.threadList.add(thread)
        conversationList.add(conversation)
        val customer = customers.getOrPut(email) { Customer(email) }
        (body["name"] as String?)?.trim()?.takeIf { it.isNotEmpty() }?.let { customer.name = it }
        return Reply(201, headers = listOf("Resource-ID" to conversation.id.toString()))
    }

    private fun reply(request: Request, beaconId: String, conversationId: String): Reply {
        val conversation = customerConversation(request, beaconId, conversationId)
        val body = jsonBody(request)
        val text = (body["body"] as String? ?: "").trim()
        val uploads = pendingUploads(body["attachmentIds"], beaconId, conversation.customer)
        if (text.isEmpty() && uploads.isEmpty()) throw HttpError(400, "A reply needs a body or attachments")
        val thread = ThreadRecord(nextThreadId++, conversation.id, conversation.customer, null, text, now(), uploads)
        uploads.forEach { it.conversationId = conversation.id }
        synchronized(conversation.threadList) { conversation.threadList.add(thread) }
        return Reply(201, headers = listOf("Resource-ID" to thread.id.toString()))
    }

    // ---- attachments --------------------------------------------------------------------------

    private fun upload(request: Request, beaconId: String): Reply {
        val email = authEmail(request)
        val contentType = request.header("Content-Type") ?: ""
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw HttpError(400, "Expected a multipart/form-data body")
        val part = multipartParts(request.body, boundary).firstOrNull { it.filename != null }
            ?: throw HttpError(400, "No file part in the upload")
        if (part.bytes.size > MAX_UPLOAD_BYTES) throw HttpError(413, "File larger than 10 MB")
        val attachment = StoredAttachment(
            nextAttachmentId++, beaconId, email, part.filename!!,
            part.contentType ?: "application/octet-stream", part.bytes, now()
        )
        attachmentList.add(attachment)
        return Reply(201, headers = listOf("Resource-Id" to attachment.id.toString()))
    }

    private fun fileReply(attachment: StoredAttachment) = Reply(
        200, attachment.bytes, attachment.mimeType,
        listOf("Content-Disposition" to "attachment; filename=\"${attachment.filename}\"")
    )

    private fun ownUpload(request: Request, beaconId: String, attachmentId: String): StoredAttachment {
        val email = authEmail(request)
        return attachmentList.firstOrNull {
            it.id.toString() == attachmentId && it.beaconId == beaconId && it.customer == email
        } ?: notFound("Attachment $attachmentId")
    }

    private fun downloadUpload(request: Request, beaconId: String, attachmentId: String) =
        fileReply(ownUpload(request, beaconId, attachmentId))

    private fun deleteUpload(request: Request, beaconId: String, attachmentId: String): Reply {
        val attachment = ownUpload(request, beaconId, attachmentId)
        if (attachment.conversationId != null) throw HttpError(409, "Attachment $attachmentId was already sent")
        attachmentList.remove(attachment)
        return Reply(204)
    }

    private fun downloadThreadAttachment(request: Request, beaconId: String, conversationId: String, attachmentId: String): Reply {
        val conversation = customerConversation(request, beaconId, conversationId)
        val attachment = conversation.threads.flatMap { it.attachments }.firstOrNull { it.id.toString() == attachmentId }
            ?: notFound("Attachment $attachmentId")
        return fileReply(attachment)
    }

    private class Part(val name: String?, val filename: String?, val contentType: String?, val bytes: ByteArray)

    private fun multipartParts(body: ByteArray, boundary: String): List<Part> {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val afterDelimiter = start + delimiter.size
            if (body.size >= afterDelimiter + 2 && body[afterDelimiter] == '-'.code.toByte() && body[afterDelimiter + 1] == '-'.code.toByte()) break
            val headersStart = afterDelimiter + 2 // past CRLF
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            val next = indexOf(body, delimiter, headersStart)
            if (headersEnd < 0 || next < 0) throw HttpError(400, "Malformed multipart body")
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
                .associate { line -> line.substringBefore(':').trim().lowercase() to line.substringAfter(':').trim() }
            val disposition = headers["content-disposition"] ?: ""
            fun param(name: String) = Regex("$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val contentEnd = next - 2 // before CRLF
            parts.add(Part(param("name"), param("filename"), headers["content-type"], body.copyOfRange(headersEnd + 4, contentEnd)))
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- customer, push -----------------------------------------------------------------------

    @Suppress("UNCHECKED_CAST")
    private fun identify(request: Request, beaconId: String): Reply {
        val email = authEmail(request)
        val body = jsonBody(request)
        val name = body["name"] as String?
        val attributes = body["attributes"] as? Map<String, Any?> ?: emptyMap()
        // A customer exists once a conversation was created with their email; until then there is
        // nobody to update.
        val customer = customers[email]
        val status = if (customer == null) {
            "NOT_CREATED"
        } else {
            if (!name.isNullOrBlank()) customer.name = name
            customer.attributes = customer.attributes + attributes
            "UPDATED"
        }
        identifications.add(Identification(beaconId, email, name, attributes, status))
        return ok(mapOf("status" to status))
    }

    /** One token per beacon, app and device: a new token replaces the device's old one. */
    private fun pushToken(request: Request, beaconId: String, appId: String, deviceId: String): Reply {
        val email = authEmail(request)
        val token = jsonBody(request)["token"] as String?
        if (token.isNullOrBlank()) throw HttpError(400, "token is required")
        pushTokenList.removeAll { it.beaconId == beaconId && it.appId == appId && it.deviceId == deviceId }
        pushTokenList.add(PushTokenRecord(beaconId, appId, deviceId, email, token))
        return ok(mapOf("deviceId" to deviceId, "token" to token))
    }

    private fun subscribe(request: Request, beaconId: String, conversationId: String): Reply {
        val conversation = customerConversation(request, beaconId, conversationId)
        val device = jsonBody(request)
        if (subscriptionList.none { it.conversationId == conversation.id && it.device == device }) {
            subscriptionList.add(Subscription(beaconId, conversation.id, conversation.customer, device))
        }
        return ok(mapOf("conversationId" to conversation.id))
    }

    // ---- images -------------------------------------------------------------------------------

    /** A plain square PNG for an image the seed names, coloured from its path. */
    private fun image(path: String): Reply {
        if (path !in images) notFound("/$path")
        val size = 64
        val picture = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val rgb = path.hashCode() and 0x7f7f7f
        for (x in 0 until size) for (y in 0 until size) picture.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(picture, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }

    companion object {
        const val SEARCH_PAGE_SIZE = 5
        const val CONVERSATIONS_PAGE_SIZE = 5
        const val THREADS_PAGE_SIZE = 5
        private const val MAX_UPLOAD_BYTES = 10L * 1024 * 1024
        private const val COOKIE_SESSION_ID = "beacon_docs_session_id"
        private const val COOKIE_VISIT = "beacon_docs_visit"
        const val API_URL_PROPERTY = "beacon.api.url"
        const val CDN_URL_PROPERTY = "beacon.cdn.url"

        /** Starts the stand-in (args: [port] [data file]) and prints its URLs and seed beacons. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = HelpDeskStandIn(args.getOrNull(1))
            val url = standIn.start(args.getOrNull(0)?.toInt() ?: 0)
            println("Help-desk stand-in at $url")
            println("  API base:  ${standIn.apiBaseUrl}")
            println("  CDN base:  ${standIn.cdnBaseUrl}")
            println("  Docs base: ${standIn.docsBaseUrl}")
            println("  Beacons:   ${standIn.beaconIds().joinToString()}")
            println("  App flags: -D$API_URL_PROPERTY=${standIn.apiBaseUrl} -D$CDN_URL_PROPERTY=${standIn.cdnBaseUrl}")
            Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
            while (true) Thread.sleep(60_000)
        }
    }
}
