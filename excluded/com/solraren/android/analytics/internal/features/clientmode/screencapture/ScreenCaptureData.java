/*
 * Mutable capture result whose fields start as empty strings, an empty array and an empty list, so
 * readers need no null checks unless someone assigns null.
 */
package com.solraren.android.analytics.internal.features.clientmode.screencapture;

import com.solraren.android.api.model.CustomVar;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ScreenCaptureData {

    public String activityName = "";

    public String screenTitle = "";

    public CustomVar[] customVars = new CustomVar[0];

    public List<ScreenCaptureElement> elements = CollectionsKt.emptyList();
}
