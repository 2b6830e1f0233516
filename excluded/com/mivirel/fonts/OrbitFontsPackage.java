/*
 * Exposes the OrbitFonts module to React Native. getModule builds a fresh module instance when
 * asked for it by name. The info provider describes the module as a TurboModule that is created
 * lazily and does not replace an existing module of the same name.
 */
package com.mivirel.fonts;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class OrbitFontsPackage extends BaseReactPackage implements ReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Matching uses exact, case-sensitive string equality.
        if (name.equals(OrbitFontsModule.NAME)) {
            return new OrbitFontsModule(reactContext);
        }
        // Any other name yields null, meaning this package does not provide that module.
        return null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> moduleInfoMap = new HashMap<>();
            moduleInfoMap.put(OrbitFontsModule.NAME, new ReactModuleInfo(
                    OrbitFontsModule.NAME,
                    OrbitFontsModule.NAME,
                    false,  // canOverrideExistingModule
                    false,  // needsEagerInit
                    false,  // isCxxModule
                    true // isTurboModule
            ));
            return moduleInfoMap;
        };
    }
}
