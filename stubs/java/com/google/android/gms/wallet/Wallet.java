// Stand-in for com.google.android.gms.wallet.Wallet (play-services-wallet, not served here).
// API is a real Play services Api, so GoogleApiClient.Builder.addApi takes it; its client connects
// through Play services like the other Play services clients, so it fails where they are missing.
// Payments holds the readiness check (see Payments).
package com.google.android.gms.wallet;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Wallet {
    private static final Api.ClientKey<WalletClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<WalletOptions> API = new Api<>("Wallet.API",
            new Api.AbstractClientBuilder<WalletClient, WalletOptions>() {
                @Override
                public WalletClient buildClient(Context context, Looper looper, ClientSettings settings, WalletOptions options,
                                                GoogleApiClient.ConnectionCallbacks callbacks,
                                                GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new WalletClient(context, looper, settings, callbacks, failedListener);
                }
            }, CLIENT_KEY);

    /**
     * Its isReadyToPay always reports false, where the public check asks Play services.
     */
    public static final Payments Payments = new Payments();

    private Wallet() {
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        public final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }

    static final class WalletClient extends GmsClient<IInterface> {

        WalletClient(Context context, Looper looper, ClientSettings settings,
                     GoogleApiClient.ConnectionCallbacks callbacks,
                     GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, 4, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.wallet.service.BIND";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.wallet.internal.IOwService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // Gives null here; the public client wraps the binder in a proxy for the service named
            // above.
            return null;
        }
    }
}
