package growthbook.sdk.java.model;

/** Stand-in for the GrowthBook Java SDK: an experiment rule of a feature. */
public class Experiment<ValueType> {
    private final String key;

    public Experiment(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
