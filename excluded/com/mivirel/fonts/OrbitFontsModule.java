package com.mivirel.fonts;

import android.graphics.Typeface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.assets.ReactFontManager;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@ReactModule(name = OrbitFontsModule.NAME)
public class OrbitFontsModule extends NativeOrbitFontsSpec {
    /**
     * This must match the spec's NAME, because the package looks the module up by this string.
     */
    public static final String NAME = "OrbitFonts";
    private static final String ERROR_CODE = "orbit_fonts_register_failed";

    // Not a single-thread executor: downloads of different fonts run
    // concurrently instead of queueing behind each other.
    private final ExecutorService downloadExecutor = Executors.newCachedThreadPool();

    // Aliases that already resolved to a registered Typeface, kept for the
    // process lifetime so a repeat call resolves without re-downloading.
    private final Set<String> registeredAliases = Collections.synchronizedSet(new HashSet<String>());

    public OrbitFontsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void registerFont(final String alias, final String sourceUrl, final Promise promise) {
        // Only aliases whose registration has finished are recorded. A second call that arrives
        // while the first is still downloading is not matched here and starts its own fetch.
        if (registeredAliases.contains(alias)) {
            promise.resolve(false);
            return;
        }

        // Download and registration run off the calling thread; the promise
        // is settled from the background task.
        downloadExecutor.execute(() -> {
            try {
                File fontFile = FontFileCache.fetch(getReactApplicationContext().getCacheDir(), sourceUrl);
                Typeface typeface = Typeface.createFromFile(fontFile);
                // The typeface is registered for the NORMAL style only.
                ReactFontManager.getInstance().setTypeface(alias, Typeface.NORMAL, typeface);
                registeredAliases.add(alias);
                promise.resolve(true);
            } catch (Exception error) {
                // Every failure rejects with ERROR_CODE: extension, HTTP status, I/O or an
                // unloadable font. The alias stays unrecorded, so a later call retries.
                promise.reject(ERROR_CODE, error.getMessage(), error);
            }
        });
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
