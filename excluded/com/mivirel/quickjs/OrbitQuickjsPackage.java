/*
 * Exposes the OrbitQuickjs module to React Native. On a name match it creates a new module
 * instance, and it registers the module as a lazily created TurboModule that cannot override an
 * existing module.
 */
package com.mivirel.quickjs;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class OrbitQuickjsPackage extends BaseReactPackage implements ReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // The name must match exactly. Each successful lookup constructs a new instance, and
        // creating the first one triggers the native library load.
        if (name.equals(OrbitQuickjsModule.NAME)) {
            return new OrbitQuickjsModule(reactContext);
        }
        // Returns null for unknown names, so other packages can supply them.
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> moduleInfoMap = new HashMap<>();
            moduleInfoMap.put(OrbitQuickjsModule.NAME, new ReactModuleInfo(
                    OrbitQuickjsModule.NAME,
                    OrbitQuickjsModule.NAME,
                    false,  // canOverrideExistingModule
                    false,  // needsEagerInit
                    false,  // isCxxModule
                    true // isTurboModule
            ));
            return moduleInfoMap;
        };
    }
}
