/*
 * Application-wide setup that starts the mobile ads SDK, holds one billing object, and shows
 * app-open ads when the whole process comes back to the foreground. Activity lifecycle callbacks
 * remember the last started activity. The process lifecycle observer hands that activity to a
 * nested cache that holds at most one app-open ad. The cache either shows its ad on that activity
 * or starts loading one, so a first foreground event usually only loads and a later one shows.
 * getInstance returns this object once the framework has constructed it.
 */
package br.com.zenviza.quemtemmaisinscritos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Arrays;

import org.solovyev.android.checkout.Billing;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Assigned in the constructor body, so it is null until the framework creates the application,
     * and billingManager is already built by the time it is set.
     */
    private static MyApplication instance;

    public MyApplication() {
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    private static void onAdsInitialized(InitializationStatus status) {
        // Nothing to do once the ads SDK is ready.
    }
    /**
     * Built during field initialization, before onCreate runs, so the Billing receives an
     * application that has not been created yet.
     */
    private final Billing billingManager = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return "YOUR_LICENSE_KEY";
        }
    });
    private boolean appOpenEnabled = true;
    private AppOpenAdCache appOpenAdCache;
    private Activity currentActivity;

    public Billing getBillingManager() {
        return billingManager;
    }

    public boolean isAppOpenEnabled() {
        return appOpenEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        MobileAds.initialize(this, MyApplication::onAdsInitialized);
        // Ad requests from the listed devices are served as test ads.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("855AED39284CF4792C538BF0029A08BC",
                        "f7b09c7d4028cd2c3d14437f7083eaab",
                        "D5C76DD70470175A95C4C4AFE5BA594B",
                        "26A9E52B0376193026D4E7207796F274")).build());

        // Ad audio plays at one tenth of the SDK's volume scale, where 1.0 is full volume.
        MobileAds.setAppVolume(0.1f);

        // Process-level start events fire when the app as a whole becomes visible, not on every
        // switch between its own activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        appOpenAdCache = new AppOpenAdCache();

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The last started activity is the host for app-open ads, and each start overwrites it.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the remembered one: if A starts, then B
        // starts, and then A is destroyed, B stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /**
     * Called on each process-level start: shows a fresh app-open ad on the current activity, or
     * loads one for the next time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (appOpenEnabled) {
            appOpenAdCache.showOrLoad(currentActivity);
        }
    }

    /**
     * Holds at most one loaded app-open ad together with its load time, and isLoading stops a
     * second request while one is in flight.
     */
    private class AppOpenAdCache {
        private AppOpenAd ad = null;
        private boolean isLoaded = false;
        private boolean isLoading = false;
        private long loadTime = 0;

        public AppOpenAdCache() {}

        /**
         * App-open ads expire four hours after loading.
         */
        private boolean isFresh() {
            // 4 * 3600 * 1000L is 14,400,000 ms, and the L makes the product a long, so an ad
            // loaded at time t counts as fresh until t plus that amount.
            return isLoaded && System.currentTimeMillis() - loadTime < 4 * 3600 * 1000L;
        }

        private void load() {
            // A request is skipped when one is already pending or a usable ad is held, so repeated
            // foreground events do not stack loads.
            if (isLoading || isFresh()) {
                return;
            }
            isLoading = true;
            AppOpenAd.load(MyApplication.this, getString(R.string.ads_app_open_id), new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd loadedAd) {
                            ad = loadedAd;
                            isLoaded = true;
                            isLoading = false;
                            loadTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Only the pending flag is reset, so the next foreground event or ad
                            // close makes another attempt.
                            isLoading = false;
                        }
                    });
        }

        /**
         * The ad is cleared once shown, and the next one loads when it closes.
         */
        private void showOrLoad(Activity activity) {
            // With no visible activity or a stale ad, nothing is shown and a new ad is requested
            // instead.
            if (activity == null || !isFresh()) {
                load();
                return;
            }
            // The ad is detached before it is shown, so a second foreground event during display
            // finds no fresh ad and loads a new one instead of showing this one again.
            AppOpenAd shown = ad;
            ad = null;
            isLoaded = false;
            shown.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    load();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    load();
                }
            });
            shown.show(activity);
        }
    }
}
