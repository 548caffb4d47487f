package growthbook.sdk.java.model;

/** Stand-in for the GrowthBook Java SDK: the variation a user got in an experiment. */
public class ExperimentResult<ValueType> {
    private final Integer variationId;
    private final ValueType value;

    public ExperimentResult(Integer variationId, ValueType value) {
        this.variationId = variationId;
        this.value = value;
    }

    public Integer getVariationId() {
        return variationId;
    }

    public ValueType getValue() {
        return value;
    }
}
