// Stand-in for the ironSource Ad Quality SDK's settings (user id, test mode, COPPA, meta data), of
// which the stand-in uses the init listener.
package com.ironsource.adqualitysdk.sdk;

import java.util.HashMap;
import java.util.Map;

public class ISAdQualityConfig {
    private final ISAdQualityInitListener initListener;

    private ISAdQualityConfig(Builder builder) {
        // Only the listener reaches the built config; the builder's user id, test mode, COPPA flag
        // and meta data are dropped here, while the real SDK applies them.
        initListener = builder.initListener;
    }

    ISAdQualityInitListener getAdQualityInitListener() {
        return initListener;
    }

    public static class Builder {
        private String userId;
        private boolean testMode;
        private boolean coppa;
        private final Map<String, String> metaData = new HashMap<>();
        private ISAdQualityInitListener initListener;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setCoppa(boolean coppa) {
            this.coppa = coppa;
            return this;
        }

        public Builder setMetaData(String key, String value) {
            metaData.put(key, value);
            return this;
        }

        public Builder addAdQualityInitListener(ISAdQualityInitListener listener) {
            this.initListener = listener;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(this);
        }
    }
}
