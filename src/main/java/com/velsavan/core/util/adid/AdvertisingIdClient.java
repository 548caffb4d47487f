/*
 * Reads the advertising id by binding to the identifier service and calling it through raw Binder
 * transactions. getAdvertisingIdInfo checks the thread and that the services package is installed,
 * binds, and then waits up to ten seconds for the binder that onServiceConnected hands over
 * through a one-slot queue. It reads the id and the limit-tracking flag with two transactions and
 * unbinds once the bind has succeeded, whatever happens after. transact prefixes each request with
 * the interface token and rethrows a remote exception found in the reply.
 */
package com.velsavan.core.util.adid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising id from Google Play services' identifier service. Must not be
 * called on the main thread; throws when Play services is missing or does not answer.
 */
public final class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private AdvertisingIdClient() {
    }

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The connection callback arrives on the main thread, so blocking there in the wait below
        // would never receive the binder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when the package is absent, before any bind is tried.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // Capacity one: offer drops any binder from a repeated connect after the first.
        BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services not available");
        }
        try {
            // Returns null after ten seconds without a connection, which is then turned into an
            // IOException.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play services did not answer");
            }
            // Transaction 1 replies with the id string; transaction 2, sent with an extra int of
            // 1, replies with an int where any non-zero value means limit tracking is on.
            return new AdInfo(transact(binder, 1, false).readString(), transact(binder, 2, true).readInt() != 0);
        } finally {
            // Runs even when the wait or a transaction throws, so the binding is always released
            // here.
            context.unbindService(connection);
        }
    }

    private static Parcel transact(IBinder binder, int code, boolean withFlag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (withFlag) data.writeInt(1);
        binder.transact(code, data, reply, 0);
        // Rethrows an exception that the service wrote into the reply; the caller then reads the
        // result that follows this header.
        reply.readException();
        data.recycle();
        return reply;
    }
}
