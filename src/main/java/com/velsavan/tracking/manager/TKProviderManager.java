/*
 * Builds tracking providers from config models and keeps them by name, in registration order,
 * along with problems met during setup. initWithModels keeps the models so that registerProvider
 * can give a late provider its config, and both paths go through initAndAdd. initAndAdd skips a
 * name already present, catches init failures, and records unknown names and failed inits as title
 * and detail pairs that validateModule copies into a result. Every public method synchronizes on
 * the manager, so the map and lists are guarded by one lock.
 */
package com.velsavan.tracking.manager;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.velsavan.tracking.provider.axon.TKProviderAxon;
import com.velsavan.tracking.provider.facebook.TKProviderFacebook;
import com.velsavan.tracking.provider.http.TKProviderSDKHTTP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the providers that the tracking config names and holds them, with those that other
 * modules register, by provider name. A provider that is unknown or fails to init is left out and
 * reported by validateModule.
 */
public class TKProviderManager {
    private static final String TAG = "tortanix";

    /**
     * LinkedHashMap keeps registration order for getRegisteredProviders and dumpStatus.
     */
    private final Map<String, TKProvider> providers = new LinkedHashMap<>();
    /**
     * Filled by initWithModels; calling it twice appends, so the same name can appear more than
     * once.
     */
    private final List<TKProviderModel> providerModels = new ArrayList<>();
    /**
     * Each entry is a pair of title and detail.
     */
    private final List<String[]> issues = new ArrayList<>();
    private Context context;

    public synchronized void initWithModels(Context context, List<TKProviderModel> models) {
        // Kept for initAndAdd, which also runs for providers registered later; before this call it
        // is null.
        this.context = context;
        providerModels.addAll(models);
        for (TKProviderModel model : models) {
            TKProvider provider = createProvider(model.provider);
            if (provider == null) {
                addIssue("Unknown tracking provider: " + model.provider, "tracking_config.json names a provider that the SDK does not have, it is skipped.");
                continue;
            }
            initAndAdd(provider, model);
        }
    }

    private TKProvider createProvider(String name) {
        if (name == null) {
            return null;
        }
        // Names match exactly and with case, so "Adjust" is unknown; a null name is unknown too.
        switch (name) {
            case "adjust":
                return new TKProviderAdjust();
            case "facebook":
                return new TKProviderFacebook();
            case "axon":
                return new TKProviderAxon();
            case TKManager.ZENTRACKING_PROVIDER_SDK_SHTTP:
                return new TKProviderSDKHTTP();
            default:
                return null;
        }
    }

    private void initAndAdd(TKProvider provider, TKProviderModel model) {
        String name = provider.getProviderName();
        // The first provider of a name wins; a later one is not inited, and only a warning is
        // logged, with no issue recorded.
        if (providers.containsKey(name)) {
            LogTool.w(TAG, "TKProviderManager, provider %s already registered, skip.", name);
            return;
        }
        try {
            // A false return and a thrown exception both leave the provider out and add one issue.
            if (!provider.initWithModel(context, model)) {
                addIssue("Tracking provider " + name + " failed to init", "check its settings in tracking_config.json.");
                return;
            }
        } catch (Exception e) {
            addIssue("Tracking provider " + name + " failed to init", String.valueOf(e.getLocalizedMessage()));
            return;
        }
        // Only a provider whose init succeeded is stored.
        providers.put(name, provider);
        LogTool.i(TAG, "TKProviderManager, registered provider: %s", name);
    }

    private void addIssue(String title, String detail) {
        LogTool.e(TAG, "TKProviderManager, %s: %s", title, detail);
        issues.add(new String[]{title, detail});
    }

    /**
     * A provider from another module: it gets the config's model of its name, else a model that
     * only names it.
     */
    public synchronized void registerProvider(TKProvider provider) {
        String name = provider.getProviderName();
        TKProviderModel model = null;
        // There is no break, so with repeated models of one name the last one is used.
        for (TKProviderModel providerModel : providerModels) {
            if (name.equals(providerModel.provider)) {
                model = providerModel;
            }
        }
        // With no config entry, the provider is inited with a model that holds only its name.
        if (model == null) {
            model = new TKProviderModel();
            model.provider = name;
        }
        initAndAdd(provider, model);
    }

    public synchronized TKProvider getProvider(String name) {
        return providers.get(name);
    }

    public synchronized List<TKProvider> getRegisteredProviders() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(providers.values());
    }

    public synchronized String dumpStatus() {
        // The text comes from each provider's toString, in registration order.
        return providers.values().toString();
    }

    public synchronized void validateModule(ZenModuleValidationResult result) {
        // Issues are added in the order they occurred; the list is never cleared, so a second call
        // adds them again.
        for (String[] issue : issues) {
            result.addIssue(issue[0], issue[1]);
        }
    }
}
