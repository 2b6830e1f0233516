// Stand-in for MonitoringInitParams of the LivePerson messaging SDK (not served here): the
// monitoring settings passed with InitLivePersonProperties.
package com.liveperson.infra;

/** The app install id monitoring is reported under. */
public class MonitoringInitParams {
    private final String appInstallId;

    public MonitoringInitParams(String appInstallId) {
        this.appInstallId = appInstallId;
    }
}
