/*
 * Mutable holder for one gesture's measurements, screen position, view path, touch and pointer
 * counts and window token, filled by direct field assignment and read the same way.
 */
package com.solraren.android.internal.features.gesturedetection;

import android.os.IBinder;

import com.solraren.android.analytics.internal.model.data.Position;
import com.solraren.android.analytics.internal.uigestureinterceptor.view.descriptors.PathDescriptor;

import java.lang.ref.WeakReference;

public class GestureResult {

    public boolean unresponsive;

    public int gestureType;

    public double gestureDuration;

    public double gestureDistance = 0.0;

    public int fingerDirection;

    public double gestureAngle = 0;

    public double gestureVelocity;

    public Position position;

    public PathDescriptor pathDescriptor;

    public int touchCount;

    public int pointerCount;

    /**
     * Held weakly so this result does not keep the window alive; get() may return null once the
     * token is collected.
     */
    public WeakReference<IBinder> windowToken;

    @Override
    public final String toString() {
        // Omits duration, angle, touch count, pointer count and window token; a null
        // pathDescriptor prints as null instead of throwing.
        return "GestureResult{unresponsive=" + this.unresponsive + ", gesture=" + this.gestureType + ", pathDescriptor=" + (this.pathDescriptor != null ? this.pathDescriptor.getPath() : null) + ", fingerDirection=" + this.fingerDirection + ", gestureDistance=" + this.gestureDistance + ", gestureVelocity=" + this.gestureVelocity + ", position=" + this.position + '}';
    }
}
