/*
 * Declares the abstract OrbitQuickjs TurboModule contract: an evaluate call that returns a string
 * and an isAvailable check, both answered synchronously to the JS caller.
 */
package com.mivirel.quickjs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * TurboModule spec for OrbitQuickjs.
 */
public abstract class NativeOrbitQuickjsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "OrbitQuickjs";

  public NativeOrbitQuickjsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * JS numbers arrive as doubles, hence double for both the timeout and the memory limit.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String evaluate(String source, String flavor, double timeoutMillis, double memoryMegabytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAvailable();
}
