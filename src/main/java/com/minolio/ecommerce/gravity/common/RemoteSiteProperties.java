package com.minolio.ecommerce.gravity.common;

import androidx.annotation.Nullable;

import java.util.SortedMap;

/**
 * Holds the site properties fetched from the shop API (key to text). Declared in Java because callers both assign
 * {@code remoteSiteProperties} and call {@code setRemoteSiteProperties(map)}: only Java accessors serve both forms.
 */
public class RemoteSiteProperties {
    private SortedMap<String, ?> remoteSiteProperties;

    public SortedMap<String, ?> getRemoteSiteProperties() {
        return remoteSiteProperties;
    }

    public void setRemoteSiteProperties(SortedMap<String, ?> remoteSiteProperties) {
        this.remoteSiteProperties = remoteSiteProperties;
        onRemoteSitePropertiesChanged();
    }

    /** The remote value of key as text, or null when there is none. */
    @Nullable
    public String remoteValue(String key) {
        Object value = remoteSiteProperties == null ? null : remoteSiteProperties.get(key);
        return value == null ? null : value.toString();
    }

    /** Called after each change of the properties. */
    protected void onRemoteSitePropertiesChanged() {
    }
}
