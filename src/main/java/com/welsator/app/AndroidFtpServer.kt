/*
 * Shares one folder of the device over SFTP (Apache MINA SSHD, clients jailed to the folder, file
 * work through SftpAccessor) or plain FTP (Apache FtpServer, the folder as the user's home). Both
 * listen on all interfaces, honour read-only mode, count transfers and keep a bounded log. Every
 * change of state and every log line is handed to onStatus as the status JSON.
 */
package com.welsator.app

import android.os.Environment
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.AuthenticationFailedException
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpReply
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs at most one server at a time; onStatus is called on whatever thread logs, including the
 * servers' own worker threads, so it must not assume the main thread.
 */
class AndroidFtpServer(
    private val filesDir: File,
    private val onStatus: (JSONObject) -> Unit,
) {
    /**
     * An immutable snapshot taken by start; FtpUsers, the SFTP authenticator and SftpAccessor each
     * capture it, so a new config takes effect only through a new start.
     */
    data class ServerConfig(
        val protocol: String,
        val port: Int,
        val rootPath: String,
        val user: String,
        val password: String,
        val anonymous: Boolean,
        val readOnly: Boolean,
    )

    /**
     * Incremented by FtpLog on server threads and reset to 0 by each start once the new server is
     * listening.
     */
    val totalTransfers = AtomicInteger(0)
    /**
     * Guarded by its own monitor rather than the instance lock, since server threads push lines
     * while start or stop may hold that lock.
     */
    private val logs = ArrayDeque<JSONObject>()
    // Read without the lock by getStatus, which server threads reach through pushLog.
    @Volatile private var config: ServerConfig? = null
    /**
     * Only one of the two server fields is set while a server runs; getStatus derives "running"
     * from them.
     */
    @Volatile private var sshServer: SshServer? = null
    @Volatile private var ftpServer: FtpServer? = null

    @Synchronized
    fun start(json: JSONObject): JSONObject {
        // Frees the port of any running server first; if the new server then fails to start,
        // nothing runs and config keeps its previous value.
        stop()
        // Any protocol other than "sftp", including a missing one, means plain FTP.
        val protocol = if (json.optString("protocol", "ftp") == "sftp") "sftp" else "ftp"
        val cfg = ServerConfig(
            protocol = protocol,
            port = json.optInt("port", if (protocol == "sftp") 2222 else 2121),
            rootPath = json.optString("rootPath", "").ifBlank { Environment.getExternalStorageDirectory().absolutePath },
            user = json.optString("user", "").ifBlank { "welsator" },
            password = json.optString("password", ""),
            anonymous = json.optBoolean("anonymous", false),
            readOnly = json.optBoolean("readOnly", false),
        )
        val root = File(cfg.rootPath)
        // Checked before any port is opened; the message names the folder.
        if (!root.isDirectory) throw IllegalArgumentException("Shared folder not found: ${cfg.rootPath}")
        if (protocol == "sftp") startSftp(cfg, root) else startFtp(cfg, root)
        // Set only after the server has started, so the status never reports a config whose server
        // failed to bind.
        config = cfg
        totalTransfers.set(0)
        // pushLog also sends the new running status through onStatus.
        pushLog("info", "${protocol.uppercase()} server started on port ${cfg.port}")
        return getStatus()
    }

    private fun startSftp(cfg: ServerConfig, root: File) {
        val server = SshServer.setUpDefaultServer()
        server.port = cfg.port
        // Kept under filesDir so clients see the same host key after a restart.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(File(filesDir, "sftp_host_key").toPath())
        // Anonymous mode accepts every name and password; otherwise both must equal the configured
        // ones exactly, so an empty configured password accepts only an empty password.
        server.passwordAuthenticator = PasswordAuthenticator { user, password, _ ->
            cfg.anonymous || (user == cfg.user && password == cfg.password)
        }
        // Each session's file system is rooted at the shared folder, which clients see as "/".
        server.fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        server.subsystemFactories = listOf(
            SftpSubsystemFactory.Builder().withFileSystemAccessor(SftpAccessor(cfg, this, root.toPath())).build()
        )
        // Throws when the port cannot be bound; sshServer is assigned only afterwards, so a failed
        // start leaves it null.
        server.start()
        sshServer = server
    }

    private fun startFtp(cfg: ServerConfig, root: File) {
        val factory = FtpServerFactory()
        // No host is set on the listener, so it binds every interface.
        factory.addListener("default", ListenerFactory().apply { port = cfg.port }.createListener())
        factory.userManager = FtpUsers(cfg, root)
        factory.ftplets = mapOf("log" to FtpLog())
        val server = factory.createServer()
        // As with SFTP, a bind failure throws here and ftpServer stays null.
        server.start()
        ftpServer = server
    }

    /** Harmless when nothing runs. */
    @Synchronized
    fun stop(): JSONObject {
        // Captured before the fields are cleared, so "Server stopped" is logged only when
        // something ran and not on the stop that opens every start.
        val wasRunning = sshServer != null || ftpServer != null
        // stop(true) closes at once; failures are swallowed so both fields are still cleared.
        try { sshServer?.stop(true) } catch (_: Exception) {}
        try { ftpServer?.stop() } catch (_: Exception) {}
        sshServer = null
        ftpServer = null
        if (wasRunning) pushLog("info", "Server stopped")
        return getStatus()
    }

    /**
     * Not synchronized: config is read once into cfg so all reported fields come from one config.
     */
    fun getStatus(): JSONObject {
        val cfg = config
        val addresses = JSONArray()
        try {
            // Lists every non-loopback IPv4 address of every interface; any failure leaves the
            // list empty.
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { nif ->
                nif.inetAddresses.toList()
                    .filter { it is Inet4Address && !it.isLoopbackAddress }
                    .forEach { addresses.put(it.hostAddress) }
            }
        } catch (_: Exception) {
        }
        // config outlives stop, so a stopped server still reports its last protocol, port and
        // folder with running false; before any start the defaults are "ftp" and port 0.
        return JSONObject()
            .put("running", sshServer != null || ftpServer != null)
            .put("protocol", cfg?.protocol ?: "ftp")
            .put("port", cfg?.port ?: 0)
            .put("rootPath", cfg?.rootPath ?: "")
            .put("readOnly", cfg?.readOnly ?: false)
            .put("anonymous", cfg?.anonymous ?: false)
            .put("user", cfg?.user ?: "")
            .put("addresses", addresses)
            .put("totalTransfers", totalTransfers.get())
            .put("logs", synchronized(logs) { JSONArray(logs.toList()) })
    }

    /** Keeps the last 100 lines and reports the new status. */
    fun pushLog(level: String, message: String) {
        synchronized(logs) {
            logs.addLast(JSONObject().put("time", System.currentTimeMillis()).put("level", level).put("message", message))
            // With 100 lines kept, the 101st evicts the oldest.
            while (logs.size > 100) logs.removeFirst()
        }
        // Called outside the logs lock; every line triggers a full status build and one onStatus
        // call.
        onStatus(getStatus())
    }

    /** The path below root as "/a/b"; a path of another file system is already jail-relative. */
    fun safeRel(root: Path, path: Path): String {
        val rel = try {
            // Example: root "/sdcard/shared" and path "/sdcard/shared/a/b" give "a/b", returned as
            // "/a/b"; the root itself gives "" and so "/".
            root.toAbsolutePath().relativize(path.toAbsolutePath()).toString()
        } catch (_: Exception) {
            // relativize throws when the two paths belong to different providers, and the path's
            // own text is used instead.
            path.toString()
        }
        // Backslashes become "/" and leading slashes collapse to exactly one.
        return "/" + rel.replace('\\', '/').trimStart('/')
    }

    /** One account, or any name and password when anonymous; no write permission when read-only. */
    private class FtpUsers(private val cfg: ServerConfig, private val root: File) : UserManager {
        /**
         * A new BaseUser is built on every lookup because users are never stored; leaving out
         * WritePermission makes FtpServer refuse writes in read-only mode.
         */
        private fun user(name: String): User = BaseUser().apply {
            this.name = name
            homeDirectory = root.absolutePath
            authorities = listOfNotNull(ConcurrentLoginPermission(0, 0), if (cfg.readOnly) null else WritePermission())
        }

        override fun authenticate(auth: Authentication): User = when {
            // With anonymous on, any authentication passes; one without a username, such as an
            // anonymous login, gets the name "anonymous".
            cfg.anonymous -> user((auth as? UsernamePasswordAuthentication)?.username ?: "anonymous")
            auth is UsernamePasswordAuthentication && auth.username == cfg.user && auth.password == cfg.password -> user(cfg.user)
            else -> throw AuthenticationFailedException("Authentication failed")
        }

        override fun getUserByName(name: String): User? = if (cfg.anonymous || name == cfg.user) user(name) else null
        /**
         * Lists only the configured name, even in anonymous mode.
         */
        override fun getAllUserNames(): Array<String> = arrayOf(cfg.user)
        /**
         * Users are fixed by the config, so delete and save do nothing.
         */
        override fun delete(name: String) {}
        override fun save(user: User) {}
        override fun doesExist(name: String): Boolean = cfg.anonymous || name == cfg.user
        override fun getAdminName(): String = cfg.user
        override fun isAdmin(name: String): Boolean = false
    }

    /** The same log lines and transfer count as SftpAccessor, for commands that succeeded. */
    private inner class FtpLog : DefaultFtplet() {
        override fun afterCommand(session: FtpSession, request: FtpRequest, reply: FtpReply?): FtpletResult {
            val code = reply?.code ?: 0
            val arg = request.argument
            // 3xx counts as success because RNFR answers 350; failed commands and commands without
            // an argument are ignored.
            if (code !in 200..399 || arg == null) return FtpletResult.DEFAULT
            // Lazy so only logged commands resolve a path; it is the virtual path under the user's
            // home, e.g. "/get.txt".
            val path by lazy { session.fileSystemView.getFile(arg).absolutePath }
            // RNFR stores its path in the session so the following RNTO can name both ends of the
            // rename.
            when (request.command.uppercase()) {
                "STOR", "APPE" -> { totalTransfers.incrementAndGet(); pushLog("info", "FTP Upload: $path") }
                "RETR" -> { totalTransfers.incrementAndGet(); pushLog("info", "FTP Download: $path") }
                "MKD" -> pushLog("info", "FTP Created folder: $path")
                "DELE", "RMD" -> pushLog("info", "FTP Deleted: $path")
                "RNFR" -> session.setAttribute("renameFrom", path)
                "RNTO" -> pushLog("info", "FTP Renamed: ${session.getAttribute("renameFrom")} -> $path")
            }
            return FtpletResult.DEFAULT
        }
    }
}
