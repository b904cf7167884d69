// Stand-in for CheckVersionLib's ForceUpdateListener: told when the user must update (kept; no dialog here asks).
package com.allenliu.versionchecklib.v2.callback;

public interface ForceUpdateListener {
    void onShouldForceUpdate();
}
