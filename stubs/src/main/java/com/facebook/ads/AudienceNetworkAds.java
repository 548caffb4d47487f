// Stand-in for the Facebook Audience Network entry point (AudienceNetworkAds): initialize completes
// after a post to the main looper. No ad server is reached.
package com.facebook.ads;

import android.content.Context;

import adstandin.AdFill;

public class AudienceNetworkAds {
    private AudienceNetworkAds() {}

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        private final boolean success;
        private final String message;

        InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            AdFill.post(() -> {
                // Initialization always succeeds here, while the SDK's result can report a
                // failure.
                if (listener != null) listener.onInitialized(new InitResult(true, "Initialized"));
            });
        }
    }
}
