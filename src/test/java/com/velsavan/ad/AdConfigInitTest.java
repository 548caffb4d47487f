/*
 * Checks where the ad module's configuration comes from and how its partners start. The methods
 * run in name order: configComes…, then configWithout…, then partners…. The first test therefore
 * sees a freshly started SDK: the bundled config is applied first, then the ad config server's,
 * then an "ad" section posted in an SdkConfigLoadedEvent, and each is stored under one preference
 * key. The second feeds JSON straight to AdConfigLoader to show which fields make a config
 * invalid. The third sorts recording partners with the manager's comparator and checks they
 * initialize in priority order.
 */
package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.loader.AdConfigLoader;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.message.SdkConfigLoadedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The ad config's sources, in the program's order, and the partners it creates. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the config sources first, while the SDK is just started
public class AdConfigInitTest {
    static {
        // The shared stub server is set up before any test starts the SDK, so config requests
        // reach it.
        StubServer.shared();
    }

    @Test
    public void configComesFromBundleThenServerThenSdkConfigAndIsStored() throws Exception {
        // Starting the host activity also starts the SDK, which begins loading the ad config.
        startMainActivity();
        AdConfigManager config = AdConfigManager.getInstance();
        // nothing stored and no "ad" section in the bundled SDK config: assets/ad_config.json is
        // applied first (read from the log: the server's may already have followed)
        String firstApplied = ShadowLog.getLogs().stream().map(log -> log.msg)
                .filter(msg -> msg != null && msg.contains("initWithConfig, mediationProvider:")).findFirst().orElse("");
        // The log is checked rather than getAdgroupName because the server's config may already
        // have replaced the bundled one; the first "initWithConfig" line records what was applied
        // first, and the logged line doubles as the failure message.
        assertTrue(firstApplied, firstApplied.contains(" adgroupName: bundled "));
        // The bundled config names the applovin partner, so the partner manager holds the AppLovin
        // runtime.
        PartnerInstance applovin = AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin");
        assertTrue(applovin instanceof PartnerInstanceApplovin);

        // the SDK config from its server has no "ad" section either: the ad config server answers
        // (at once with an adjust id, else 20 s later)
        waitFor("server ad config", () -> "server".equals(config.getAdgroupName()));
        // The stored JSON keeps the raw "adgroup_name" field, so the check matches it as text.
        assertTrue(storedConfig().contains("\"adgroup_name\":\"server\""));

        // an SDK config with an "ad" section is stored and applied
        JsonObject sdkConfig = JsonParser.parseString("{\"ad\":" + storedConfig().replace("\"server\"", "\"sdk\"") + "}").getAsJsonObject();
        // Posting on the default EventBus delivers the config; the wait and the stored check then
        // show the section both applied and saved.
        EventBus.getDefault().post(new SdkConfigLoadedEvent(sdkConfig));
        waitFor("sdk config's ad section", () -> "sdk".equals(config.getAdgroupName()));
        assertTrue(storedConfig().contains("\"adgroup_name\":\"sdk\""));
    }

    /** The config stored for the next launch. */
    static String storedConfig() {
        // Returns "" when nothing is stored, so a contains check fails instead of throwing.
        return AdConfigManager.getInstance().getAdPreferences().getString("com.zenad.store.config", "");
    }

    @Test
    public void configWithoutTagVersionOrPartnersIsRefused() {
        AdConfigLoader loader = new AdConfigLoader("unused");
        // A minimal config that passes: the tag "zenjoy-ads-3.0", version 1, a partners list and
        // an interstitial section.
        String valid = "{\"tag\":\"zenjoy-ads-3.0\",\"version\":1,\"partners\":[{\"name\":\"applovin\"}],\"interstitial\":{}}";
        assertTrue(loader.handleJsonResponse(JsonParser.parseString(valid).getAsJsonObject()).isValid);
        // Each broken copy changes exactly one thing: a different tag, version 2, the key
        // "partner", or "video" in place of "interstitial". Each change alone must make isValid
        // false, and the broken string serves as the failure message.
        for (String broken : Arrays.asList(valid.replace("zenjoy-ads-3.0", "other"), valid.replace("\"version\":1", "\"version\":2"),
                valid.replace("\"partners\"", "\"partner\""), valid.replace("\"interstitial\"", "\"video\""))) {
            assertFalse(broken, loader.handleJsonResponse(JsonParser.parseString(broken).getAsJsonObject()).isValid);
        }
    }

    /** A partner that records when it is asked to initialize, and answers at once. */
    static class OrderedPartner extends PartnerInstance {
        /**
         * Static, so every instance records into one shared list, and the order of entries is the
         * order initialize was called; it is not cleared between uses.
         */
        static final List<String> initialized = new ArrayList<>();
        final String name;
        final int priority;

        OrderedPartner(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override public String getPartnerName() { return name; }
        @Override public String getSDKVersion() { return "1"; }
        @Override public int getPriority() { return priority; }

        @Override
        public boolean initialize(Context context, AdPartner adPartner, OnInitializeListener listener) {
            initialized.add(name);
            // Reporting success synchronously lets the next task start without waiting on any SDK.
            listener.onInitialized(true);
            return true;
        }

        /**
         * Both ad factories return null because these partners only take part in initialization.
         */
        @Override public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) { return null; }
        @Override public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) { return null; }
    }

    @Test
    public void partnersInitializeInPriorityOrder() throws Exception {
        List<AdPartnerManager.PartnerInitTask> tasks = new ArrayList<>();
        // The partners are created as c, a, b with priorities 3, 1, 2, so the list order differs
        // from the priority order.
        for (OrderedPartner partner : Arrays.asList(new OrderedPartner("c", 3), new OrderedPartner("a", 1), new OrderedPartner("b", 2))) {
            // The context is null because OrderedPartner.initialize never reads it.
            tasks.add(new AdPartnerManager.PartnerInitTask(null, partner, AdPartner.create(partner.name)));
        }
        // After sorting, the expected order is a (1), b (2), c (3), lowest priority value first,
        // as the assertion below confirms.
        tasks.sort(new AdPartnerManager.PriorityComparator());
        AdPartnerManager.PartnerInitTask.launchInitializePartners(tasks);
        // Initialization may run off the test thread, so all three entries are awaited before the
        // order is compared.
        waitFor("all partners initialized", () -> OrderedPartner.initialized.size() == 3);
        assertEquals(Arrays.asList("a", "b", "c"), OrderedPartner.initialized);
    }
}
