// Stand-in for the GrowthBook Java SDK: client options.
package growthbook.sdk.java.multiusermode.configurations;

import growthbook.sdk.java.callback.FeatureRefreshCallback;
import growthbook.sdk.java.multiusermode.usage.TrackingCallbackWithUser;
import growthbook.sdk.java.repository.FeatureRefreshStrategy;

public class Options {
    public String apiHost;
    public String clientKey;
    public FeatureRefreshStrategy refreshStrategy;
    public FeatureRefreshCallback featureRefreshCallback;
    public TrackingCallbackWithUser trackingCallBackWithUser;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder apiHost(String apiHost) {
            options.apiHost = apiHost;
            return this;
        }

        public Builder clientKey(String clientKey) {
            options.clientKey = clientKey;
            return this;
        }

        public Builder refreshStrategy(FeatureRefreshStrategy refreshStrategy) {
            options.refreshStrategy = refreshStrategy;
            return this;
        }

        public Builder featureRefreshCallback(FeatureRefreshCallback callback) {
            options.featureRefreshCallback = callback;
            return this;
        }

        public Builder trackingCallBackWithUser(TrackingCallbackWithUser callback) {
            options.trackingCallBackWithUser = callback;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
