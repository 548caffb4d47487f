// Stand-in for the GrowthBook Java SDK (not served by the registries here): feature refresh callback.
package growthbook.sdk.java.callback;

public interface FeatureRefreshCallback {
    /** featuresJson: the "features" object the server gave. */
    void onRefresh(String featuresJson);

    void onError(Throwable throwable);
}
