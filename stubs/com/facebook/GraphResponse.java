// Stand-in for GraphResponse of the Facebook SDK (a sign-in service): the answer of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

/** The answered object. */
public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
