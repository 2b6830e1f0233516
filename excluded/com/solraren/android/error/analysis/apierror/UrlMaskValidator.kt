/*
 * Checks URL masking patterns by turning each template match into a segment capture group and
 * compiling the result as a regex, logging and returning false at the first pattern that fails.
 */
package com.solraren.android.error.analysis.apierror

import com.solraren.android.core.features.logging.Logger
import java.util.regex.PatternSyntaxException

internal object UrlMaskValidator {

    private val logger = Logger("UrlMaskValidator")

    fun validateUrlMaskingPatterns(patterns: List<String>): Boolean {
        for (urlPattern in patterns) {
            // Each TEMPLATE_MATCHER match becomes a group capturing characters up to the next
            // slash or question mark.
            val replacedPattern = UrlMasker.TEMPLATE_MATCHER.replace(urlPattern, "/([^/?]+)")
            try {
                replacedPattern.toRegex()
            } catch (exception: PatternSyntaxException) {
                logger.p("Error setting URL masking patterns! Pattern is invalid: $urlPattern.\\ " +
                    "Please don't use special characters from this list: ${UrlMasker.SPECIAL_CHARACTERS}")
                logger.d(exception, exception.message)
                return false
            }
        }
        // An empty list also returns true.
        return true
    }
}
