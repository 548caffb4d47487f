// Stand-in for the GrowthBook Java SDK: called when a user is put into an experiment.
package growthbook.sdk.java.multiusermode.usage;

import growthbook.sdk.java.model.Experiment;
import growthbook.sdk.java.model.ExperimentResult;
import growthbook.sdk.java.multiusermode.configurations.UserContext;

public interface TrackingCallbackWithUser {
    <ValueType> void onTrack(Experiment<ValueType> experiment, ExperimentResult<ValueType> result, UserContext userContext);
}
