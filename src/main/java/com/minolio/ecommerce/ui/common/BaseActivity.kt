/*
 * Declares an empty abstract AppCompatActivity subclass for other activities to extend.
 */
package com.minolio.ecommerce.ui.common

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
