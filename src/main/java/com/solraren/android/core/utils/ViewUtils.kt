package com.solraren.android.core.utils

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup

internal object ViewUtils {
    /**
     * Class names have '.' replaced by '>' before matching, so a leading '>' makes these constants
     * match only where a path segment starts with that simple name.
     */
    const val CORDOVA_WEBVIEW = ">SystemWebView"
    const val RN_WEBVIEW = ">RNCWebView"
    const val RN_VIEW_GROUP = "com.facebook.react.views.view.ReactViewGroup"
    const val RN_DEBUG_OVERLAY = "com.facebook.react.views.debuggingoverlay.DebuggingOverlay"
    const val ANDROID_COMPOSE_VIEW = "androidx.compose.ui.platform.AndroidComposeView"
    const val FLUTTER = ">FlutterView"
    const val FLUTTER_PLATFORM_VIEW = ">PlatformViewWrapper"
    const val FLUTTER_MUTATOR_VIEW = ">FlutterMutatorView"
    const val RAW_WEBVIEW = "WebView"
    const val WEBVIEW = ">$RAW_WEBVIEW"
    const val CAPACITOR_WEBVIEW = ">CapacitorWebView"

    private const val ALPHA_SHIFT = 24 // right-shifting by 24 bits to get the alpha channel of the int color

    /**
     * This function is returning true if the current view contains either WebView from Classes or
     * WebViews hosted inside Flutter platform views
     */
    fun containsWebViews(path: String): Boolean =
        path.contains(WEBVIEW)
            || path.contains(RN_WEBVIEW)
            || path.contains(CAPACITOR_WEBVIEW)
            || path.contains(CORDOVA_WEBVIEW)
            || containsWebViewsFromFlutter(path)

    /**
     * This function is to check if the current view contains WebViews from Flutter screens
     */
    private fun containsWebViewsFromFlutter(path: String): Boolean {
        val hasParentFlutterView = path.contains(FLUTTER)
        val hasChildFlutterView = path.contains(FLUTTER_PLATFORM_VIEW) || path.contains(FLUTTER_MUTATOR_VIEW)
        // RAW_WEBVIEW has no leading '>', so any segment containing WebView counts, but only when
        // a Flutter parent and a platform-view child are also present.
        val hasWebView = path.contains(RAW_WEBVIEW)

        return hasParentFlutterView && hasChildFlutterView && hasWebView
    }

    /**
     * This function will return true if the current screen contains Flutter views
     */
    fun containsFlutterViews(path: String) =
        path.contains(FLUTTER) &&
            !path.contains(FLUTTER_PLATFORM_VIEW) &&
            !path.contains(FLUTTER_MUTATOR_VIEW)

    /**
     * This function will return true if the current screen contains Webviews or flutter screens
     */
    fun containsWebViewOrFlutter(path: String?) =
        path?.let {
            // A null path counts as neither.
            containsWebViews(it) || containsFlutterViews(it)
        } ?: false

    /**
     * This function is returning true if the current view is:
     * - zero dimension (w or h)
     * - a React Native debugging overlay
     * - a visible ViewGroup with no background / a transparent background
     *   and with no children or only transparent empty children
     */
    fun isTransparentEmptyView(
        view: View,
        classNameResolver: (View) -> String =
            { instance: View ->
                instance::class.java.name
            },
    ): Boolean {
        // - A zero-dimension View is a view that has width or height = 0
        // - RN overlay views are dev-tools related views that are definitely not important for us
        if (
            view.width == 0
            || view.height == 0
            || isReactNativeTransparentView(view, classNameResolver)
        ) return true

        // Only ViewGroups can be considered transparent from here
        if (view !is ViewGroup) return false

        /**
         * Case of Android Compose View here
         * Android Compose view is a parent for any compose views, so it is never considered transparent
         */
        if (classNameResolver(view) == ANDROID_COMPOSE_VIEW) return false

        /**
         * Views hosting WebViews or Flutter content are never considered transparent
         */
        if (containsWebViewOrFlutter(classNameResolver(view).replace('.', '>', true))) return false

        // A view is transparent if:
        // It's a ViewGroup with NO children
        val hasNoChildren = view.childCount == 0
        // AND the ViewGroup is visible
        val hasVisibility = view.visibility == View.VISIBLE
        // AND a ViewGroup with the background transparent or null, so transparent too.
        val hasTransparentBackground =
            when (val background = view.background) {
                // A null background counts as transparent. For a ColorDrawable, ushr 24 keeps only
                // the alpha byte without sign extension: 0x00FFFFFF gives 0 (transparent),
                // 0xFFFFFFFF gives 255. Any other drawable counts as opaque.
                null -> true
                is ColorDrawable -> (background.color ushr ALPHA_SHIFT) == 0
                else -> false
            }
        // OR a ViewGroup with children that are all invisible / transparent (recursive call)
        val hasOnlyTransparentEmptyChildren =
            view.childCount > 0 &&
                view.hasOnlyTransparentEmptyChildren()
        // A ViewGroup that is not VISIBLE, or has an opaque background, is never transparent here,
        // even with no children.
        return hasVisibility && hasTransparentBackground && (hasNoChildren || hasOnlyTransparentEmptyChildren)
    }

    /**
     * Given a View, this helper function will return true if it's a "useless" View to capture
     * Here, the _ZeroDimension_ view is defined as: width == 0 && height == 0
     * The _ViewGroup_ type is excluded because even without dimensions those views might be pointers to
     * Nested sub-views.
     */
    fun isZeroDimensionView(view: View) =
        view.width == 0 && view.height == 0 && view !is ViewGroup

    /**
     * React Native view veto rule:
     * DebuggingOverlay, or ReactViewGroup containing exclusively a DebuggingOverlay child
     */
    private fun isReactNativeTransparentView(
        view: View,
        classNameResolver: (View) -> String,
    ): Boolean {
        val className = classNameResolver(view)
        return when {
            className == RN_DEBUG_OVERLAY -> {
                true
            }

            // The childCount == 1 check guards getChildAt(0) and keeps groups with more children
            // from this rule.
            view is ViewGroup && className == RN_VIEW_GROUP &&
                view.childCount == 1 -> {
                classNameResolver(view.getChildAt(0)) == RN_DEBUG_OVERLAY
            }

            else -> false
        }
    }

    /**
     * Extension function applied to a ViewGroup to return true if the ViewGroup has all its children transparent/invisible
     */
    private fun ViewGroup.hasOnlyTransparentEmptyChildren(): Boolean =
        (0 until childCount).map { getChildAt(it) }.run {
            // The only caller checks childCount > 0 first, so isEmpty is false there. Children use
            // the default class-name resolver, and any zero-size child counts as transparent.
            isEmpty() ||
                all { v ->
                    isTransparentEmptyView(v)
                }
        }
}
