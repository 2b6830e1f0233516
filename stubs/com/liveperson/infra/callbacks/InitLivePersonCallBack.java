// Stand-in for InitLivePersonCallBack of the LivePerson messaging SDK (not served here).
package com.liveperson.infra.callbacks;

/** Told how LivePerson.initialize ended. */
public interface InitLivePersonCallBack {
    void onInitSucceed();

    void onInitFailed(Exception e);
}
