/*
 * Receives a screen capture's outcome: an error message, or the captured data with navigation name
 * and full-capture flag.
 */
package com.solraren.android.analytics.internal.features.clientmode.screencapture;

public interface ScreenCaptureCallback {

    void onScreenCaptureError(String errorMessage);

    void onScreenCaptured(ScreenCaptureData screenCaptureData, String navigationName, boolean isFullCapture);

}
