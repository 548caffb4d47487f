// Stand-in for the Fyber Marketplace SDK's ad request for a spot id.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;
    private InneractiveUserConfig userParams;
    private boolean muteVideo;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setUserParams(InneractiveUserConfig userParams) {
        this.userParams = userParams;
    }

    public void setMuteVideo(boolean muteVideo) {
        this.muteVideo = muteVideo;
    }
}
