// Stand-in for LPAuthenticationParams of the LivePerson messaging SDK (not served here): how the
// conversation's user is authenticated; the app uses the default (unauthenticated) form only.
package com.liveperson.infra.auth;

/** Default, unauthenticated conversation user. */
public class LPAuthenticationParams {
    public LPAuthenticationParams() {
    }
}
