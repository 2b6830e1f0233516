// Stand-in for ConversationViewParams of the LivePerson messaging SDK (not served here): how the
// conversation screen is shown; the app uses the defaults only.
package com.liveperson.infra;

/** Default view settings of the conversation screen. */
public class ConversationViewParams {
    public ConversationViewParams() {
    }
}
