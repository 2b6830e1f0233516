// Stand-in for InstanceIdResult of Firebase Instance ID (not served here): the result of
// FirebaseInstanceId.getInstanceId.
package com.google.firebase.iid;

/** The instance's token. */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
