// Stand-in for MobSDK (com.mob): a third-party privacy policy text.
package com.mob;

public class PrivacyPolicy {
    private String content;

    public String getContent() {
        return content;
    }

    public interface OnPolicyListener {
        void onComplete(PrivacyPolicy policy);

        void onFailure(Throwable t);
    }
}
