/*
 * Stand-in for the app's own server, which cannot be had here, and for the news sites it reads.
 * A small HTTP server on 127.0.0.1 (a free port) that answers every call of PellerexApi and the raw
 * stream URL api/files/{id}/stream, keeping users, spaces, folders, files, uploads and RSS sources in
 * memory. Replies use the ApiResponse envelope; a failure answers with the HTTP status equal to its
 * code (an unknown user at login: HTTP 404, code 40401). It also serves the files of siteDir under
 * site/, so a feed URL can point at this machine. invitationCodes are the codes that registration
 * accepts.
 */
package com.pellerex.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellerex.data.api.InitUploadResponse
import com.pellerex.data.api.LoginResponse
import com.pellerex.data.api.VaultStatus
import com.pellerex.data.api.VaultUnlock
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.data.model.RssSource
import com.pellerex.util.FileUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import okhttp3.MultipartReader
import okio.Buffer

class VaultServerStub(
    private val invitationCodes: Set<String>,
    private val siteDir: File? = null,
    /** How long an unlock lasts; a run may shorten it to see the session expire. */
    @Volatile var vaultTtlMs: Long = 5 * 60_000L,
) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    private val gson = Gson()
    private val random = SecureRandom()
    private var nextId = 1L
    private val users = mutableListOf<User>()
    private val accessTokens = mutableMapOf<String, User>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val vaultGrants = mutableMapOf<String, Grant>()
    private val tasks = mutableMapOf<Long, Task>()

    private class User(val id: Long, val name: String, val password: String, val saltHex: String) {
        val pins = arrayOfNulls<String>(2)
        val spaces = arrayOfNulls<Space>(2)
        val sources = mutableListOf<RssSource>()
    }
    private class Space(val id: Long, val owner: User, val slot: Int) {
        val folders = mutableListOf<Folder>()
        val files = mutableListOf<StoredFile>()
    }
    private class StoredFile(var meta: FileMeta, val bytes: ByteArray, val kekHex: String)
    private class Grant(val space: Space, val expiresAt: Long)
    private class Task(
        val id: Long, val space: Space, val body: JsonObject, val kekHex: String,
        val totalChunks: Int, val token: String,
    ) {
        val chunks = sortedMapOf<Int, ByteArray>()
        var fileId: Long? = null
    }
    private class Reply(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
    private class Refused(val status: Int, message: String, val code: Int = status) : Exception(message)

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it, "vault-server-stub").apply { isDaemon = true } }
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            synchronized(this) { route(exchange, body) }
        } catch (refused: Refused) {
            envelope(refused.status, refused.code, refused.message ?: "", null)
        } catch (error: Exception) {
            envelope(500, 500, error.toString(), null)
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun envelope(status: Int, code: Int, message: String, data: Any?) = Reply(
        status,
        gson.toJson(mapOf("code" to code, "message" to message, "data" to data)).toByteArray(),
        mapOf("Content-Type" to "application/json; charset=utf-8"),
    )

    private fun ok(data: Any? = null) = envelope(200, 200, "success", data)

    private fun route(exchange: HttpExchange, raw: ByteArray): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val header = { name: String -> exchange.requestHeaders.getFirst(name) }
        val json by lazy { runCatching { gson.fromJson(String(raw), JsonObject::class.java) }.getOrNull() ?: JsonObject() }
        fun text(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asString
        fun number(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asLong
        fun id(index: Int) = path.getOrNull(index)?.toLongOrNull() ?: throw Refused(404, "未找到")

        if (path[0] == "site" && method == "GET") return site(path.drop(1).joinToString("/"))
        if (path.getOrNull(0) != "api") throw Refused(404, "未找到")
        val route = "$method ${path.drop(1).joinToString("/") { if (it.toLongOrNull() != null) "#" else it }}"
        when (route) {
            "POST auth/register" -> return register(text("username"), text("password"), text("invitationCode"))
            "POST auth/login" -> return login(text("username"), text("password"))
            "POST auth/refresh" -> {
                val user = refreshTokens.remove(text("refreshToken") ?: "") ?: throw Refused(401, "登录已过期")
                return ok(issueTokens(user))
            }
        }
        val user = header("Authorization")?.removePrefix("Bearer ")?.let(accessTokens::get)
            ?: throw Refused(401, "请先登录")
        when (route) {
            "GET vault/status" -> return ok(VaultStatus(user.pins[0] != null))
            "POST vault/verify-password" -> { checkPassword(user, text("password")); return ok() }
            "POST vault/initialize" -> {
                checkPassword(user, text("password"))
                if (user.pins[0] != null) throw Refused(409, "保险库已初始化")
                return ok(createSpace(user, 0, text("pin")))
            }
            "POST vault/second" -> {
                checkPassword(user, text("password"))
                if (user.pins[0] == null) throw Refused(409, "请先初始化保险库")
                if (user.pins[1] != null) throw Refused(409, "第二空间已存在")
                if (text("pin") == user.pins[0]) throw Refused(409, "PIN 不能与第一空间相同")
                return ok(createSpace(user, 1, text("pin")))
            }
            "POST vault/unlock" -> {
                val slot = user.pins.indexOf(text("pin")).takeIf { it >= 0 && text("pin") != null }
                    ?: throw Refused(403, "PIN 错误")
                val space = user.spaces[slot]!!
                val token = randomHex()
                val expiresAt = System.currentTimeMillis() + vaultTtlMs
                vaultGrants[token] = Grant(space, expiresAt)
                return ok(VaultUnlock(space.id, token, expiresAt, slot))
            }
            "GET rss-sources" -> return ok(user.sources)
            "POST rss-sources" -> {
                val url = text("url")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw Refused(400, "地址不能为空")
                val source = RssSource(nextId++, text("name")?.takeIf { it.isNotBlank() } ?: url, url)
                user.sources += source
                return ok(source)
            }
            "DELETE rss-sources/#" -> {
                if (!user.sources.removeIf { it.id == id(2) }) throw Refused(404, "订阅源不存在")
                return ok()
            }
            "PATCH rss-sources/#/default" -> {
                if (user.sources.none { it.id == id(2) }) throw Refused(404, "订阅源不存在")
                user.sources.replaceAll { it.copy(defaultSource = it.id == id(2)) }
                return ok()
            }
        }
        if (route.startsWith("POST upload/#/")) return uploadWithGrant(user, id(2), path, header, raw)
        val grant = vaultGrants[header("X-Vault-Token") ?: ""]
            ?.takeIf { it.space.owner === user && it.expiresAt > System.currentTimeMillis() }
            ?: throw Refused(403, "请重新解锁")
        val space = grant.space
        return when (route) {
            "GET folders" -> ok(space.folders.filter { it.parentId == query["parentId"]?.toLong() })
            "POST folders" -> {
                val parent = number("parentId")?.also { folder(space, it) }
                val folder = Folder(nextId++, name(text("name")), parent)
                space.folders += folder
                ok(folder)
            }
            "PATCH folders/#/rename" -> {
                val folder = folder(space, id(2))
                space.folders[space.folders.indexOf(folder)] = folder.copy(name = name(text("name")))
                ok()
            }
            "PATCH folders/#/move" -> {
                val folder = folder(space, id(2))
                var target = number("parentId")
                while (target != null) {
                    if (target == folder.id) throw Refused(400, "不能移动到自身或其子文件夹")
                    target = folder(space, target).parentId
                }
                space.folders[space.folders.indexOf(folder)] = folder.copy(parentId = number("parentId"))
                ok()
            }
            "GET files" -> ok(space.files.map { it.meta }.filter {
                val wanted = query["folderId"]?.toLong()
                wanted == null || it.folderId == wanted.takeIf { id -> id != -1L }
            })
            "PATCH files/#/rename" -> file(space, id(2)).run { meta = meta.copy(name = name(text("name"))); ok() }
            "PATCH files/#/move" -> file(space, id(2)).run {
                meta = meta.copy(folderId = number("folderId")?.also { folder(space, it) }); ok()
            }
            "PATCH files/#/rotation" -> file(space, id(2)).run {
                meta = meta.copy(rotationDegrees = number("rotationDegrees")?.toInt() ?: 0); ok()
            }
            "DELETE files/#" -> { space.files.remove(file(space, id(2))); ok() }
            "GET files/#/stream" -> stream(file(space, id(2)), header("X-KEK"), header("Range"))
            "POST upload/init" -> {
                val kek = header("X-KEK") ?: throw Refused(400, "缺少密钥")
                number("folderId")?.let { folder(space, it) }
                val size = number("fileSize") ?: throw Refused(400, "缺少文件大小")
                val task = Task(nextId++, space, json, kek, FileUtils.calcChunkCount(size), randomHex())
                tasks[task.id] = task
                ok(status(task))
            }
            "GET upload/#/status" -> ok(status(task(space, id(2))))
            else -> throw Refused(404, "未找到")
        }
    }

    private fun register(username: String?, password: String?, code: String?): Reply {
        if (username.isNullOrBlank() || password.isNullOrEmpty()) throw Refused(400, "用户名和密码不能为空")
        if (code !in invitationCodes) throw Refused(403, "邀请码无效")
        if (users.any { it.name == username }) throw Refused(409, "用户名已存在")
        val user = User(nextId++, username, password, randomHex())
        users += user
        return ok(issueTokens(user))
    }

    private fun login(username: String?, password: String?): Reply {
        val user = users.firstOrNull { it.name == username } ?: throw Refused(404, "账号不存在", 40401)
        if (user.password != password) throw Refused(401, "用户名或密码错误")
        return ok(issueTokens(user))
    }

    private fun issueTokens(user: User): LoginResponse {
        val access = randomHex()
        val refresh = randomHex()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return LoginResponse(access, refresh, user.id, user.saltHex)
    }

    private fun checkPassword(user: User, password: String?) {
        if (password != user.password) throw Refused(403, "账户密码错误")
    }

    private fun createSpace(user: User, slot: Int, pin: String?): Nothing? {
        if (pin == null || !Regex("\\d{6}").matches(pin)) throw Refused(400, "PIN 必须为 6 位数字")
        user.pins[slot] = pin
        user.spaces[slot] = Space(nextId++, user, slot)
        return null
    }

    private fun name(value: String?) = value?.trim().takeUnless { it.isNullOrEmpty() } ?: throw Refused(400, "名称不能为空")
    private fun folder(space: Space, id: Long) = space.folders.firstOrNull { it.id == id } ?: throw Refused(404, "文件夹不存在")
    private fun file(space: Space, id: Long) = space.files.firstOrNull { it.meta.id == id } ?: throw Refused(404, "文件不存在")
    private fun task(space: Space, id: Long) = tasks[id]?.takeIf { it.space === space } ?: throw Refused(404, "上传任务不存在")

    private fun status(task: Task) = InitUploadResponse(
        task.id, task.totalChunks, task.chunks.keys.toList(),
        if (task.fileId != null) "DONE" else "UPLOADING", task.token,
    )

    /** chunk and complete carry the account token and the task's X-Upload-Token, no vault token. */
    private fun uploadWithGrant(user: User, taskId: Long, path: List<String>, header: (String) -> String?, raw: ByteArray): Reply {
        val task = tasks[taskId]?.takeIf { it.space.owner === user && it.token == header("X-Upload-Token") }
            ?: throw Refused(403, "上传授权无效")
        if (header("X-KEK") != task.kekHex) throw Refused(403, "密钥不匹配")
        if (path.getOrNull(3) == "chunk") {
            val index = path.getOrNull(4)?.toIntOrNull()?.takeIf { it in 0 until task.totalChunks }
                ?: throw Refused(400, "分片序号无效")
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
                ?.takeIf { it.isNotEmpty() } ?: throw Refused(400, "缺少分片")
            MultipartReader(Buffer().write(raw), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: throw Refused(400, "缺少分片")
                    if (part.headers["Content-Disposition"]?.contains("name=\"chunk\"") == true) {
                        task.chunks[index] = part.body.readByteArray()
                        break
                    }
                }
            }
            return ok()
        }
        if (path.getOrNull(3) != "complete") throw Refused(404, "未找到")
        task.fileId?.let { return ok(it) }
        if (task.chunks.size != task.totalChunks) throw Refused(400, "分片未传完")
        val bytes = ByteArrayOutputStream().apply { task.chunks.values.forEach(::write) }.toByteArray()
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val body = task.body
        if (bytes.size.toLong() != body.get("fileSize").asLong || !md5.equals(body.get("fileMd5")?.asString, true)) {
            throw Refused(400, "文件校验失败")
        }
        val meta = FileMeta(
            nextId++, body.get("fileName").asString, bytes.size.toLong(),
            body.get("mimeType")?.takeUnless { it.isJsonNull }?.asString,
            body.get("folderId")?.takeUnless { it.isJsonNull }?.asLong, "ACTIVE", Instant.now().toString(),
        )
        task.space.files += StoredFile(meta, bytes, task.kekHex)
        task.fileId = meta.id
        return ok(meta.id)
    }

    private fun stream(file: StoredFile, kekHex: String?, range: String?): Reply {
        if (kekHex != file.kekHex) throw Refused(403, "密钥不匹配")
        val size = file.bytes.size
        val type = mapOf("Content-Type" to (file.meta.mimeType ?: "application/octet-stream"), "Accept-Ranges" to "bytes")
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) } ?: return Reply(200, file.bytes, type)
        val start = match.groupValues[1].toInt()
        val end = (match.groupValues[2].toIntOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        if (start > end) return Reply(416, ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
        return Reply(206, file.bytes.copyOfRange(start, end + 1), type + ("Content-Range" to "bytes $start-$end/$size"))
    }

    private fun site(relative: String): Reply {
        val root = siteDir?.canonicalFile ?: throw Refused(404, "未找到")
        val file = File(root, relative).canonicalFile
        if (!file.path.startsWith(root.path) || !file.isFile) throw Refused(404, "未找到")
        val type = when (file.extension) {
            "xml", "rss" -> "application/rss+xml; charset=utf-8"
            "html", "htm" -> "text/html; charset=utf-8"
            else -> "application/octet-stream"
        }
        return Reply(200, file.readBytes(), mapOf("Content-Type" to type))
    }

    private fun randomHex() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
