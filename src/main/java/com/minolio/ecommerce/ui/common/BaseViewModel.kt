/*
 * Keeps a screen's argument Bundle and the title resource derived from it in LiveData; setting
 * bundle publishes it, then runs onSetBundle, which subclasses extend.
 */
package com.minolio.ecommerce.ui.common

import android.os.Bundle

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    private val bundleLiveData: MutableLiveData<Bundle?> = MutableLiveData()
    val liveData: LiveData<Bundle?> = bundleLiveData

    /**
     * Reads come from the LiveData, not the backing field.
     */
    open var bundle: Bundle? = null
        get() = bundleLiveData.value
        set(value) {
            field = value
            bundleLiveData.value = value
            onSetBundle(value)
        }

    private val titleStringResLiveData: MutableLiveData<Int?> = MutableLiveData()
    var titleStringRes: Int? = null
        get() = titleStringResLiveData.value
        private set(value) {
            field = value
            titleStringResLiveData.value = value
        }

    fun getTitleStringResLiveData(): LiveData<Int?> = titleStringResLiveData

    @CallSuper
    open fun onSetBundle(bundle: Bundle?) {
        // A bundle without the key yields 0, not null; only a null bundle clears the title.
        titleStringRes = bundle?.getInt(BaseFragment.TITLE_ARG)
    }
}
