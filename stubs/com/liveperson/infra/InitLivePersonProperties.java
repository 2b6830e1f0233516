// Stand-in for InitLivePersonProperties of the LivePerson messaging SDK (not served here): what
// LivePerson.initialize needs.
package com.liveperson.infra;

import com.liveperson.infra.callbacks.InitLivePersonCallBack;

/** Brand (account) id, app id, monitoring settings and the callback told how init ended. */
public class InitLivePersonProperties {
    private final String brandId;
    private final String appId;
    private final MonitoringInitParams monitoringInitParams;
    private final InitLivePersonCallBack initCallBack;

    public InitLivePersonProperties(String brandId, String appId, MonitoringInitParams monitoringInitParams,
                                    InitLivePersonCallBack initCallBack) {
        this.brandId = brandId;
        this.appId = appId;
        this.monitoringInitParams = monitoringInitParams;
        this.initCallBack = initCallBack;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getAppId() {
        return appId;
    }

    public InitLivePersonCallBack getInitCallBack() {
        return initCallBack;
    }
}
