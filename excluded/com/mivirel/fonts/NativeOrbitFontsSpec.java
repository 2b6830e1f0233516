/*
 * Declares the abstract OrbitFonts TurboModule contract a concrete subclass must fill in: an
 * asynchronous registerFont that reports its outcome through a Promise, and an isAvailable check.
 */
package com.mivirel.fonts;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * TurboModule spec for OrbitFonts.
 */
public abstract class NativeOrbitFontsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "OrbitFonts";

  public NativeOrbitFontsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void registerFont(String alias, String sourceUrl, Promise promise);

  /**
   * Marked blocking-synchronous, so the JS caller gets the boolean back directly as a return value
   * instead of through a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAvailable();
}
