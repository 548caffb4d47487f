package testsupport;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * Does the part of the Android host that Robolectric skips (robolectric#8461): the manifest's content
 * providers are created before Application.onCreate, as ActivityThread does on a device (Facebook's
 * FacebookInitProvider initialises its SDK there).
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    @SuppressWarnings("unchecked")
    public static void installProviders(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
