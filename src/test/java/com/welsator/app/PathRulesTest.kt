/*
 * Pins the pure path, remote URI and file-type rules of AndroidFileUtils and AndroidFtpClient
 * through direct calls on fixed inputs, with no activity involved.
 */
package com.welsator.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The path, remote URI and file type rules that every job rests on. */
class PathRulesTest {
    private val u = AndroidFileUtils

    @Test
    fun normalizeAndParentOfLocalPathsAndRemoteUris() {
        // Empty and "." segments are dropped, ".." pops one segment and the trailing slash goes;
        // ".." above the root stays at "/".
        assertEquals("/a/b/d", u.normalizePath("/a//b/./c/../d/"))
        assertEquals("/", u.normalizePath("/../.."))
        // Remote URIs keep their scheme and host; only the root slash survives after the host.
        assertEquals("ftp://id/a/b", u.normalizePath("ftp://id/a/b/"))
        assertEquals("sftp://id/", u.normalizePath("sftp://id/"))
        assertEquals("/a", u.getParentPath("/a/b/"))
        assertEquals("/", u.getParentPath("/a"))
        assertNull(u.getParentPath("/"))
        assertEquals("ftp://id/a", u.getParentPath("ftp://id/a/b"))
        assertEquals("sftp://id/", u.getParentPath("sftp://id/a"))
        assertNull(u.getParentPath("ftp://id/"))
        // Only a leading scheme makes a path remote; "/sftp:/x" is local.
        assertTrue(u.isRemotePath("sftp://id/") && !u.isRemotePath("/sftp:/x"))
    }

    @Test
    fun remoteUrisEncodeEachSegmentAndRoundTrip() {
        val client = AndroidFtpClient(File("."))
        val uri = client.buildRemoteUri("box:21", "/my dir/a+b%.txt", "sftp")
        // The host and each path segment are encoded separately: ':' becomes %3A, space %20, '+'
        // %2B and '%' %25, while the slashes between segments stay.
        assertEquals("sftp://box%3A21/my%20dir/a%2Bb%25.txt", uri)
        assertEquals(Triple("sftp://", "box:21", "/my dir/a+b%.txt"), client.parseRemoteUri(uri))
        // A URI with no path parses to the root "/".
        assertEquals(Triple("ftp://", "id", "/"), client.parseRemoteUri("ftp://id"))
        assertEquals("ftp://id/", client.buildRemoteUri("id", "/", "ftp"))
    }

    @Test
    fun extensionsCategoriesAndTypes() {
        // Extensions are lowered; a name that only starts with a dot, or ends in one, has none.
        assertEquals(".pdf", u.getExtension("Report.PDF"))
        assertEquals("", u.getExtension(".bashrc"))
        assertEquals("", u.getExtension("trailing."))
        // The folder flag wins over any extension in the name.
        assertEquals("folder" to "File folder", u.classifyFile("x.png", "", true))
        assertEquals("image" to "PNG image", u.classifyFile("x.png", ".png", false))
        assertEquals("document" to "Text document", u.classifyFile("a.txt", ".txt", false))
        assertEquals("other" to "File", u.classifyFile("blob", "", false))
        // Extensionless names such as Makefile can still count as text and get a language from the
        // name.
        assertTrue(u.isTextPreviewExt("", "Makefile") && u.isTextPreviewExt(".kt", "a.kt"))
        assertFalse(u.isTextPreviewExt(".png", "a.png"))
        assertEquals("makefile", u.getHighlightLanguage("", "Makefile"))
        assertEquals("plaintext", u.getHighlightLanguage(".xyz", "a.xyz"))
        assertEquals("application/octet-stream", u.guessMimeType("/a/b.xyz"))
        // The path is percent-encoded as one query value, slashes included.
        assertEquals("https://appassets.androidplatform.net/local-file?path=%2Fa%20b%2Fc.mp4", u.localFileUrl("/a b/c.mp4"))
    }
}
