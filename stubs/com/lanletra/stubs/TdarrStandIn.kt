// Stand-in for a Tdarr server (the real one commands transcoding nodes and can't be run here): serves the
// /api/v2 paths the app calls from in-memory state seeded from tdarr-seed.json.
// State is plain Kotlin (maps, lists, String, Long/Double, Boolean); tests may read and change it (hold `lock`).
@file:Suppress("UNCHECKED_CAST")

package com.lanletra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit.SECONDS
import java.util.UUID

typealias Doc = MutableMap<String, Any?>

class TdarrStandIn(port: Int = 0, val apiKey: String? = null, val user: String? = null, val password: String? = null) {
    private val wantedPort = port
    private var server: HttpServer? = null
    private val startedMs = System.currentTimeMillis()
    private val seed = plain(Json.parseToJsonElement(seedText)) as Doc // parsed anew: a fresh deep copy

    val lock = Any()
    val settings = seed["settings"] as Doc
    val nodes = seed["nodes"] as MutableMap<String, Doc>
    val libraries = seed["libraries"] as MutableList<Doc>
    val files = seed["files"] as MutableList<Doc>
    val staged = seed["staged"] as MutableList<Doc>
    val jobs = seed["jobs"] as MutableList<Doc>
    val plugins = seed["plugins"] as MutableList<Doc>
    val log = seed["serverLog"] as MutableList<String>
    val nodeLogs = seed["nodeLogs"] as MutableMap<String, MutableList<String>>
    val scans = mutableListOf<Doc>()
    val tokens = mutableSetOf<String>()

    val port: Int get() = server?.address?.port ?: wantedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): TdarrStandIn = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    /** Appends "<time>: <what>" to the server log, and to the node's log when nodeId is given. */
    fun record(what: String, nodeId: String? = null) = synchronized(lock) {
        val line = "${Instant.now().truncatedTo(SECONDS)}: $what"
        log += line
        if (nodeId != null) nodeLogs.getOrPut(nodeId) { mutableListOf() } += line
    }

    private class HttpError(val code: Int, message: String) : Exception(message)
    private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

    private fun handle(ex: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val (code, body) = try {
            val rel = ex.requestURI.path.let { if (it.startsWith("/api/v2/")) it.substring(8) else fail(404, "no such path $it") }
            val text = ex.requestBody.readBytes().decodeToString()
            synchronized(lock) {
                if (rel != "public/auth/login") checkAuth(ex)
                if (rel == "get-server-log") { type = "text/plain; charset=utf-8"; 200 to serverLog(ex.requestURI.rawQuery) }
                else 200 to route(rel, if (text.isBlank()) JsonObject(emptyMap())
                    else runCatching { Json.parseToJsonElement(text) }.getOrElse { fail(400, "body is not JSON") }).toString()
            }
        } catch (e: Exception) {
            ((e as? HttpError)?.code ?: 500) to json(mapOf("error" to (e.message ?: "$e"))).toString()
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(bytes)
    }

    private fun checkAuth(ex: HttpExchange) {
        if (apiKey != null && ex.requestHeaders.getFirst("x-api-key") != apiKey) fail(401, "missing or wrong x-api-key")
        val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (user != null && bearer !in tokens) fail(401, "missing or wrong bearer token")
    }

    private fun route(rel: String, body: JsonElement): JsonElement {
        val data = (body as? JsonObject)?.get("data") as? JsonObject ?: JsonObject(emptyMap())
        return when (rel) {
            "status" -> json(mapOf("version" to "2.45.01", "buildDate" to "2026-01-06", "os" to System.getProperty("os.name"),
                "serverEngine" to "stand-in (JDK HttpServer)", "uptime" to (System.currentTimeMillis() - startedMs) / 1000))
            "public/auth/login" -> {
                val b = body as? JsonObject ?: data
                if (user == null || b.str("username") != user || b.str("password") != password) fail(401, "bad credentials")
                val token = UUID.randomUUID().toString().also { tokens += it }
                record("User $user logged in")
                json(mapOf("token" to token))
            }
            "get-nodes" -> json(nodes)
            "client/search" -> table(files, data)
            "client/staged" -> table(staged, data)
            "client/jobs" -> table(jobs, data)
            "stats/get-pies" -> pies(data.str("libraryId"))
            "get-res-stats" -> resStats()
            "cruddb" -> cruddb(data)
            "scan-files" -> {
                val cfg = data.obj("scanConfig")
                val lib = library(cfg.str("dbID"))
                val mode = cfg.str("mode")
                if (mode != "scanFindNew" && mode != "scanFresh") fail(400, "unknown scan mode $mode")
                // Scans are only recorded here, and none ever runs, so no library's files change.
                // Tdarr itself goes on to scan the library's folders.
                scans += mutableMapOf("dbID" to lib["_id"], "mode" to mode, "arrayOrPath" to cfg["arrayOrPath"]?.let(::plain),
                    "queuedAt" to System.currentTimeMillis(), "status" to "Queued")
                ok("Library ${lib["name"]}: $mode scan queued")
            }
            "toggle-folder-watch" -> {
                val lib = library(data.str("dbID"))
                val on = (data["status"] as? JsonPrimitive)?.booleanOrNull ?: fail(400, "status must be true or false")
                // Only the flag changes and nothing watches the folder, unlike Tdarr, which picks
                // up new files in watched folders.
                lib["folderWatching"] = on
                ok("Library ${lib["name"]}: folder watching ${if (on) "on" else "off"} for ${data.str("folder")}")
            }
            "update-node" -> {
                val (id, node) = node(data)
                data.obj("nodeUpdates").forEach { (k, v) -> node[k] = plain(v) }
                ok("Node ${node["nodeName"]} updated: ${data["nodeUpdates"]}", id)
            }
            "kill-worker" -> {
                val (id, node, w) = worker(data)
                workers(node).remove(w)
                ok("Node ${node["nodeName"]}: worker $w killed", id)
            }
            "cancel-worker-item" -> {
                val (id, node, w) = worker(data)
                val worker = workers(node).getValue(w)
                val file = worker["file"]
                worker.putAll(mapOf("idle" to true, "status" to "Idle", "file" to "", "fps" to "0", "ETA" to "", "percentage" to 0L,
                    "startTime" to 0L, "lastPluginDetails" to "", "job" to mutableMapOf("jobId" to "")))
                ok("Node ${node["nodeName"]}: worker $w cancelled $file, cause: ${data.str("cause")}", id)
            }
            "alter-worker-limit" -> {
                val (id, node) = node(data)
                val type = data.str("workerType")
                val limits = node["workerLimits"] as Doc
                if (type !in limits) fail(400, "unknown workerType $type")
                val was = (limits[type] as? Number)?.toLong() ?: 0L
                limits[type] = when (data.str("process")) {
                    "increase" -> was + 1
                    "decrease" -> (was - 1).coerceAtLeast(0)
                    else -> fail(400, "process must be increase or decrease")
                }
                ok("Node ${node["nodeName"]}: $type worker limit $was -> ${limits[type]}", id)
            }
            "transcode-user-verdict" -> verdict(data)
            "rescan-file" -> {
                val id = data.str("_id")
                val f = files.find { it["_id"] == id } ?: fail(400, "unknown file $id")
                // The file stays Queued because no health check ever runs here, whereas Tdarr goes
                // on to check the file.
                f["HealthCheck"] = "Queued"
                f["lastHealthCheckDate"] = System.currentTimeMillis()
                ok("File $id queued for a new health check")
            }
            "get-node-log" -> JsonPrimitive(nodeLogs[node(data).first].orEmpty().joinToString("\n"))
            "search-flow-plugins" -> {
                val s = data.str("string"); val type = data.str("pluginType")
                JsonArray(listOf(json(plugins.filter { p ->
                    (type.isBlank() || p["pluginType"] == type) && (text(p["name"]).contains(s, true) || text(p["description"]).contains(s, true))
                })))
            }
            else -> fail(404, "no such path /api/v2/$rel")
        }
    }

    /** Filters (DB exactly, others as case-insensitive substrings), sorts, then pages the rows. */
    private fun table(all: List<Doc>, data: JsonObject): JsonElement {
        var rows = all
        (data["filters"] as? JsonArray)?.map { it as JsonObject }?.forEach { f ->
            val id = f.str("id"); val value = f.str("value")
            if (value.isNotBlank()) rows = rows.filter { r ->
                if (id == "DB") text(field(r, id)) == value else text(field(r, id)).contains(value, ignoreCase = true)
            }
        }
        val sorts = (data["sorts"] as? JsonArray).orEmpty().map { it as JsonObject }
        rows = rows.sortedWith { a, b ->
            sorts.asSequence().map { s ->
                val c = cmp(field(a, s.str("id")), field(b, s.str("id")))
                if ((s["desc"] as? JsonPrimitive)?.booleanOrNull == true) -c else c
            }.firstOrNull { it != 0 } ?: 0
        }
        val page = rows.drop(data.int("start")?.coerceAtLeast(0) ?: 0).take(data.int("pageSize")?.takeIf { it > 0 } ?: Int.MAX_VALUE)
        return json(mapOf("array" to page, "totalCount" to rows.size))
    }

    /** The row's field [id], or, when it has none, its snake_case form (fileSize -> file_size). */
    private fun field(row: Doc, id: String): Any? =
        if (id in row) row[id] else row[id.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()]

    /** Numbers numerically, anything else as case-insensitive text; missing values first. */
    private fun cmp(a: Any?, b: Any?): Int = when {
        a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> text(a).compareTo(text(b), ignoreCase = true)
    }

    private fun pies(libraryId: String): JsonElement {
        val fs = files.filter { libraryId.isBlank() || it["DB"] == libraryId }
        fun buckets(key: String) = json(fs.groupingBy { text(it[key]) }.eachCount().map { (k, v) -> mapOf("name" to k, "value" to v) })
        return json(mapOf("pieStats" to totals(fs) + mapOf(
            "status" to mapOf("transcode" to buckets("TranscodeDecisionMaker"), "healthcheck" to buckets("HealthCheck")),
            "video" to mapOf("codecs" to buckets("video_codec_name")))))
    }

    private fun totals(fs: List<Doc>) = mapOf("totalFiles" to fs.size,
        "totalTranscodeCount" to fs.count { it["TranscodeDecisionMaker"] == "Transcode success" },
        "totalHealthCheckCount" to fs.count { it["HealthCheck"] == "Success" },
        "sizeDiff" to round2(fs.sumOf { num(it["sizeDiff"]) }))

    private fun resStats(): JsonElement {
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val total = os?.totalMemorySize ?: 0L
        val rt = Runtime.getRuntime()
        return json(mapOf("os" to mapOf("cpuPerc" to round2((os?.cpuLoad ?: 0.0).coerceAtLeast(0.0) * 100),
            "memUsedGB" to round2((total - (os?.freeMemorySize ?: 0L)) / GB), "memTotalGB" to round2(total / GB)),
            "process" to mapOf("heapUsedMB" to round2((rt.totalMemory() - rt.freeMemory()) / 1048576.0))))
    }

    private fun cruddb(data: JsonObject): JsonElement {
        val (collection, mode) = data.str("collection") to data.str("mode")
        return when {
            collection == "LibrarySettingsJSONDB" && mode == "getAll" -> JsonArray(libraries.map { lib ->
                json(lib + totals(files.filter { it["DB"] == lib["_id"] }).minus("totalFiles")) // totals counted from its files
            })
            collection != "SettingsGlobalJSONDB" || data.str("docID").ifBlank { "globalsettings" } != "globalsettings" ->
                fail(404, "no document ${data.str("docID")} in collection $collection")
            mode == "getById" -> json(settings)
            mode == "update" -> {
                data.obj("obj").forEach { (k, v) -> settings[k] = plain(v) }
                record("Global settings updated: ${data["obj"]}")
                json(settings)
            }
            else -> fail(400, "unsupported mode $mode")
        }
    }

    private fun verdict(data: JsonObject): JsonElement {
        val id = data.obj("obj").str("_id")
        val row = staged.find { it["_id"] == id } ?: fail(400, "no staged file $id")
        val verdict = data.str("verdict")
        if (verdict != "accept" && verdict != "reject") fail(400, "verdict must be accept or reject")
        staged.remove(row)
        if (verdict == "accept") {
            val file = files.find { it["_id"] == id || it["file"] == row["file"] }
            file?.set("TranscodeDecisionMaker", "Transcode success")
            val startGB = round2(num(file?.get("file_size")) / GB)
            jobs += mutableMapOf("_id" to (row["jobId"] ?: "${UUID.randomUUID()}"), "file" to row["file"], "type" to "transcode",
                "nodeNames" to "", "workerGenus" to row["workerType"], "startMs" to row["startMs"],
                "endMs" to System.currentTimeMillis(), "status" to "Transcode success",
                "fileSizeStartGB" to startGB, "fileSizeEndGB" to round2(startGB - num(file?.get("sizeDiff"))))
        }
        return ok("Staged file ${row["file"]}: transcode ${verdict}ed by user")
    }

    /** Page pageNum (1 = newest) of pageSize lines, oldest first. */
    private fun serverLog(query: String?): String {
        val q = query.orEmpty().split('&').map { it.split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        val num = q["pageNum"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = q["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 500
        val end = (log.size - (num - 1).toLong() * size).coerceAtLeast(0).toInt()
        return log.subList((end - size).coerceAtLeast(0), end).joinToString("\n")
    }

    private fun library(id: String): Doc = libraries.find { it["_id"] == id } ?: fail(400, "unknown library $id")
    private fun node(data: JsonObject) = data.str("nodeID").let { it to (nodes[it] ?: fail(400, "unknown node $it")) }
    private fun worker(data: JsonObject): Triple<String, Doc, String> {
        val (id, node) = node(data)
        return Triple(id, node, data.str("workerID").also { if (it !in workers(node)) fail(400, "unknown worker $it") })
    }
    private fun workers(node: Doc) = node["workers"] as MutableMap<String, Doc>
    private fun ok(what: String, nodeId: String? = null): JsonElement { record(what, nodeId); return JsonPrimitive("OK") }

    companion object {
        private const val GB = 1024.0 * 1024 * 1024
        private val seedText by lazy {
            TdarrStandIn::class.java.getResource("/tdarr-seed.json")?.readText() ?: error("tdarr-seed.json is not on the class path")
        }

        /** JSON to plain Kotlin: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
        fun plain(e: JsonElement): Any? = when (e) {
            is JsonNull -> null
            is JsonObject -> e.mapValuesTo(LinkedHashMap()) { plain(it.value) }
            is JsonArray -> e.mapTo(ArrayList()) { plain(it) }
            is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
        }

        /** Plain Kotlin back to JSON. */
        fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
            is Iterable<*> -> JsonArray(v.map(::json))
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

        private fun text(v: Any?): String = if (v == null) "" else v as? String ?: json(v).toString()
        private fun num(v: Any?) = (v as? Number)?.toDouble() ?: 0.0
        private fun round2(d: Double) = Math.round(d * 100) / 100.0
        private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
        private fun JsonObject.obj(key: String) = this[key] as? JsonObject ?: throw HttpError(400, "$key must be an object")
        private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
    }
}

/** Args: [port] [--api-key K] [--user U --password P]; port 8265 by default. */
fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val stub = TdarrStandIn(args.firstOrNull()?.toIntOrNull() ?: 8265, opt("--api-key"), opt("--user"), opt("--password")).start()
    println("Tdarr stand-in listening on ${stub.baseUrl}/api/v2/")
}
