package com.solraren.rn.externalbridge;

import com.solraren.android.api.bridge.xpf.ExternalBridgeInterface;
import com.solraren.android.api.model.CustomVar;

import java.util.List;

/**
 * Entry points a host framework calls to connect its own bridge and report screen views.
 */
public interface XpfInterfaceBridge {

    /**
     * Register an External Bridge Interface
     *
     * @param bridge external bridge interface
     */
    void registerExternalBridge(ExternalBridgeInterface bridge);

    /**
     * Unregister an External Bridge Interface
     *
     * @param bridge external bridge interface
     */
    void unregisterExternalBridge(ExternalBridgeInterface bridge);

    /**
     * Tracks and manually records a screen view
     *
     * @param screenName   screen name
     * @param customVars   a list of {@link CustomVar}
     * @param screenIdCs   Content Square screen id
     * @param frameworkUid framework uid
     * @param frameworkId  framework id
     */
    void trackScreenView(final String screenName, final List<CustomVar> customVars, final String screenIdCs, final String frameworkUid, final String frameworkId);

    class Factory {
        /**
         * Returns a new implementation on every call; no instance is shared between callers.
         */
        public static XpfInterfaceBridge defaultInstance() {
            return new XpfInterfaceBridgeImpl();
        }
    }
}
