// Stand-in for the GrowthBook Java SDK: an experiment rule of a feature.
package growthbook.sdk.java.model;

public class Experiment<ValueType> {
    private final String key;

    public Experiment(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
