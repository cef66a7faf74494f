// Stand-in for the Google Mobile Ads SDK (not served here): loads always fill and show() runs the
// full-screen callbacks in order, so every ad path of the app runs; nothing is fetched or displayed.
package com.google.android.gms.ads;

import java.util.List;

public final class RequestConfiguration {
    private RequestConfiguration() {}

    public static final class Builder {
        /**
         * The ids are ignored, unlike the SDK.
         */
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
