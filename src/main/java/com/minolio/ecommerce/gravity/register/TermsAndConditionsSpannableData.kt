package com.minolio.ecommerce.gravity.register

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * A link of the terms text: the part [text] of it, tapped, calls [onClick] with [url].
 */
class TermsAndConditionsSpannableData(val url: String, val text: String, val onClick: (String) -> Unit)

/**
 * Shows the terms text [terms] (the text and its links, in the order they appear) with each link clickable.
 */
fun TextView.showTerms(terms: Pair<String, List<TermsAndConditionsSpannableData>>) {
    val spannable = SpannableString(terms.first)
    var from = 0
    terms.second.forEach { link ->
        val start = terms.first.indexOf(link.text, from)
        from = start + link.text.length
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) = link.onClick(link.url)
        }
        spannable.setSpan(span, start, from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}
