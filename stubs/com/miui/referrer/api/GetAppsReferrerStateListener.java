// Stand-in for the Xiaomi GetApps install-referrer SDK, an optional dependency of the AppsFlyer SDK
// that no registry here serves. Only this listener type is given, because the JVM's verifier (unlike
// Android's) needs it to load AppsFlyer; without the client class AppsFlyer leaves that referrer out.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
