/*
 * Implements OrbitQuickjs by forwarding evaluation to a native library that is loaded when the
 * class is initialized. evaluate runs on the caller's thread and returns the native string as is.
 */
package com.mivirel.quickjs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = OrbitQuickjsModule.NAME)
public class OrbitQuickjsModule extends NativeOrbitQuickjsSpec {
    public static final String NAME = "OrbitQuickjs";
    static {
        System.loadLibrary("orbitquickjs");
    }

    public OrbitQuickjsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String evaluate(String source, String flavor, double timeoutMillis, double memoryMegabytes) {
        // The cast truncates the timeout toward zero, so 2.9 becomes 2. NaN becomes 0, and
        // out-of-range values clamp to the int limits.
        return nativeEvaluate(source, flavor, (int) timeoutMillis, memoryMegabytes);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    private static native String nativeEvaluate(
        String source, String flavor, int timeoutMillis, double memoryMegabytes);
}
