// Stand-in for the Google Mobile Ads SDK (not served here): loads always fill and show() runs the
// full-screen callbacks in order, so every ad path of the app runs; nothing is fetched or displayed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;

/** What the interstitial, rewarded and app-open stand-ins share. */
public abstract class FullScreenAd {
    public static final String TAG = "AdsStandIn";

    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Shown, impression, then the reward (if any), then dismissed. */
    protected void present(Activity activity, Runnable reward) {
        Log.d(TAG, "shown " + getClass().getSimpleName() + " on " + activity);
        // Every callback runs inside show(), while the SDK dismisses only when the user closes the
        // ad.
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (reward != null) {
            reward.run();
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
