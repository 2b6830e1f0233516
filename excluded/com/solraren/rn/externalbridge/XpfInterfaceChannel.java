/*
 * Lists three bridge operations, each holding a string equal to the matching XpfInterfaceBridge
 * method name, which getValue returns.
 */
package com.solraren.rn.externalbridge;

enum XpfInterfaceChannel {
    REGISTER_EXTERNAL_BRIDGE("registerExternalBridge"),
    UNREGISTER_EXTERNAL_BRIDGE("unregisterExternalBridge"),
    TRACK_SCREEN_VIEW("trackScreenView");

    private final String value;
    XpfInterfaceChannel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
