/*
 * Turns server API endpoints into typed calls: each method builds a JSON request body, sends it
 * through the shared client, and maps the reply into model objects using lookup helpers that fall
 * back to defaults or empty lists. Read calls (status, table, nodes, stats, settings, libraries,
 * logs, plugins) go through attemptCall, which retries network failures. Login and every write
 * action (setting update, scans, folder watch, node and worker actions, verdicts, rechecks) post
 * once with no retry. The client is the only state held, and login reads its credentials from the
 * client's profile. describeError turns any thrown failure into a message for display.
 */
package com.lanletra.app.data.repo

import com.lanletra.app.data.api.TdarrClient
import com.lanletra.app.data.api.LanletraApiException
import com.lanletra.app.data.model.FlowPluginInfo
import com.lanletra.app.data.model.GlobalSettings
import com.lanletra.app.data.model.LibInfo
import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.model.PieStatBucket
import com.lanletra.app.data.model.PieStats
import com.lanletra.app.data.model.ResStats
import com.lanletra.app.data.model.ServerStatus
import com.lanletra.app.data.model.WorkerInfo
import com.lanletra.app.util.arr
import com.lanletra.app.util.boolOr
import com.lanletra.app.util.dblOr
import com.lanletra.app.util.intOr
import com.lanletra.app.util.obj
import com.lanletra.app.util.str
import com.lanletra.app.util.strOrNull
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Tdarr API operations. Response parsing uses the JSON helpers with defaults,
 * so a missing field never crashes a refresh.
 */
class LanletraRepo(private val client: TdarrClient) {

    /** Retries network failures up to two more times, waiting 2 s and then 5 s; other errors are rethrown. */
    private suspend fun <T> attemptCall(block: suspend () -> T): T {
        // Three attempts in all. Only LanletraApiException is caught; any other throwable leaves on
        // the first try without a retry.
        var err: Throwable? = null
        // Trace: attempt 0 fails with NETWORK, so wait 2 s; attempt 1 fails with NETWORK, so wait
        // 5 s; attempt 2 fails and breaks because attempt >= 2. That is at most 7 s of waiting
        // before the last error is thrown. Any other kind breaks at once.
        for (attempt in 0..2) {
            try { return block() } catch (t: LanletraApiException) {
                err = t
                if (t.kind != LanletraApiException.Kind.NETWORK || attempt >= 2) break
                delay(if (attempt == 0) 2_000 else 5_000)
            }
        }
        // err is set before every break, and the loop cannot end without a break or a return, so
        // it is non-null here.
        throw err!!
    }

    /**
     * Delegates straight to the client; nothing in this class tracks connections.
     */
    fun evictConnections() = client.evictConnections()

    suspend fun status(): ServerStatus {
        // A missing or non-numeric uptime becomes 0 rather than failing the refresh.
        val j = attemptCall { client.getJson("status") }
        return ServerStatus(
            str(j, "version"), str(j, "buildDate"), str(j, "os"), str(j, "serverEngine"),
            str(j, "uptime")?.toLongOrNull() ?: 0,
        )
    }

    /** Username/password login: POST `public/auth/login` -> token. */
    suspend fun login(): String {
        // Credentials are read from the client's profile each time login runs, so a changed
        // profile takes effect on the next call.
        val body = buildJsonObject {
            put("username", client.profile.username)
            put("password", client.profile.password)
        }
        // One attempt only, with no retry. A reply without a token raises AUTH, which
        // describeError shows as the auth message.
        return strOrNull(client.post("public/auth/login", body), "token")
            ?: throw LanletraApiException(LanletraApiException.Kind.AUTH, "Login returned no token")
    }

    // ---------- Paged API table ----------

    suspend fun table(
        type: String, start: Int, pageSize: Int,
        filters: List<Pair<String, String>> = emptyList(),
        sorts: List<Pair<String, Boolean>> = emptyList(),
        opts: JsonObject = JsonObject(emptyMap()),
    ): TablePage {
        // The body posted to client/<type> has the shape {data:{start, pageSize,
        // filters:[{id,value}], sorts:[{id,desc}], opts:{...}}}. For example, sorts = [("date",
        // true)] becomes [{"id":"date","desc":true}].
        val j = attemptCall {
            client.post("client/$type", buildJsonObject {
                putJsonObject("data") {
                    put("start", start); put("pageSize", pageSize)
                    putJsonArray("filters") { filters.forEach { (id, v) -> add(buildJsonObject { put("id", id); put("value", v) }) } }
                    putJsonArray("sorts") { sorts.forEach { (id, desc) -> add(buildJsonObject { put("id", id); put("desc", desc) }) } }
                    // opts entries are copied one by one into a fresh object under data.
                    putJsonObject("opts") { opts.forEach { (k, v) -> put(k, v) } }
                }
            })
        }
        // Entries of the reply array that are not objects are dropped.
        val rows = arr(j, "array").mapNotNull { it as? JsonObject }
        // If totalCount is missing, the count of parsed rows stands in. A reply of 25 rows without
        // totalCount therefore reports 25.
        return TablePage(rows, intOr(j, "totalCount", rows.size))
    }

    // ---------- Nodes & workers ----------

    fun parseWorker(j: JsonObject, idOverride: String? = null): WorkerInfo = WorkerInfo(
        id = idOverride ?: str(j, "_id"),
        workerType = str(j, "workerType"),
        idle = boolOr(j, "idle", false),
        status = str(j, "status"),
        file = str(j, "file"),
        fps = str(j, "fps"),
        eta = str(j, "ETA"),
        percentage = intOr(j, "percentage", 0),
        startTime = str(j, "startTime")?.toLongOrNull() ?: 0,
        lastPluginDetails = str(j, "lastPluginDetails"),
        jobId = str(obj(j, "job"), "jobId"),
    )

    /**
     * Workers arrive as a map keyed by worker id. That key replaces any _id inside the worker, and
     * entries that are not objects are skipped.
     */
    fun parseNode(id: String, j: JsonObject): NodeInfo {
        val workers = obj(j, "workers")?.entries?.mapNotNull { (wid, v) ->
            (v as? JsonObject)?.let { parseWorker(it, wid) }
        } ?: emptyList()
        // Each limit value must be a JSON primitive, because jsonPrimitive throws on an object or
        // array. Its text is parsed as Int, so "3" gives 3 and "x" gives 0.
        val limits = obj(j, "workerLimits")?.mapValues { it.value.jsonPrimitive.content.toIntOrNull() ?: 0 } ?: emptyMap()
        val queues = obj(j, "queueLengths")?.mapValues { it.value.jsonPrimitive.content.toIntOrNull() ?: 0 } ?: emptyMap()
        return NodeInfo(
            id = id,
            name = str(j, "nodeName"),
            remoteAddress = str(j, "remoteAddress"),
            isPaused = boolOr(j, "nodePaused", false),
            workerLimits = limits,
            queueLengths = queues,
            workers = workers,
        )
    }

    suspend fun nodes(): List<NodeInfo> {
        // The reply must be an object keyed by node id; any other shape yields an empty list.
        // Sorting by id keeps the order steady between refreshes.
        val j = attemptCall { client.getJson("get-nodes") } as? JsonObject ?: return emptyList()
        return j.entries.mapNotNull { (id, v) -> (v as? JsonObject)?.let { parseNode(id, it) } }
            .sortedBy { it.id }
    }

    // ---------- Stats (pie charts) ----------

    private fun buckets(arr: JsonArray): List<PieStatBucket> =
        arr.mapNotNull { it as? JsonObject }
            .map { PieStatBucket(str(it, "name"), intOr(it, "value", 0)) }
            .filter { it.value > 0 }

    /**
     * The empty default libraryId is sent as-is inside {data:{libraryId}}.
     */
    suspend fun pies(libraryId: String = ""): PieStats {
        val j = attemptCall {
            client.post("stats/get-pies", buildJsonObject {
                putJsonObject("data") { put("libraryId", libraryId) }
            })
        }
        // If pieStats is missing, every count below falls back to 0 and every bucket list is
        // empty.
        val p = obj(j, "pieStats")
        // Buckets drop non-object entries and any value of 0 or less. For example,
        // [{name:"h264",value:3},{name:"hevc",value:0}] keeps only h264.
        return PieStats(
            totalFiles = intOr(p, "totalFiles", 0),
            totalTranscodeCount = intOr(p, "totalTranscodeCount", 0),
            totalHealthCheckCount = intOr(p, "totalHealthCheckCount", 0),
            sizeDiffGB = dblOr(p, "sizeDiff", 0.0),
            transcodeStatus = buckets(arr(obj(p, "status"), "transcode")),
            healthCheckStatus = buckets(arr(obj(p, "status"), "healthcheck")),
            videoCodecs = buckets(arr(obj(p, "video"), "codecs")),
        )
    }

    suspend fun resStats(): ResStats {
        // Posted with no body. CPU and memory come from the os object and heap from the process
        // object, and a missing value reads as 0.0.
        val j = attemptCall { client.post("get-res-stats") }
        return ResStats(
            cpuPerc = dblOr(obj(j, "os"), "cpuPerc", 0.0),
            memUsedGB = dblOr(obj(j, "os"), "memUsedGB", 0.0),
            memTotalGB = dblOr(obj(j, "os"), "memTotalGB", 0.0),
            heapUsedMB = dblOr(obj(j, "process"), "heapUsedMB", 0.0),
        )
    }

    // ---------- cruddb (settings docs + libraries) ----------

    private suspend fun cruddb(data: JsonObject) =
        client.post("cruddb", buildJsonObject { put("data", data) })

    /**
     * Fetches the single globalsettings document by id; the empty obj is part of the request
     * shape.
     */
    suspend fun globalSettings(): GlobalSettings {
        val j = attemptCall {
            cruddb(buildJsonObject {
                put("collection", "SettingsGlobalJSONDB")
                put("mode", "getById")
                put("docID", "globalsettings")
                putJsonObject("obj") {}
            })
        }
        // Any flag absent from the document reads as false.
        return GlobalSettings(
            pauseAllNodes = boolOr(j, "pauseAllNodes", false),
            ignoreSchedules = boolOr(j, "ignoreSchedules", false),
            autoAcceptTranscodes = boolOr(j, "autoAcceptTranscodes", false),
            prioritiseHealthChecks = boolOr(j, "prioritiseHealthChecks", false),
        )
    }

    /**
     * The obj carries only the one key and value given. This posts once, without the retry
     * wrapper.
     */
    suspend fun setGlobalSetting(key: String, value: Boolean) {
        cruddb(buildJsonObject {
            put("collection", "SettingsGlobalJSONDB")
            put("mode", "update")
            put("docID", "globalsettings")
            putJsonObject("obj") { put(key, value) }
        })
    }

    suspend fun libraries(): List<LibInfo> {
        // getAll on the library collection; a reply that is not an array yields an empty list.
        val j = attemptCall { cruddb(buildJsonObject { put("collection", "LibrarySettingsJSONDB"); put("mode", "getAll") }) }
        val arr = j as? JsonArray ?: return emptyList()
        // processLibrary defaults to true when absent, while every other flag defaults to false.
        // The result is sorted by library name.
        return arr.mapNotNull { it as? JsonObject }
            .map { d -> LibInfo(
                id = str(d, "_id"),
                name = str(d, "name"),
                folder = str(d, "folder"),
                container = str(d, "container"),
                folderWatching = boolOr(d, "folderWatching", false),
                flowId = str(d, "flowId"),
                processLibrary = boolOr(d, "processLibrary", true),
                sizeDiff = dblOr(d, "sizeDiff", 0.0),
                totalTranscodeCount = intOr(d, "totalTranscodeCount", 0),
                totalHealthCheckCount = intOr(d, "totalHealthCheckCount", 0),
            ) }
            .sortedBy { it.name }
    }

    /**
     * The folder is sent as arrayOrPath, and mode is passed through unchanged.
     */
    suspend fun scanLibrary(dbID: String, folder: String, mode: String) {
        client.post("scan-files", buildJsonObject {
            putJsonObject("data") { putJsonObject("scanConfig") { put("dbID", dbID); put("mode", mode); put("arrayOrPath", folder) } }
        })
    }

    /**
     * auto is always sent as false; status carries the requested watch state.
     */
    suspend fun toggleFolderWatch(dbID: String, folder: String, status: Boolean) {
        client.post("toggle-folder-watch", buildJsonObject {
            putJsonObject("data") { put("auto", false); put("folder", folder); put("dbID", dbID); put("status", status) }
        })
    }

    // ---------- Worker actions ----------

    suspend fun pauseNode(nodeID: String, paused: Boolean) {
        // nodeUpdates holds only nodePaused, so this call changes nothing else about the node.
        client.post("update-node", buildJsonObject {
            putJsonObject("data") { put("nodeID", nodeID); putJsonObject("nodeUpdates") { put("nodePaused", paused) } }
        })
    }

    suspend fun killWorker(nodeID: String, workerID: String) {
        client.post("kill-worker", buildJsonObject {
            putJsonObject("data") { put("nodeID", nodeID); put("workerID", workerID) }
        })
    }

    /**
     * The cause text is fixed and does not depend on the caller.
     */
    suspend fun cancelWorkerItem(nodeID: String, workerID: String) {
        client.post("cancel-worker-item", buildJsonObject {
            putJsonObject("data") { put("nodeID", nodeID); put("workerID", workerID); put("cause", "Cancelled from Lanletra") }
        })
    }

    /**
     * The boolean maps to the strings the endpoint takes: true gives "increase" and false gives
     * "decrease".
     */
    suspend fun alterWorkerLimit(nodeID: String, increase: Boolean, workerType: String) {
        client.post("alter-worker-limit", buildJsonObject {
            putJsonObject("data") { put("nodeID", nodeID); put("process", if (increase) "increase" else "decrease"); put("workerType", workerType) }
        })
    }

    /** Sends the raw file row back together with the user's verdict. */
    suspend fun stagedVerdict(fileObj: JsonObject, verdict: String) {
        // The file row goes back unchanged as obj, next to the verdict string.
        client.post("transcode-user-verdict", buildJsonObject {
            putJsonObject("data") { put("obj", fileObj); put("verdict", verdict) }
        })
    }

    /**
     * The file id is sent as _id and the library id as DB.
     */
    suspend fun recheckFile(id: String, dbID: String) {
        client.post("rescan-file", buildJsonObject {
            putJsonObject("data") { put("_id", id); put("DB", dbID) }
        })
    }

    // ---------- Logs ----------

    /** Server log: plain text, split into non-blank lines. */
    suspend fun serverLogLines(pageNum: Int, pageSize: Int): List<String> {
        // Page number and size are sent as string query values, and the reply is read as raw text.
        val text = attemptCall {
            client.getText("get-server-log", mapOf("pageNum" to pageNum.toString(), "pageSize" to pageSize.toString()))
        }
        // Blank lines are removed, so "a\n\nb\n" gives ["a", "b"].
        return text.lines().filter { it.isNotBlank() }
    }

    /** Node log: a JSON string or any other JSON value, split into non-blank lines. */
    suspend fun nodeLog(nodeID: String): List<String> {
        val j = attemptCall {
            client.post("get-node-log", buildJsonObject { putJsonObject("data") { put("nodeID", nodeID) } })
        }
        // A string reply uses its content, so its newlines split into lines. An object or array is
        // printed as JSON text instead, and a JSON null yields the single line "null".
        val text = (j as? JsonPrimitive)?.contentOrNull ?: j.toString()
        return text.lines().filter { it.isNotBlank() }
    }

    // ---------- Flow plugin catalog ----------

    /** Returns the first plugin array of the search response. */
    suspend fun flowPlugins(pluginType: String): List<FlowPluginInfo> {
        // An empty search string is sent along with the plugin type.
        val j = attemptCall {
            client.post("search-flow-plugins", buildJsonObject {
                putJsonObject("data") { put("string", ""); put("pluginType", pluginType) }
            })
        }
        // The reply must be an array whose first element is itself the plugin array; any other
        // shape yields an empty list.
        val plugins = (j as? JsonArray)?.firstOrNull() as? JsonArray ?: return emptyList()
        // Fallbacks: id uses _id when id is blank, and name uses the raw id field. So {_id:"x"}
        // gives id "x" with an empty name.
        return plugins.mapNotNull { it as? JsonObject }.map { d ->
            FlowPluginInfo(
                id = str(d, "id").ifBlank { str(d, "_id") },
                name = str(d, "name").ifBlank { str(d, "id") },
                description = str(d, "description"),
                inputMedia = str(d, "inputMedia"),
                isOutputPlugin = boolOr(d, "outputPlugin", false),
            )
        }
    }

    /**
     * describeError needs no repository instance, so callers can format any caught throwable
     * directly.
     */
    companion object {
        /** User-facing message for a failed call, by error kind. */
        fun describeError(t: Throwable): String = when {
            // AUTH always shows the fixed hint and ignores the exception message. The other kinds
            // prefer the exception message and use a generic text only when it is null.
            t is LanletraApiException -> when (t.kind) {
                LanletraApiException.Kind.AUTH -> "Auth failed - check API key or login"
                LanletraApiException.Kind.NETWORK -> t.message ?: "Network error"
                LanletraApiException.Kind.LEGACY -> t.message ?: "Unsupported server"
                LanletraApiException.Kind.SERVER -> t.message ?: "Server error"
            }
            else -> t.message ?: "Unexpected error"
        }
    }
}
