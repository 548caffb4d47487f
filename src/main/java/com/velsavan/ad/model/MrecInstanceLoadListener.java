/*
 * Callbacks an MrecInstance uses to report load success, load failure with a description, paid
 * revenue and clicks, the last two with mediation details.
 */
package com.velsavan.ad.model;

import com.velsavan.ad.model.bo.MrecInstance;

public interface MrecInstanceLoadListener {

    void onMrecLoaded(MrecInstance mrecInstance);

    void onMrecLoadFailed(MrecInstance mrecInstance, String desc);

    void onMrecRevenuePaid(MrecInstance mrecInstance, double revenue, ZMediationInfo mediationInfo);

    void onMrecClicked(MrecInstance mrecInstance, ZMediationInfo mediationInfo);
}
