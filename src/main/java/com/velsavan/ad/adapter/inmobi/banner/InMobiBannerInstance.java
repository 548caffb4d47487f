/*
 * Loads one InMobi banner view for the banner base class and hands it out. cacheImpl posts a job
 * to the UI thread. That job destroys any earlier banner, builds a new one sized from the base
 * class's banner width and height, and attaches a listener that turns InMobi load, impression and
 * click callbacks into base class events. It then starts the load. getBanner returns the current
 * view, and releaseAd destroys it. The load result is known only once a callback arrives.
 */
package com.velsavan.ad.adapter.inmobi.banner;

import android.view.View;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

import java.util.Map;

/**
 * Banner backed by an InMobiBanner sized to the banner manager's width and height; each SDK callback
 * is forwarded to the matching base class event.
 */
public class InMobiBannerInstance extends BannerInstance {
    private InMobiBanner bannerAd;

    public InMobiBannerInstance(Adunit adunit, AdInstanceListener listener) {
        super(adunit, listener);
    }

    @Override
    public boolean cacheImpl() {
        // Each call builds a new banner and replaces any earlier one. The adunit id is used as the
        // InMobi placement id, converted to Long.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Destroying first keeps at most one live banner per instance before the field
                    // is reused for the new one.
                    releaseAd();
                    // A non-numeric adunit id makes Long.valueOf throw, and the catch below turns
                    // that into a load failure.
                    bannerAd = new InMobiBanner(AdManager.getInstance().getActivity(), Long.valueOf(adunit.id));
                    bannerAd.setBannerSize(getAdSizeBannerWidth(), getAdSizeBannerHeight());
                    bannerAd.setListener(new BannerAdEventListener() {
                        @Override
                        public void onAdLoadSucceeded(InMobiBanner ad, AdMetaInfo info) {
                            onAdLoadSucceed();
                        }

                        @Override
                        public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
                            // The call is qualified because this listener's own onAdLoadFailed
                            // hides the outer method of the same name.
                            InMobiBannerInstance.this.onAdLoadFailed(status.getMessage());
                        }

                        @Override
                        public void onAdImpression(InMobiBanner ad) {
                            // An InMobi impression is what the base class counts as the banner
                            // being opened.
                            onAdOpened();
                        }

                        @Override
                        public void onAdClicked(InMobiBanner ad, Map<Object, Object> map) {
                            InMobiBannerInstance.this.onAdClicked();
                        }
                    });
                    bannerAd.load();
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        // True only means the job was posted; success or failure comes later through the
        // callbacks.
        return true;
    }

    @Override
    public View getBanner() {
        // Null before the first load job has run and after releaseAd.
        return bannerAd;
    }

    @Override
    public float getBannerHeight() {
        // The same height that cacheImpl passes to setBannerSize.
        return getAdSizeBannerHeight();
    }

    @Override
    public void releaseAd() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }
}
