// Stand-in for the GrowthBook Java SDK: the variation a user got in an experiment.
package growthbook.sdk.java.model;

public class ExperimentResult<ValueType> {
    private final Integer variationId;

    public ExperimentResult(Integer variationId) {
        this.variationId = variationId;
    }

    public Integer getVariationId() {
        return variationId;
    }
}
