// Stand-in for the GrowthBook Java SDK: how features are refreshed (the stand-in fetches on request).
package growthbook.sdk.java.repository;

public enum FeatureRefreshStrategy {
    STALE_WHILE_REVALIDATE,
    SERVER_SENT_EVENTS
}
