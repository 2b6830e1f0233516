// Stand-in for AppEventsConstants of the Facebook SDK (an ads service): names of standard app
// events and their parameters.
package com.facebook.appevents;

/** Standard event and parameter names. */
public final class AppEventsConstants {
    public static final String EVENT_NAME_VIEWED_CONTENT = "fb_mobile_content_view";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_SEARCH_STRING = "fb_search_string";

    private AppEventsConstants() {
    }
}
