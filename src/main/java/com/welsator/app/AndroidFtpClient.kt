/*
 * Keeps a map of open FTP, FTPS and SFTP connections keyed by connection id, and turns browse,
 * file and transfer requests on remote URIs into calls on them, answering mostly with JSON
 * objects. connect builds a ConnConfig from JSON, opens the link through openFtp or openSftp and
 * registers a ManagedSession. Each remote operation parses its URI with parseRemoteUri to find the
 * session, then runs inside withFtp or withSftp, which hold that session's lock and reopen a
 * dropped link before retrying. Paths in results are built by buildRemoteUri, so outputs can be
 * passed back in as inputs. disconnect removes a session and closes its clients, after which calls
 * on that id fail as disconnected.
 */
package com.welsator.app

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPSClient
import org.apache.commons.net.util.TrustManagerUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

/**
 * FTP/FTPS (Apache Commons Net) and SFTP (JSch) client. Every operation runs
 * over a connection opened by [connect].
 *
 * Remote paths are URIs of the form <scheme><connId>/remote/path/here, e.g.
 *   ftp://<connId>/remote/path/here
 * <connId> is the id of the connection (a URL-encoded path segment), so a
 * single open connection exposes a whole filesystem tree.
 */
class AndroidFtpClient(private val cacheRoot: File) {

    /**
     * Settings of one connection as connect resolves them from JSON. openFtp and openSftp read
     * only these fields, and a reconnect reuses the stored instance, so changing a connection's
     * settings means calling connect again.
     */
    data class ConnConfig(
        val id: String,
        val name: String,
        val protocol: String,
        val host: String,
        val port: Int,
        val user: String,
        val password: String,
        val privateKey: String?,       // SFTP key auth: private key text
        val passphrase: String?,       // optional passphrase for an encrypted private key
        val secureMode: String,        // "none" | "explicit" | "implicit" for FTP
        val initialPath: String,
        val anonymous: Boolean
    )

    /**
     * One registered connection. For FTP only ftpClient is set, for SFTP only sshSession and
     * sftpChannel. ensureFtp and ensureSftp replace these fields when a link drops, which is why
     * they are vars while config stays fixed.
     */
    private class ManagedSession(
        val config: ConnConfig,
        val connectedAt: Long,
        var ftpClient: FTPClient? = null,
        var sshSession: Session? = null,
        var sftpChannel: ChannelSftp? = null
    ) {
        /**
         * Monitor held by withFtp, withSftp and disconnect, so calls from different threads on one
         * connection never interleave their commands on its client or channel.
         */
        val lock = Any()
    }

    /**
     * Keyed by ConnConfig.id, the same id that forms the host part of each remote URI. Being a
     * concurrent map, registering, removing and looking up sessions need no lock of their own;
     * each session's lock only guards its clients.
     */
    private val sessions = ConcurrentHashMap<String, ManagedSession>()

    // ---- URI helpers ----

    fun parseRemoteUri(uri: String): Triple<String, String, String> {
        val normalized = AndroidFileUtils.normalizePath(uri)
        val protocol = if (normalized.startsWith("sftp://")) "sftp://" else "ftp://"
        val rest = normalized.substring(protocol.length)
        val slash = rest.indexOf('/')
        val connectionId = if (slash == -1) rest else rest.substring(0, slash)
        val remotePath = if (slash == -1) {
            "/"
        } else {
            val decoded = rest.substring(slash).split('/')
                .filter { it.isNotEmpty() }
                .map { AndroidFileUtils.urlDecodeSegment(it) }
            if (decoded.isNotEmpty()) "/" + decoded.joinToString("/") else "/"
        }
        return Triple(protocol, AndroidFileUtils.urlDecodeSegment(connectionId), remotePath)
    }

    fun buildRemoteUri(connId: String, remotePath: String, protocol: String): String {
        val scheme = if (protocol == "sftp") "sftp://" else "ftp://"
        val encodedId = AndroidFileUtils.urlEncodeSegment(connId)
        val segments = remotePath.split('/')
            .filter { it.isNotEmpty() }
            .map { AndroidFileUtils.urlEncodeSegment(it) }
        val encodedPath = if (segments.isEmpty()) "/" else segments.joinToString("/", prefix = "/")
        return "$scheme$encodedId$encodedPath"
    }

    /**
     * Joins with exactly one slash: ("/", "a") gives /a and ("/x/", "a") gives /x/a. An empty dir
     * is treated as root.
     */
    private fun posixJoin(dir: String, name: String): String {
        if (dir.isEmpty() || dir == "/") return "/$name"
        return "${dir.trimEnd('/')}/$name"
    }

    /**
     * Parent of a slash path after trailing slashes are trimmed: /a/b/ gives /a; /a gives /
     * because its only slash is at index 0; a name with no slash also gives /.
     */
    private fun posixDirname(p: String): String {
        val trimmed = p.trimEnd('/')
        val idx = trimmed.lastIndexOf('/')
        return if (idx <= 0) "/" else trimmed.substring(0, idx)
    }

    /**
     * Last segment after trailing slashes are trimmed: /a/b/ gives b, while / trims to an empty
     * string and returns it, which downloadToTempCache replaces with "file".
     */
    private fun posixBasename(p: String): String {
        val trimmed = p.trimEnd('/')
        val idx = trimmed.lastIndexOf('/')
        return if (idx == -1) trimmed else trimmed.substring(idx + 1)
    }

    // ---- Connection factories ----

    private fun openFtp(cfg: ConnConfig): FTPClient {
        // Opens and logs in one control connection for cfg. Implicit mode starts TLS as soon as
        // the socket connects, explicit mode upgrades a plain connection during connect; any other
        // secureMode value gets a plain FTPClient.
        val client: FTPClient = when (cfg.secureMode) {
            "implicit" -> FTPSClient(true).also { configureTls(it) }
            "explicit" -> FTPSClient(false).also { configureTls(it) }
            else -> FTPClient()
        }
        // Timeouts are in milliseconds: 15 s to open the socket, then 20 s for socket reads once
        // connected.
        client.connectTimeout = 15_000
        client.defaultTimeout = 20_000
        client.controlEncoding = "UTF-8"
        client.connect(cfg.host, cfg.port)
        // The anonymous flag or a blank user logs in as anonymous; with the flag the password is
        // empty, otherwise cfg.password is sent as is, even for a blank user.
        val loginUser = if (cfg.anonymous) "anonymous" else cfg.user.ifBlank { "anonymous" }
        val loginPass = if (cfg.anonymous) "" else cfg.password
        // A refused login, or a login or setup step that throws, closes the connection before the
        // error goes on.
        try {
            if (!client.login(loginUser, loginPass)) {
                val replyText = client.replyString?.trim() ?: "Authentication failed"
                throw Exception("FTP login failed: $replyText")
            }
            if (client is FTPSClient) {
                try {
                    // PBSZ 0 then PROT P ask the server to protect the data channel as well, and
                    // PBSZ has to come first. A server that rejects them is tolerated, so the
                    // session continues with whatever data protection the server kept.
                    client.execPBSZ(0)
                    client.execPROT("P")
                } catch (_: Exception) {}
            }
            // Passive mode has the client open each data connection to the server, and binary type
            // keeps file bytes unchanged; both are reapplied on every reconnect because ensureFtp
            // goes through openFtp again.
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
        } catch (e: Exception) {
            try { client.disconnect() } catch (_: Exception) {}
            throw e
        }
        return client
    }

    private fun configureTls(client: FTPSClient) {
        client.trustManager = TrustManagerUtils.getDefaultTrustManager(null)
        client.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    }

    /**
     * Returns a connected SSH session and an SFTP channel opened on it; callers keep both in a
     * ManagedSession, and disconnect or ensureSftp closes them.
     */
    private fun openSftp(cfg: ConnConfig): Pair<Session, ChannelSftp> {
        val jsch = JSch()
        val privateKeyPem = cfg.privateKey
        if (!privateKeyPem.isNullOrBlank()) {
            // The key text is loaded from memory under a fixed identity name with no separate
            // public key; the passphrase bytes are passed only when one is set, so an unencrypted
            // key goes in with null.
            jsch.addIdentity(
                "welsator-key",
                privateKeyPem.trim().toByteArray(Charsets.UTF_8),
                null,
                if (cfg.passphrase.isNullOrEmpty()) null else cfg.passphrase.toByteArray(Charsets.UTF_8)
            )
        }
        val loginUser = if (cfg.anonymous) "anonymous" else cfg.user.ifBlank { "anonymous" }
        val session = jsch.getSession(loginUser, cfg.host, cfg.port)
        val sshConfig = Properties().apply {
            put("StrictHostKeyChecking", "no")
            put(
                "PreferredAuthentications",
                when {
                    // Auth order: public key first when a key is given, the none method first for
                    // anonymous logins, otherwise password first.
                    !cfg.privateKey.isNullOrBlank() -> "publickey,password,keyboard-interactive,none"
                    cfg.anonymous -> "none,password,keyboard-interactive"
                    else -> "password,keyboard-interactive,publickey,none"
                }
            )
        }
        session.setConfig(sshConfig)
        if (!cfg.anonymous && cfg.password.isNotEmpty()) {
            session.setPassword(cfg.password)
        } else if (cfg.anonymous) {
            session.setPassword("")
        }
        // A keepalive goes out every 15 s of silence; connect then waits up to 18 s for the
        // handshake and authentication, and the channel below up to 15 s.
        session.serverAliveInterval = 15_000
        session.connect(18_000)
        // A channel that fails to open closes the connected session before the error goes on.
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(15_000)
            return session to channel
        } catch (e: Exception) {
            session.disconnect()
            throw e
        }
    }

    // ---- Per-connection operation wrappers (serialize + reconnect-on-drop) ----

    private fun <T> withFtp(connId: String, block: (FTPClient) -> T): T {
        // Looks up the session, then runs block under its lock on a live client. On any exception
        // the client is closed and dropped, and block runs once more on a fresh connection from
        // ensureFtp; a second failure propagates. A block can therefore run twice, and an error
        // that has nothing to do with the link, such as a missing file, is retried once before it
        // reaches the caller.
        val session = sessions[connId] ?: throw Exception("FTP connection \"$connId\" is disconnected.")
        return synchronized(session.lock) {
            try {
                block(ensureFtp(session))
            } catch (err: Exception) {
                try { session.ftpClient?.disconnect() } catch (_: Exception) {}
                session.ftpClient = null
                block(ensureFtp(session))
            }
        }
    }

    /**
     * Reuses the client only when it is connected and answers a NOOP; otherwise it closes it if
     * still connected and opens a new one from the stored config.
     */
    private fun ensureFtp(session: ManagedSession): FTPClient {
        session.ftpClient?.let { existing ->
            if (existing.isConnected) {
                try {
                    if (existing.sendNoOp()) return existing
                } catch (_: Exception) {}
                try { existing.disconnect() } catch (_: Exception) {}
            }
        }
        val fresh = openFtp(session.config)
        session.ftpClient = fresh
        return fresh
    }

    private fun <T> withSftp(connId: String, block: (ChannelSftp) -> T): T {
        // Unlike withFtp, retries only when the link looks dead after the failure: the channel or
        // session is missing or disconnected, or the message contains "closed" in any case. Then
        // both are closed and cleared and block runs once on a fresh link; other errors, such as a
        // missing path, propagate at once.
        val session = sessions[connId] ?: throw Exception("SFTP connection \"$connId\" is disconnected.")
        return synchronized(session.lock) {
            try {
                block(ensureSftp(session))
            } catch (err: Exception) {
                val msg = err.message.orEmpty()
                val looksDead = session.sftpChannel == null
                    || session.sftpChannel?.isConnected != true
                    || session.sshSession == null
                    || session.sshSession?.isConnected != true
                    || msg.contains("closed", ignoreCase = true)
                if (looksDead) {
                    try { session.sftpChannel?.disconnect() } catch (_: Exception) {}
                    try { session.sshSession?.disconnect() } catch (_: Exception) {}
                    session.sftpChannel = null
                    session.sshSession = null
                    block(ensureSftp(session))
                } else {
                    throw err
                }
            }
        }
    }

    /**
     * Reuses the channel only when both the channel and its SSH session report connected;
     * otherwise closes whatever is left and stores a new pair from openSftp.
     */
    private fun ensureSftp(session: ManagedSession): ChannelSftp {
        if (session.sftpChannel?.isConnected == true && session.sshSession?.isConnected == true) {
            return session.sftpChannel!!
        }
        try { session.sftpChannel?.disconnect() } catch (_: Exception) {}
        try { session.sshSession?.disconnect() } catch (_: Exception) {}
        val (fresh, channel) = openSftp(session.config)
        session.sshSession = fresh
        session.sftpChannel = channel
        return channel
    }

    // ---- Connection lifecycle ----

    fun connect(cfgJson: JSONObject): JSONObject {
        // Resolves a ConnConfig from loosely typed JSON, opens the link, registers it and returns
        // {ok, connection} or {ok: false, error}; failures are reported in the result, not thrown.
        // A missing host stops before any network access.
        val host = cfgJson.optString("host", "").trim()
        if (host.isEmpty()) {
            return JSONObject().put("ok", false).put("error", "Host address is required.")
        }
        // Any protocol other than exactly "sftp" means FTP. For FTP, secure may be the string
        // "implicit" or boolean true for explicit TLS; anything else, including false or the
        // string "explicit", gives none.
        val protocol = if (cfgJson.optString("protocol", "ftp") == "sftp") "sftp" else "ftp"
        val secureRaw = cfgJson.opt("secure")
        val secureMode = when {
            protocol == "sftp" -> "sftp"
            secureRaw == "implicit" -> "implicit"
            secureRaw == true -> "explicit"
            else -> "none"
        }
        // Explicit FTPS shares port 21 with plain FTP, implicit FTPS uses 990 and SFTP 22. A port
        // of zero or less falls back to these, e.g. port -1 with secure true gives 21.
        val defaultPort = when {
            secureMode == "sftp" -> 22
            secureMode == "implicit" -> 990
            else -> 21
        }
        val port = cfgJson.optInt("port", defaultPort).takeIf { it > 0 } ?: defaultPort
        val name = cfgJson.optString("name", "").trim().ifEmpty { host }
        // Without an explicit id the id is name:port, and any character outside letters, digits
        // and . _ : @ - becomes a dash: name "My Server" on port 21 gives My-Server:21. Connecting
        // again with the same id replaces the earlier connection.
        val explicitId = cfgJson.optString("id", "").trim()
        val id = (explicitId.ifEmpty { "$name:$port" })
            .replace(Regex("[^A-Za-z0-9._:@-]"), "-")
        // A blank path becomes / and a relative one gains a leading slash, e.g. docs/in becomes
        // /docs/in. It only feeds rootPath; no directory change is made on the server.
        val initialPath = cfgJson.optString("initialPath", "/").trim()
            .ifEmpty { "/" }
            .let { if (it.startsWith("/")) it else "/$it" }
        // anonymous overrides user and password. A blank private key becomes null, while the
        // passphrase becomes null only when empty, so a whitespace passphrase is kept.
        val anonymous = cfgJson.optBoolean("anonymous", false)
        val user = if (anonymous) "anonymous" else cfgJson.optString("user", "")
        val password = if (anonymous) "" else cfgJson.optString("password", "")
        val privateKey = cfgJson.optString("privateKey", "").ifBlank { null }
        val passphrase = cfgJson.optString("passphrase", "").ifEmpty { null }

        val cfg = ConnConfig(
            id = id,
            name = name,
            protocol = protocol,
            host = host,
            port = port,
            user = user,
            password = password,
            privateKey = privateKey,
            passphrase = passphrase,
            secureMode = secureMode,
            initialPath = initialPath,
            anonymous = anonymous
        )

        // A session already registered under this id is closed before the new link opens, so it is
        // gone even when this connect then fails.
        disconnect(id)

        // The session is registered only after the link and login succeed, so a failed attempt
        // leaves no entry in sessions.
        return try {
            val now = System.currentTimeMillis()
            val managed = if (protocol == "sftp") {
                val (sshSession, channel) = openSftp(cfg)
                ManagedSession(cfg, now, sshSession = sshSession, sftpChannel = channel)
            } else {
                ManagedSession(cfg, now, ftpClient = openFtp(cfg))
            }
            sessions[id] = managed
            JSONObject()
                .put("ok", true)
                .put("connection", sessionToJson(managed))
        } catch (err: Exception) {
            // The error text falls back to the exception's class name when the exception has no
            // message.
            JSONObject().put("ok", false).put("error", err.message ?: err.javaClass.simpleName)
        }
    }

    /**
     * Public view of a session without password or key. secure is reported as true for explicit
     * FTPS and for SFTP, "implicit" for implicit FTPS and false otherwise, the same forms connect
     * accepts for FTP.
     */
    private fun sessionToJson(s: ManagedSession): JSONObject = JSONObject().apply {
        put("id", s.config.id)
        put("name", s.config.name)
        put("protocol", s.config.protocol)
        put("host", s.config.host)
        put("port", s.config.port)
        put("user", if (s.config.anonymous) "anonymous" else s.config.user.ifBlank { "anonymous" })
        put(
            "secure",
            when (s.config.secureMode) {
                "explicit", "sftp" -> true
                "implicit" -> "implicit"
                else -> false
            }
        )
        put("rootPath", buildRemoteUri(s.config.id, s.config.initialPath, s.config.protocol))
        put("connectedAt", s.connectedAt)
    }

    /**
     * Removes the session first, so new calls on this id fail as disconnected, then takes its lock
     * so an operation already running finishes before the clients close. Each close step swallows
     * its own error so one dead client doesn't stop the others; an unknown id does nothing.
     */
    fun disconnect(connId: String) {
        val session = sessions.remove(connId) ?: return
        synchronized(session.lock) {
            try { session.ftpClient?.logout() } catch (_: Exception) {}
            try { session.ftpClient?.disconnect() } catch (_: Exception) {}
            try { session.sftpChannel?.disconnect() } catch (_: Exception) {}
            try { session.sshSession?.disconnect() } catch (_: Exception) {}
        }
    }

    fun disconnectAll() {
        // Copies the keys first so disconnect can remove entries while the ids are walked.
        sessions.keys.toList().forEach { disconnect(it) }
    }

    /**
     * Snapshot of the registered sessions in the map's iteration order, each in the sessionToJson
     * form.
     */
    fun listConnections(): JSONArray = JSONArray().also { arr ->
        sessions.values.forEach { arr.put(sessionToJson(it)) }
    }

    // ---- Browsing / metadata ----

    private fun ftpFileToEntry(connId: String, remoteDir: String, f: FTPFile): JSONObject {
        // Maps one FTP listing entry to the listing JSON shape. The listing gives a single
        // timestamp, so it fills created, modified and accessed times, with 0 when the server sent
        // none; a negative size becomes 0, directories report 0, and hidden means a leading dot.
        val isDir = f.isDirectory
        val name = f.name
        val ext = if (isDir) "" else AndroidFileUtils.getExtension(name)
        val (category, typeLabel) = AndroidFileUtils.classifyFile(name, ext, isDir)
        val millis = f.timestamp?.timeInMillis ?: 0L
        return JSONObject().apply {
            put("name", name)
            put("path", buildRemoteUri(connId, posixJoin(remoteDir, name), "ftp"))
            put("extension", ext)
            put("isDirectory", isDir)
            put("isSymlink", f.isSymbolicLink)
            put("isHidden", name.startsWith("."))
            put("isSystem", false)
            put("isReadOnly", false)
            put("size", if (isDir) 0L else f.size.coerceAtLeast(0L))
            put("createdAt", millis)
            put("modifiedAt", millis)
            put("accessedAt", millis)
            put("category", category)
            put("typeLabel", typeLabel)
        }
    }

    /**
     * SFTP counterpart of ftpFileToEntry. The attribute times are seconds and are scaled to
     * milliseconds, e.g. mTime 60 gives 60000. With no creation time available, createdAt takes
     * mtime, and an access time of 0 falls back to mtime as well.
     */
    private fun sftpEntryToJson(connId: String, remoteDir: String, entry: ChannelSftp.LsEntry): JSONObject {
        val attrs = entry.attrs
        val isDir = attrs.isDir
        val name = entry.filename
        val ext = if (isDir) "" else AndroidFileUtils.getExtension(name)
        val (category, typeLabel) = AndroidFileUtils.classifyFile(name, ext, isDir)
        val mtime = attrs.mTime.toLong() * 1000L
        val atime = attrs.aTime.toLong() * 1000L
        return JSONObject().apply {
            put("name", name)
            put("path", buildRemoteUri(connId, posixJoin(remoteDir, name), "sftp"))
            put("extension", ext)
            put("isDirectory", isDir)
            put("isSymlink", attrs.isLink)
            put("isHidden", name.startsWith("."))
            put("isSystem", false)
            put("isReadOnly", false)
            put("size", if (isDir) 0L else attrs.size.coerceAtLeast(0L))
            put("createdAt", mtime)
            put("modifiedAt", mtime)
            put("accessedAt", if (atime > 0) atime else mtime)
            put("category", category)
            put("typeLabel", typeLabel)
        }
    }

    /**
     * Lists one remote directory, skipping . and .. and, unless includeHidden, names starting with
     * a dot. Errors don't throw: the result still carries path and parentPath, plus whatever
     * entries were collected before the failure and an error message.
     */
    fun listDirectory(uri: String, includeHidden: Boolean): JSONObject {
        val normalized = AndroidFileUtils.normalizePath(uri)
        val (protocol, connId, remotePath) = parseRemoteUri(normalized)
        val entries = JSONArray()
        try {
            if (protocol == "sftp://") {
                withSftp(connId) { channel ->
                    for (l in channel.ls(remotePath)) {
                        val nm = l.filename
                        if (nm == "." || nm == "..") continue
                        if (!includeHidden && nm.startsWith(".")) continue
                        entries.put(sftpEntryToJson(connId, remotePath, l))
                    }
                }
            } else {
                withFtp(connId) { client ->
                    val files = client.listFiles(remotePath)
                    for (f in files) {
                        // Entries whose name is null are skipped rather than reported.
                        val nm = f.name ?: continue
                        if (nm == "." || nm == "..") continue
                        if (!includeHidden && nm.startsWith(".")) continue
                        entries.put(ftpFileToEntry(connId, remotePath, f))
                    }
                }
            }
            return JSONObject().apply {
                put("path", normalized)
                put("entries", entries)
                // JSONObject.NULL is stored when there is no parent, so the parentPath key is
                // present in every result.
                put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
            }
        } catch (err: Exception) {
            return JSONObject().apply {
                put("path", normalized)
                put("entries", entries)
                put("parentPath", AndroidFileUtils.getParentPath(normalized) ?: JSONObject.NULL)
                put("error", err.message ?: "Unable to list remote directory")
            }
        }
    }

    /** Subfolders only, sorted by name. */
    fun listSubfolders(uri: String, includeHidden: Boolean): JSONArray {
        // Builds on listDirectory, so a listing error is dropped here and only the entries that
        // came back are filtered; an empty array results when there are none.
        val full = listDirectory(uri, includeHidden).optJSONArray("entries") ?: return JSONArray()
        val items = ArrayList<JSONObject>()
        for (i in 0 until full.length()) {
            val entry = full.getJSONObject(i)
            if (entry.optBoolean("isDirectory", false)) items.add(entry)
        }
        if (items.size > 1) {
            // Sorted with JsonNameComparator; zero or one item needs no sort.
            items.sortWith(JsonNameComparator())
        }
        val result = JSONArray()
        items.forEach { result.put(it) }
        return result
    }

    // ---- File download ----

    /**
     * Downloads a remote file into the cache directory and returns the local
     * [File], or null if no file was written.
     */
    fun downloadToTempCache(uri: String): File? {
        // Each URI gets its own cache directory named by the first 6 bytes of the SHA-1 of the
        // URI, 12 hex digits, and the file keeps the remote basename, so the same URI always maps
        // to the same local file and a later download overwrites it. Unlike the JSON-returning
        // methods, errors propagate as exceptions.
        val (protocol, connId, remotePath) = parseRemoteUri(uri)
        val baseName = posixBasename(remotePath).ifEmpty { "file" }
        val digest = MessageDigest.getInstance("SHA-1")
        val hash = digest.digest(uri.toByteArray(Charsets.UTF_8)).take(6).joinToString("") { "%02x".format(it) }
        val dir = File(cacheRoot, "remote-cache/$hash").apply { mkdirs() }
        val local = File(dir, baseName)

        if (protocol == "sftp://") {
            withSftp(connId) { channel ->
                local.outputStream().use { channel.get(remotePath, it) }
            }
        } else {
            withFtp(connId) { client ->
                local.outputStream().use { out ->
                    if (!client.retrieveFile(remotePath, out)) {
                        // retrieveFile reports a server refusal by returning false, so the reply
                        // text is raised as an exception, which also makes withFtp retry once on a
                        // fresh connection.
                        throw Exception("FTP download failed: ${client.replyString?.trim()}")
                    }
                }
            }
        }
        return if (local.exists()) local else null
    }

    // ---- File management ----

    fun createFolder(parentUri: String, name: String): JSONObject {
        // The name is trimmed and joined under the parent path, and the ok result carries the new
        // folder's URI. A false return from makeDirectory is raised as an exception so FTP
        // refusals are reported the same way as SFTP errors.
        val (protocol, connId, remotePath) = parseRemoteUri(parentUri)
        val trimmed = name.trim()
        val newPath = posixJoin(remotePath, trimmed)
        return try {
            if (protocol == "sftp://") {
                withSftp(connId) { channel -> channel.mkdir(newPath) }
                JSONObject().put("ok", true).put("path", buildRemoteUri(connId, newPath, "sftp"))
            } else {
                withFtp(connId) { client ->
                    if (!client.makeDirectory(newPath)) {
                        throw Exception(client.replyString?.trim() ?: "MKD failed")
                    }
                }
                JSONObject().put("ok", true).put("path", buildRemoteUri(connId, newPath, "ftp"))
            }
        } catch (err: Exception) {
            JSONObject().put("ok", false).put("error", err.message ?: "Create folder failed")
        }
    }

    /**
     * Writes content as UTF-8 to a new file under the parent path. Neither branch checks whether
     * the name is already taken before uploading.
     */
    fun createFile(parentUri: String, name: String, content: String): JSONObject {
        val (protocol, connId, remotePath) = parseRemoteUri(parentUri)
        val trimmed = name.trim()
        val newPath = posixJoin(remotePath, trimmed)
        val bytes = content.toByteArray(Charsets.UTF_8)
        return try {
            if (protocol == "sftp://") {
                withSftp(connId) { channel ->
                    ByteArrayInputStream(bytes).use { channel.put(it, newPath) }
                }
                JSONObject().put("ok", true).put("path", buildRemoteUri(connId, newPath, "sftp"))
            } else {
                withFtp(connId) { client ->
                    ByteArrayInputStream(bytes).use { input ->
                        if (!client.storeFile(newPath, input)) {
                            throw Exception(client.replyString?.trim() ?: "STOR failed")
                        }
                    }
                }
                JSONObject().put("ok", true).put("path", buildRemoteUri(connId, newPath, "ftp"))
            }
        } catch (err: Exception) {
            JSONObject().put("ok", false).put("error", err.message ?: "Create file failed")
        }
    }

    fun renameItem(oldUri: String, newName: String): JSONObject {
        val (protocol, connId, oldPath) = parseRemoteUri(oldUri)
        // The new name stays in the old item's directory: /a/b.txt renamed to c.txt gives
        // /a/c.txt. Renaming to the same name skips the existence check and goes straight to the
        // server.
        val newPath = posixJoin(posixDirname(oldPath), newName.trim())
        return try {
            if (protocol == "sftp://") {
                withSftp(connId) { channel ->
                    // JSch renames with posix-rename where the server offers it, which replaces an
                    // existing item, so a taken name is refused first.
                    if (newPath != oldPath && runCatching { channel.lstat(newPath) }.isSuccess) {
                        throw Exception("An item named \"${newName.trim()}\" already exists.")
                    }
                    channel.rename(oldPath, newPath)
                }
                JSONObject().put("ok", true).put("newPath", buildRemoteUri(connId, newPath, "sftp"))
            } else {
                withFtp(connId) { client ->
                    // Servers commonly let RNTO replace an existing item, so a taken name is
                    // refused first.
                    if (newPath != oldPath && client.listFiles(posixDirname(newPath)).any { it.name == posixBasename(newPath) }) {
                        throw Exception("An item named \"${newName.trim()}\" already exists.")
                    }
                    if (!client.rename(oldPath, newPath)) {
                        throw Exception(client.replyString?.trim() ?: "Rename failed")
                    }
                }
                JSONObject().put("ok", true).put("newPath", buildRemoteUri(connId, newPath, "ftp"))
            }
        } catch (err: Exception) {
            JSONObject().put("ok", false).put("error", err.message ?: "Rename failed")
        }
    }

    /** Overwrites a remote file with the given text (UTF-8). */
    fun saveTextFile(uri: String, content: String): JSONObject {
        val (protocol, connId, remotePath) = parseRemoteUri(uri)
        val bytes = content.toByteArray(Charsets.UTF_8)
        return try {
            if (protocol == "sftp://") {
                withSftp(connId) { channel ->
                    ByteArrayInputStream(bytes).use { channel.put(it, remotePath) }
                }
            } else {
                withFtp(connId) { client ->
                    ByteArrayInputStream(bytes).use { input ->
                        if (!client.storeFile(remotePath, input)) {
                            throw Exception(client.replyString?.trim() ?: "Save failed")
                        }
                    }
                }
            }
            JSONObject().put("ok", true)
        } catch (err: Exception) {
            JSONObject().put("ok", false).put("error", err.message ?: "Save failed")
        }
    }

    /**
     * Tries the path as a file first; when DELE fails it is treated as a directory, its children
     * are removed depth first, and RMD removes it. Results of child file deletes are not checked,
     * so a child that stays behind shows up as the RMD failure of its directory, naming the
     * directory and the server reply.
     */
    private fun deleteFtpRecursive(client: FTPClient, remotePath: String) {
        if (client.deleteFile(remotePath)) return
        for (f in client.listFiles(remotePath)) {
            val name = f.name ?: continue
            if (name == "." || name == "..") continue
            val child = posixJoin(remotePath, name)
            if (f.isDirectory) deleteFtpRecursive(client, child) else client.deleteFile(child)
        }
        if (!client.removeDirectory(remotePath)) {
            throw Exception("Could not delete $remotePath: ${client.replyString?.trim()}")
        }
    }

    private fun deleteSftpRecursive(channel: ChannelSftp, remotePath: String) {
        // lstat doesn't follow links, so a symbolic link, even one to a directory, is removed with
        // rm and its target is left alone. When lstat itself fails the path is tried as a file,
        // and rm throws if that fails too.
        val attrs = try { channel.lstat(remotePath) } catch (_: Exception) { channel.rm(remotePath); return }
        if (!attrs.isDir) {
            channel.rm(remotePath)
            return
        }
        for (l in channel.ls(remotePath)) {
            if (l.filename == "." || l.filename == "..") continue
            val child = posixJoin(remotePath, l.filename)
            if (l.attrs.isDir) deleteSftpRecursive(channel, child) else channel.rm(child)
        }
        // rmdir needs an empty directory, which is why the children go first.
        channel.rmdir(remotePath)
    }

    /**
     * Deletes each URI on its own connection and records it as succeeded or with its error; one
     * failure doesn't stop the rest. The connection lock is held only while one item is deleted.
     */
    fun deleteItems(uris: List<String>): JSONObject {
        val succeeded = JSONArray()
        val errors = JSONArray()
        for (uri in uris) {
            val (protocol, connId, remotePath) = parseRemoteUri(uri)
            try {
                if (protocol == "sftp://") {
                    withSftp(connId) { channel -> deleteSftpRecursive(channel, remotePath) }
                } else {
                    withFtp(connId) { client -> deleteFtpRecursive(client, remotePath) }
                }
                succeeded.put(uri)
            } catch (err: Exception) {
                errors.put(JSONObject().put("path", uri).put("error", err.message ?: "Delete failed"))
            }
        }
        return JSONObject().put("succeeded", succeeded).put("errors", errors)
    }

    // ---- Transfer (local <-> remote, remote <-> remote) ----

    private fun uploadDirFtp(client: FTPClient, localDir: File, remoteDir: String) {
        // The MKD result is ignored, so an existing target directory is reused and files are
        // written into it. A null from listFiles, such as for an unreadable folder, uploads
        // nothing.
        client.makeDirectory(remoteDir)
        localDir.listFiles()?.forEach { child ->
            val childRemote = posixJoin(remoteDir, child.name)
            if (child.isDirectory) {
                uploadDirFtp(client, child, childRemote)
            } else {
                child.inputStream().use { input ->
                    if (!client.storeFile(childRemote, input)) {
                        throw Exception("Upload failed: ${child.name}")
                    }
                }
            }
        }
    }

    /**
     * Mirrors a remote tree into localDir, creating local folders as needed and overwriting local
     * files of the same name. A refused RETR stops the walk with an exception and leaves files
     * copied so far in place.
     */
    private fun downloadDirFtp(client: FTPClient, remoteDir: String, localDir: File) {
        localDir.mkdirs()
        for (f in client.listFiles(remoteDir)) {
            val name = f.name ?: continue
            if (name == "." || name == "..") continue
            val childRemote = posixJoin(remoteDir, name)
            val childLocal = File(localDir, name)
            if (f.isDirectory) {
                downloadDirFtp(client, childRemote, childLocal)
            } else {
                childLocal.outputStream().use { out ->
                    if (!client.retrieveFile(childRemote, out)) {
                        throw Exception("Download failed: $name")
                    }
                }
            }
        }
    }

    private fun uploadDirSftp(channel: ChannelSftp, localDir: File, remoteDir: String) {
        // mkdir errors are swallowed so an existing remote directory is reused; if the directory
        // truly could not be made, the first put into it fails instead.
        try { channel.mkdir(remoteDir) } catch (_: Exception) {}
        localDir.listFiles()?.forEach { child ->
            val childRemote = posixJoin(remoteDir, child.name)
            if (child.isDirectory) uploadDirSftp(channel, child, childRemote)
            else child.inputStream().use { channel.put(it, childRemote) }
        }
    }

    /**
     * ls entries carry their attributes, so no separate stat per child is needed to tell folders
     * from files.
     */
    private fun downloadDirSftp(channel: ChannelSftp, remoteDir: String, localDir: File) {
        localDir.mkdirs()
        for (l in channel.ls(remoteDir)) {
            if (l.filename == "." || l.filename == "..") continue
            val childRemote = posixJoin(remoteDir, l.filename)
            val childLocal = File(localDir, l.filename)
            if (l.attrs.isDir) downloadDirSftp(channel, childRemote, childLocal)
            else childLocal.outputStream().use { channel.get(childRemote, it) }
        }
    }

    /**
     * Copies or moves each source into the destination directory under its basename. Sources are
     * handled one by one and each lands in succeeded with old and new paths or in errors. Progress
     * is emitted before each item and once more at the end with done true, and a move deletes the
     * source only after its copy succeeded.
     */
    fun transferItems(
        operation: String,
        sources: List<String>,
        destination: String,
        opId: String,
        emitProgress: (JSONObject) -> Unit
    ): JSONObject {
        val succeeded = JSONArray()
        val skipped = JSONArray()
        val errors = JSONArray()
        // isRemotePath decides for each side; a source and destination that are both local match
        // none of the branches below, so that item appears in neither succeeded nor errors.
        val destIsRemote = AndroidFileUtils.isRemotePath(destination)
        val total = sources.size

        sources.forEachIndexed { index, source ->
            val srcIsRemote = AndroidFileUtils.isRemotePath(source)
            val baseName = if (srcIsRemote) posixBasename(parseRemoteUri(source).third) else File(source).name
            val protocolName = if (!destination.startsWith("sftp://") && !source.startsWith("sftp://")) "FTP" else "SFTP"
            val label = when {
                destIsRemote && !srcIsRemote -> "Uploading via $protocolName"
                !destIsRemote && srcIsRemote -> "Downloading via $protocolName"
                else -> "Transferring via $protocolName"
            }
            emitProgress(
                JSONObject().apply {
                    put("opId", opId)
                    put("label", label)
                    put("currentItem", baseName)
                    // completed counts items already handled, so the first event reports 0 of
                    // total.
                    put("completed", index)
                    put("total", total)
                    put("done", false)
                }
            )

            try {
                when {
                    !srcIsRemote && destIsRemote -> {
                        val (destProtocol, destConnId, destPath) = parseRemoteUri(destination)
                        val destItemPath = posixJoin(destPath, baseName)
                        val localSrc = File(source)
                        val destScheme = if (destProtocol == "sftp://") "sftp" else "ftp"
                        if (destProtocol == "sftp://") {
                            withSftp(destConnId) { channel ->
                                if (localSrc.isDirectory) uploadDirSftp(channel, localSrc, destItemPath)
                                else localSrc.inputStream().use { channel.put(it, destItemPath) }
                            }
                        } else {
                            withFtp(destConnId) { client ->
                                if (localSrc.isDirectory) uploadDirFtp(client, localSrc, destItemPath)
                                else localSrc.inputStream().use { input ->
                                    if (!client.storeFile(destItemPath, input)) {
                                        throw Exception(client.replyString?.trim() ?: "Upload failed")
                                    }
                                }
                            }
                        }
                        // A move removes the local source only after the upload returned; if that
                        // deletion fails, the item is recorded as an error while the uploaded copy
                        // stays on the server.
                        if (operation == "move" && !localSrc.deleteRecursively()) {
                            throw Exception("Could not delete ${localSrc.name} after uploading it")
                        }
                        succeeded.put(JSONObject().put("oldPath", source).put("newPath", buildRemoteUri(destConnId, destItemPath, destScheme)))
                    }

                    srcIsRemote && destIsRemote -> {
                        val (srcProtocol, srcConnId, srcPath) = parseRemoteUri(source)
                        val (destProtocol, destConnId, destPath) = parseRemoteUri(destination)
                        val destItemPath = posixJoin(destPath, baseName)
                        val destScheme = if (destProtocol == "sftp://") "sftp" else "ftp"

                        // A move within the same connection is a server-side rename.
                        if (srcProtocol == destProtocol && srcConnId == destConnId && operation == "move") {
                            if (srcProtocol == "sftp://") {
                                withSftp(srcConnId) { it.rename(srcPath, destItemPath) }
                            } else {
                                withFtp(srcConnId) { c ->
                                    if (!c.rename(srcPath, destItemPath)) throw Exception("Rename failed")
                                }
                            }
                            succeeded.put(JSONObject().put("oldPath", source).put("newPath", buildRemoteUri(destConnId, destItemPath, destScheme)))
                        } else {
                            // Otherwise stream through the device (download to temp cache, then upload).
                            val tempFile = downloadToTempCache(source)
                                ?: throw Exception("Unable to stage remote file")
                            // downloadToTempCache stages the source as a single file under
                            // cacheRoot; the staged copy is then uploaded over the destination
                            // connection, which may use another protocol or server.
                            if (destProtocol == "sftp://") {
                                withSftp(destConnId) { channel ->
                                    tempFile.inputStream().use { channel.put(it, destItemPath) }
                                }
                            } else {
                                withFtp(destConnId) { client ->
                                    tempFile.inputStream().use { input ->
                                        if (!client.storeFile(destItemPath, input)) throw Exception("Upload failed")
                                    }
                                }
                            }
                            if (operation == "move") {
                                // deleteItems reports failures instead of throwing, so the first
                                // reported error is rethrown to record this item as failed even
                                // though the copy already exists.
                                deleteItems(listOf(source)).getJSONArray("errors").optJSONObject(0)?.let { throw Exception(it.optString("error")) }
                            }
                            succeeded.put(JSONObject().put("oldPath", source).put("newPath", buildRemoteUri(destConnId, destItemPath, destScheme)))
                        }
                    }

                    srcIsRemote && !destIsRemote -> {
                        val (srcProtocol, srcConnId, srcPath) = parseRemoteUri(source)
                        // The local target is destination/basename, and outputStream overwrites an
                        // existing local file there.
                        val localDest = File(destination, baseName)
                        if (srcProtocol == "sftp://") {
                            // stat follows links, so a link to a directory is downloaded as a full
                            // directory tree.
                            withSftp(srcConnId) { channel ->
                                val attrs = channel.stat(srcPath)
                                if (attrs.isDir) downloadDirSftp(channel, srcPath, localDest)
                                else localDest.outputStream().use { channel.get(srcPath, it) }
                            }
                        } else {
                            // The parent is listed and the entry with the same basename decides
                            // whether the source is a directory; when no entry matches, the source
                            // is fetched as a file.
                            withFtp(srcConnId) { client ->
                                val match = client.listFiles(posixDirname(srcPath)).firstOrNull { it.name == baseName }
                                if (match != null && match.isDirectory) downloadDirFtp(client, srcPath, localDest)
                                else localDest.outputStream().use { out ->
                                    if (!client.retrieveFile(srcPath, out)) throw Exception(client.replyString?.trim() ?: "Download failed")
                                }
                            }
                        }
                        if (operation == "move") {
                            deleteItems(listOf(source)).getJSONArray("errors").optJSONObject(0)?.let { throw Exception(it.optString("error")) }
                        }
                        succeeded.put(JSONObject().put("oldPath", source).put("newPath", localDest.absolutePath))
                    }
                }
            } catch (err: Exception) {
                errors.put(JSONObject().put("path", source).put("error", err.message ?: "Transfer failed"))
            }
        }

        // The final event reports completed equal to total whether or not items failed; failures
        // are only visible in the returned errors.
        emitProgress(
            JSONObject().apply {
                put("opId", opId)
                put("label", "Remote transfer complete")
                put("currentItem", "")
                put("completed", total)
                put("total", total)
                put("done", true)
            }
        )

        return JSONObject().put("succeeded", succeeded).put("skipped", skipped).put("errors", errors)
    }
}
