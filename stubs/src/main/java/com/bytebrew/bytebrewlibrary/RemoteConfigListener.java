// Stand-in for ByteBrew's remote config listener.
package com.bytebrew.bytebrewlibrary;

public interface RemoteConfigListener {
    void RetrievedConfigs(boolean success);
}
