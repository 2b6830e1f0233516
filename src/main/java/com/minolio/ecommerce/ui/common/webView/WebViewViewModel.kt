/*
 * Reads the start URL from the WEB_VIEW_URL string in the bundle given to the view model and
 * publishes it through initialUrlLiveData, with initialUrl returning the latest published value.
 */
package com.minolio.ecommerce.ui.common.webView

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.minolio.ecommerce.ui.common.BaseViewModel

/**
 * ViewModel that deals with url setting for WebViews.
 */
class WebViewViewModel : BaseViewModel() {

    private var currentUrl: String? = null
    private val mutableUrl = MutableLiveData<String?>()
    val initialUrl: String?
        get() = mutableUrl.value
    val initialUrlLiveData: LiveData<String?> = mutableUrl

    private fun setInitialUrl(value: String?) {
        currentUrl = value
        // Setting value must happen on the main thread; a bundle without the key publishes null.
        mutableUrl.value = value
    }

    override fun onSetBundle(bundle: Bundle?) {
        super.onSetBundle(bundle)

        setInitialUrl(bundle?.getString("WEB_VIEW_URL"))
    }
}
