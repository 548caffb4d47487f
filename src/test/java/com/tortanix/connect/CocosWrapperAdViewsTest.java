/*
 * Launches the game and waits for the ad module to be ready. It then enables, shows and hides the
 * banner, native and MREC ads through CocosWrapper. Each step is checked either by the script sent
 * to the game or by a showing flag.
 */
package com.tortanix.connect;

import static net.brilano.GameStart.awaitScript;
import static net.brilano.GameStart.scripts;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsavan.ad.AdManager;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AdRoutes;
import stubserver.StubServer;

/** Through the game's bridge: the banner with its height script, native and MREC popups. */
@RunWith(RobolectricTestRunner.class)
public class CocosWrapperAdViewsTest {
    static {
        // Runs when the class loads, before any test.
        StubServer.shared();
        // no served ad config: the bundled ad_config.json, with its native and MREC placements, stays
        AdRoutes.clearAdConfigs();
    }

    @Test
    public void bannerNativeAndMrecShowAndHide() {
        GameStart.launch(null);
        waitFor("the ad module", () -> AdManager.getInstance().isReady());

        CocosWrapper.setAdTypeEnabled("banner", true);
        // Each show call comes only after that ad type's enabled flag reads true.
        waitFor("banner enabled", () -> CocosWrapper.isAdTypeEnabled("banner"));
        CocosWrapper.showBanner(0);
        waitFor("banner on screen", CocosWrapper::isBannerShowing);
        // the height the banner view had when it went on screen
        assertTrue(awaitScript("onZenAd3BannerAdHeightChanged").matches("if \\(onZenAd3BannerAdHeightChanged\\) onZenAd3BannerAdHeightChanged\\(\"\\d+\"\\);.*"));
        assertTrue(CocosWrapper.isBannerShown());
        // getBannerHeight reads 50 while the banner is shown; after hiding,
        // getBannerHeightInPixels reads 0.
        assertEquals(50f, CocosWrapper.getBannerHeight(), 0f);
        // Counting the height scripts first lets the wait below expect exactly one more, found at
        // index sent.
        int sent = scripts("onZenAd3BannerAdHeightChanged").size();
        CocosWrapper.hideBanner();
        waitFor("height 0 sent", () -> scripts("onZenAd3BannerAdHeightChanged").size() == sent + 1);
        // The script that hiding adds reports a height of "0".
        assertTrue(scripts("onZenAd3BannerAdHeightChanged").get(sent).contains("(\"0\")"));
        assertFalse(CocosWrapper.isBannerShown());
        assertEquals(0f, CocosWrapper.getBannerHeightInPixels(), 0f);

        CocosWrapper.setAdTypeEnabled("native", true);
        waitFor("native enabled", () -> CocosWrapper.isAdTypeEnabled("native"));
        CocosWrapper.showNativeAd(120);
        // The opened script names the "default" placement.
        assertTrue(awaitScript("onZenAd3NativeAdOpened").contains("(\"default\""));
        waitFor("native showing", CocosWrapper::isNativeAdShowing);
        CocosWrapper.hideNativeAd();
        waitFor("native hidden", () -> !CocosWrapper.isNativeAdShowing());

        // Unlike the banner and native ads, the MREC is shown with no enable call first, and it
        // still opens on the "default" placement.
        CocosWrapper.showMrecAd(120);
        assertTrue(awaitScript("onZenAd3MrecAdOpened").contains("(\"default\""));
        waitFor("mrec showing", CocosWrapper::isMrecAdShowing);
        CocosWrapper.hideMrecAd();
        waitFor("mrec hidden", () -> !CocosWrapper.isMrecAdShowing());
    }
}
