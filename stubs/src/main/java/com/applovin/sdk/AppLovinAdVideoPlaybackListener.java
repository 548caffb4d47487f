// Stand-in for the AppLovin SDK's video playback listener type (the app passes none).
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
