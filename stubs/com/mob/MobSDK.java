// Stand-in for MobSDK (com.mob), not served: the privacy-policy service can't be reached, so the request fails.
package com.mob;

public class MobSDK {

    public static void getPrivacyPolicyAsync(int type, PrivacyPolicy.OnPolicyListener listener) {
        if (listener != null) {
            listener.onFailure(new IllegalStateException("MobSDK privacy policy service not available"));
        }
    }
}
