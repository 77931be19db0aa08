/*
 * Wraps the default SFTP file system accessor to enforce read-only mode and record activity. Each
 * mutating operation checks cfg.readOnly first and throws AccessDeniedException before delegating
 * to the default behaviour. Only after the delegate returns does it log the affected path relative
 * to jailedRoot through server.safeRel. Opening a file also increments server.totalTransfers,
 * while directory listing passes through untouched.
 */
package com.welsator.app

import java.nio.channels.SeekableByteChannel
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute

import org.apache.sshd.sftp.server.DirectoryHandle
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.SftpFileSystemAccessor
import org.apache.sshd.sftp.server.SftpSubsystemProxy

class SftpAccessor(
    private val cfg: AndroidFtpServer.ServerConfig,
    private val server: AndroidFtpServer,
    private val jailedRoot: Path
) : SftpFileSystemAccessor {

    override fun openFile(
        subsystem: SftpSubsystemProxy,
        fileHandle: FileHandle,
        file: Path,
        handle: String,
        options: MutableSet<out OpenOption>,
        vararg attrs: FileAttribute<*>
    ): SeekableByteChannel {
        // Any option that could create, change or truncate the file counts as a write, so the open
        // is logged as an upload; an open with none of them is a download.
        val writes = options.any {
            it == StandardOpenOption.WRITE || it == StandardOpenOption.APPEND ||
            it == StandardOpenOption.CREATE || it == StandardOpenOption.CREATE_NEW ||
            it == StandardOpenOption.TRUNCATE_EXISTING
        }
        if (writes && cfg.readOnly) throw java.nio.file.AccessDeniedException("Server is in read-only mode")
        // The read-only check runs before this call, so a refused write opens no channel and is
        // neither counted nor logged.
        val channel = super.openFile(subsystem, fileHandle, file, handle, options, *attrs)
        val relativePath = server.safeRel(jailedRoot, file)
        // Counts each successful open once, whether upload or download, not each byte or block
        // transferred.
        server.totalTransfers.incrementAndGet()
        server.pushLog("info", if (writes) "SFTP Upload: $relativePath" else "SFTP Download: $relativePath")
        return channel
    }

    override fun createDirectory(subsystem: SftpSubsystemProxy, dir: Path) {
        if (cfg.readOnly) throw java.nio.file.AccessDeniedException("Server is in read-only mode")
        super.createDirectory(subsystem, dir)
        // Logging follows the delegate call, so a failed creation throws before any log entry is
        // written; delete and rename follow the same order.
        server.pushLog("info", "SFTP Created folder: ${server.safeRel(jailedRoot, dir)}")
    }

    override fun removeFile(subsystem: SftpSubsystemProxy, path: Path, isDirectory: Boolean) {
        if (cfg.readOnly) throw java.nio.file.AccessDeniedException("Server is in read-only mode")
        super.removeFile(subsystem, path, isDirectory)
        server.pushLog("info", "SFTP Deleted: ${server.safeRel(jailedRoot, path)}")
    }

    override fun renameFile(
        subsystem: SftpSubsystemProxy,
        oldPath: Path,
        newPath: Path,
        opts: Collection<java.nio.file.CopyOption>
    ) {
        if (cfg.readOnly) throw java.nio.file.AccessDeniedException("Server is in read-only mode")
        super.renameFile(subsystem, oldPath, newPath, opts)
        server.pushLog("info", "SFTP Renamed: ${server.safeRel(jailedRoot, oldPath)} -> ${server.safeRel(jailedRoot, newPath)}")
    }

    override fun openDirectory(
        subsystem: SftpSubsystemProxy,
        dirHandle: DirectoryHandle,
        dir: Path,
        handle: String,
        vararg linkOptions: java.nio.file.LinkOption
    ): java.nio.file.DirectoryStream<Path> {
        // Listings are allowed even in read-only mode and are neither counted nor logged.
        return super.openDirectory(subsystem, dirHandle, dir, handle, *linkOptions)
    }
}
