package com.minolio.ecommerce.ui.common

import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The sign-in cookie that a native sign-in's success writes, and how the app reads it back.
 */
@RunWith(RobolectricTestRunner::class)
class SessionCookiesTest {
    private val res = RuntimeEnvironment.getApplication().resources

    @After
    fun tearDown() = CookieManager.getInstance().removeAllCookies(null)

    @Test
    fun aTokenWithPaddingSignsIn() {
        setUserAuthenticated(res, "dG9rZW4=", opaqueKey(res))
        assertEquals("dG9rZW4=", getCookieValue(opaqueKey(res)))
        assertTrue(isUserAuthenticated(res))
    }
}
