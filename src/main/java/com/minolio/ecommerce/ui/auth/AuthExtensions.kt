/*
 * Launches an auth activity for a URL, native or web, and awaits its result.
 */
package com.minolio.ecommerce.ui.auth

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.authenticateUserNatively(url: String, returnUrl: String? = null) {
    val intent = Intent(this, NativeAuthActivity::class.java)
    // Removes only this exact literal, case-sensitive substring, so tracking parameters in another
    // order or position stay in the URL.
    intent.putExtra("URL_TO_REQUEST", url.replace("?utm_source=ecom_whitelabel&utm_medium=app", "", false))
    // The return URL extra is added only when one is given; otherwise the intent carries no
    // RETURN_URL.
    returnUrl?.let {
        intent.putExtra("RETURN_URL", returnUrl)
    }
    // The result comes back to this activity's onActivityResult with request code REQUEST_AUTH
    // (2002), the same for native and web login.
    startActivityForResult(intent, NativeAuthActivity.REQUEST_AUTH)
}

fun AppCompatActivity.authenticateUserViaWeb(url: String, returnUrl: String? = null) {
    val intent = Intent(this, WebAuthActivity::class.java)
    intent.putExtra("URL_TO_REQUEST", url.replace("?utm_source=ecom_whitelabel&utm_medium=app", "", false))
    returnUrl?.let {
        intent.putExtra("RETURN_URL", returnUrl)
    }
    startActivityForResult(intent, WebAuthActivity.REQUEST_AUTH)
}
