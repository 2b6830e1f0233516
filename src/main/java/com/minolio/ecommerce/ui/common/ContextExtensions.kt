/*
 * Adds typed find helpers to View, Activity and Fragment; the Fragment one returns null before its
 * view exists.
 */
package com.minolio.ecommerce.ui.common

import android.app.Activity
import android.view.View

import androidx.fragment.app.Fragment

fun <T : View> View.find(id: Int): T = findViewById(id)

fun <T : View> Activity.find(id: Int): T = findViewById(id)

inline fun <reified T : View> Fragment.find(id: Int): T? = view?.findViewById<View>(id) as T?
