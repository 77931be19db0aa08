/*
 * Checks that MainActivity uses its own theme and loads its page from the asset host, where the
 * interceptor returns the bundled index.html unchanged.
 */
package com.welsator.app

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BridgeTest() {
    @Test
    fun appliesThemeAndRequestsPage() {
        assertEquals(R.style.Theme_WelsaTor, shadowOf(activity).callGetThemeResId())
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageIsServedFromTheApkAssets() {
        // The URL the WebView loaded is fetched and compared byte for byte with the asset read
        // from the working directory.
        val page = intercept(shadowOf(webView).lastLoadedUrl)
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page.data.readBytes())
    }
}
