package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static com.velsavan.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J10 banner show / hide / height, J11 native and MREC top popups, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    static {
        StubServer.shared();
    }

    static class ViewListener extends AdTestSupport.RecordingListener implements AdNativeListener, AdMrecListener {
    }

    @Test
    public void bannerNativeAndMrecShowAndHide() throws Exception {
        Activity activity = startMainActivity();
        AdManager ads = AdManager.getInstance();
        ViewListener banner = new ViewListener();
        ViewListener nativeAd = new ViewListener();
        ViewListener mrec = new ViewListener();
        ads.addBannerListener(banner).addNativeListener(nativeAd).addMrecListener(mrec);

        enable("banner");
        ads.showBanner(0, activity);
        waitFor("banner on screen", ads::isBannerShowing);
        waitFor("banner height reported", () -> banner.events.stream().anyMatch(e -> e.startsWith("height:")));
        assertTrue(ads.isBannerShown());
        assertEquals(50f, ads.getBannerHeight(), 0f); // standard mode on a phone
        int reported = banner.events.size();
        ads.hideBanner();
        waitFor("banner hidden", () -> banner.events.size() > reported && banner.events.get(reported).equals("height:0"));
        assertFalse(ads.isBannerShown());
        assertEquals(0f, ads.getBannerHeight(), 0f);

        enable("native");
        ads.showNativeTopPopup(120, activity);
        waitFor("native opened", () -> nativeAd.events.stream().anyMatch(e -> e.startsWith("opened:default")));
        assertTrue(ads.isNativeShown());
        ads.hideNative();
        waitFor("native hidden", () -> !ads.isNativeShown());

        ads.showMrecTopPopup(120, activity);
        waitFor("mrec opened", () -> mrec.events.stream().anyMatch(e -> e.startsWith("opened:default")));
        assertTrue(ads.isMrecShown());
        ads.hideMrec();
        waitFor("mrec hidden", () -> !ads.isMrecShown());
    }
}
