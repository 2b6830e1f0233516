package com.minolio.ecommerce.ui.bottomNavigation.common

import androidx.fragment.app.Fragment

/**
 * Instantiates the fragment named [className] through its no-arg constructor, or returns null
 * when that fails.
 */
fun loadFragmentOrNull(className: String): Fragment? =
    try {
        Class.forName(className).getDeclaredConstructor().newInstance() as Fragment
    } catch (e: Exception) {
        null
    }
