// Stand-in for the InMobi SDK's init listener; a null error means initialised.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
