package com.minolio.ecommerce.gravity.common

import android.content.res.Resources
import android.util.TypedValue

/**
 * [dp] density-independent pixels in pixels of the screen of [resources].
 */
fun dpToPixel(dp: Float, resources: Resources): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
