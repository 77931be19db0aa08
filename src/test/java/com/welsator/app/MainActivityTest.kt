package com.welsator.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BridgeTest() {
    @Test
    fun appliesThemeAndRequestsPage() {
        assertEquals(R.style.Theme_WelsaTor, shadowOf(activity).callGetThemeResId())
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
