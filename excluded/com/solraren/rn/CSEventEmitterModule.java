/*
 * React Native bridge module that exposes listener registration under a fixed name and hands each
 * call, arguments unchanged, straight to the CSEventEmitterModuleImpl given at construction.
 */
package com.solraren.rn;

import com.solraren.rn.eventEmitter.CSEventEmitterModuleImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CSEventEmitterModule extends ReactContextBaseJavaModule {
    private final CSEventEmitterModuleImpl implementation;

    public CSEventEmitterModule(ReactApplicationContext context, CSEventEmitterModuleImpl implementation) {
        super(context);
        this.implementation = implementation;
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so changing it breaks that lookup.
        return "CSEventEmitterModule";
    }

    @ReactMethod
    public void addListener(String eventName) {
        this.implementation.addListener(eventName);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        this.implementation.removeListeners(count);
    }

    @ReactMethod
    public void removeListener(String eventName) {
        this.implementation.removeListener(eventName);
    }
}
