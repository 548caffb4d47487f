// Stand-in for the GrowthBook Java SDK: a per-user context (the stand-in evaluates on global attributes).
package growthbook.sdk.java.multiusermode.configurations;

public class UserContext {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public UserContext build() {
            return new UserContext();
        }
    }
}
