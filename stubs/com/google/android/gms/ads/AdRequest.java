// Stand-in for AdMob's AdRequest: carries nothing, since no ad server reads it.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            // Drops the class and bundle, where AdMob's builder keeps the extras for that adapter.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
