/*
 * Holds shared string constants: the log tag AdWrapper uses, a preference file name and key, and
 * mediation provider identifiers.
 */
package com.velsavan.core;

public final class Constants {

    public final static String TAG = "tortanix";

    public final static String CORE_PREF = "zencore_pref";

    //pref key
    public final static String INSTALL_TIME = "zen_install_time";

    public static final String AD_MEDIATION_PROVIDER_TRADPLUS = "tradplus";
    public static final String AD_MEDIATION_PROVIDER_MAX = "max";
    public static final String AD_MEDIATION_PROVIDER_ADMOB = "admob";
    public final static String AD_MEDIATION_PROVIDER_ZENJOY = "zenjoy";

}
