/*
 * Runs the main menu screen: it shows the best score, a sound toggle, a country picker, a
 * leaderboard entry and the ad and billing controls. initViews and the lifecycle callbacks read
 * the lateinit view fields, so those fields must be assigned before initViews runs. When AppState
 * reports ads enabled, initViews loads a banner and an interstitial and starts Checkout with a
 * purchase flow. A confirmed remove-ads purchase goes through PurchaseRequests to
 * PurchaseCallback, which switches ads off in AppState. finishWithAd shows a due interstitial if
 * one is loaded, and the game screen opens when it closes or straight away otherwise.
 */
package br.com.zenviza.quemtemmaisinscritos.ui

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.zenviza.quemtemmaisinscritos.MyApplication
import br.com.zenviza.quemtemmaisinscritos.R

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.rilixtech.widget.countrycodepicker.CountryCodePicker

import util.AppState
import helpers.Utils

import me.grantland.widget.AutofitTextView

import hotchemi.android.rate.AppRate

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Purchase

open class MainActivity : AppCompatActivity() {
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * exits.
     */
    private var backPressed = false

    private val TAG = "MainActivity"

    protected lateinit var pontos: AutofitTextView

    protected lateinit var adView: AdView

    protected lateinit var btConfig: ImageButton

    protected lateinit var countryPicker: CountryCodePicker

    protected lateinit var btRemoveAds: ImageButton

    /**
     * Created only in initViews and only while ads are enabled; onActivityResult and onDestroy
     * check isInitialized before using it.
     */
    lateinit var mCheckout: ActivityCheckout

    /**
     * Null until a load succeeds, and reset to null after a failed load, after the ad is dismissed
     * or after it fails to show.
     */
    private var interstitialAd: InterstitialAd? = null

    open fun initViews() {
        if (AppState.isAdsEnabled()) {
            showBanner()

            // Checkout is started and given its purchase flow here, so PurchaseRequests can later
            // reach mCheckout.purchaseFlow.
            this.mCheckout = Checkout.forActivity(this, MyApplication.getInstance().getBillingManager())
            this.mCheckout.start()
            this.mCheckout.createPurchaseFlow(PurchaseCallback())
        } else {
            btRemoveAds.visibility = View.GONE
        }

        this.countryPicker.setCountryForNameCode(AppState.getCountryCode())
        // Saves the ISO code of each picked country so setCountryForNameCode restores it on the
        // next launch.
        this.countryPicker.setOnCountryChangeListener {
            AppState.setCountryCode(it.iso)
        }

        pontos.text = Utils.getBestScore(this).toString()

        // Sets the icon from the stored sound setting; toggleAudio keeps it matching afterwards.
        if (Utils.isSoundEnabled(this@MainActivity)) {
            btConfig.setImageResource(R.drawable.ic_volume_up_black_24dp)
        } else {
            btConfig.setImageResource(R.drawable.ic_volume_off_black_24dp)
        }

        showRateDialog()
    }

    private fun loadBanner() {
        val adRequest = AdRequest.Builder().build()
        this.adView.loadAd(adRequest)
    }

    private fun showRateDialog() {
        // monitor records this launch; the dialog then shows only when the conditions set here are
        // met: no wait after install, three launches, a three-day remind interval.
        AppRate.with(this).setInstallDays(0).setLaunchTimes(3).setRemindInterval(3).setShowLaterButton(true).setDebug(false)
            .setTitle(R.string.new_rate_dialog_title)
            .setMessage(R.string.new_rate_dialog_message)
            .setTextLater(R.string.new_rate_dialog_cancel)
            .setTextNever(R.string.new_rate_dialog_no)
            .setTextRateNow(R.string.new_rate_dialog_ok).monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    /**
     * Called when Checkout's billing service is ready and requests the remove-ads SKU as an in-app
     * product. As a nested, not inner, class it keeps its own reference to the activity.
     */
    private class PurchaseRequests(activity: MainActivity) : Checkout.EmptyListener() {
        private val activity: MainActivity

        init {
            this.activity = activity
        }

        override fun onReady(requests: BillingRequests) {
            requests.purchase("inapp", AppState.getRemoveAdsSku(), null, activity.mCheckout.purchaseFlow)
        }
    }

    /**
     * Inner so it can call hideBanner; errors are ignored and ads stay enabled.
     */
    private inner class PurchaseCallback : EmptyRequestListener<Purchase>() {
        override fun onSuccess(purchase: Purchase) {
            // hideBanner also turns ads off in AppState, so later initViews calls skip the banner,
            // the interstitial and the Checkout setup.
            hideBanner()
        }

        override fun onError(code: Int, e: Exception) {

        }
    }

    /**
     * Needs both AppState's signed-in flag and a last signed-in Google account; the intent starts
     * with the request code from AppState.
     */
    open fun openLeaderboard() {
        if (AppState.isSignedIn()) {
            Games.getLeaderboardsClient(
                this,
                GoogleSignIn.getLastSignedInAccount(this)!!
            )
                .getLeaderboardIntent(getString(R.string.leaderboard_ranking)).addOnSuccessListener {
                    startActivityForResult(
                        it,
                        AppState.getLeaderboardRequestCode()
                    )
                }
        } else {
            Utils.buildMessageDialog(
                this,
                "Para acessar o ranking é necessário estar logado",
                true,
                false
            ).show()
        }
    }

    /**
     * Shows an HTML confirmation first; the purchase is requested only after the user accepts and
     * Checkout reports ready.
     */
    open fun openRemoveAds() {
        Utils.buildMessageDialog(
            this,
            getString(R.string.remove_ads),
            cancelable = true,
            isHtml = true
        ).onPositive(
            { _, _ ->
                mCheckout.whenReady(PurchaseRequests(this))
            }
        ).show()
    }

    /**
     * showInterstitial opens the game, at once or when the ad closes.
     */
    open fun finishWithAd() {
        showInterstitial()
    }

    /**
     * Loads asynchronously from the ads_splash_id unit; until onAdLoaded runs, showInterstitial
     * finds null and opens the game directly.
     */
    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            getString(R.string.ads_splash_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(loadedAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    interstitialAd = loadedAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.toString())
                    interstitialAd = null
                }
            }
        )
    }

    // Shows the loaded interstitial when one is due; the game opens once it closes, or right away without one
    private fun showInterstitial() {
        // Attached before show so that both dismissal and a show failure clear the ad and still
        // open the game.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad dismissed fullscreen content.")
                interstitialAd = null
                finishAndOpenGame()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "Ad failed to show fullscreen content.")
                interstitialAd = null
                finishAndOpenGame()
            }

            override fun onAdImpression() {
                Log.d(TAG, "Ad recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.")
            }

            override fun onAdClicked() {
                Log.d(TAG, "Ad was clicked.")
            }
        }

        // Example: ads on and an interstitial due but none loaded yet, so run is skipped and the
        // game opens below. With one loaded, the due flag is cleared and return leaves opening the
        // game to the callback.
        if (AppState.isAdsEnabled() && AppState.isInterstitialDue()) {
            interstitialAd?.run {
                show(this@MainActivity)
                AppState.setInterstitialDue(false)
                return
            }
        }

        finishAndOpenGame()
    }

    open fun finishAndOpenGame() {
        // Finishing after the start keeps this screen out of the back stack behind the game.
        GameActivity_.builder(this).start()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (this::mCheckout.isInitialized) {
            // Forwarded so that billing results reach the purchase flow.
            mCheckout.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        if (backPressed) {
            super.onBackPressed()
        } else {
            backPressed = true
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show()
            // After 2000 ms the flag resets, so presses more than two seconds apart each show the
            // toast again.
            Handler().postDelayed({
                backPressed = false
            }, 2000)
        }
    }

    override fun onDestroy() {
        // Stopped whenever initViews created it, even after a purchase has cleared the flag.
        if (this::mCheckout.isInitialized) {
            mCheckout.stop()
        }

        // The banner view is destroyed, paused and resumed with the activity even when ads are off
        // and it never loaded.
        adView.destroy()

        super.onDestroy()
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    /**
     * Also preloads the interstitial so that one may be ready by the time finishWithAd runs.
     */
    private fun showBanner() {
        adView.visibility = View.VISIBLE
        loadBanner()
        AppState.setBannerVisible(true)
        loadInterstitial()
    }

    /**
     * Clears both AppState flags, so ads stay off beyond this screen as well.
     */
    private fun hideBanner() {
        adView.visibility = View.GONE
        AppState.setBannerVisible(false)
        AppState.setAdsEnabled(false)
    }

    /**
     * Flips the stored sound setting and shows a toast and icon for the new state.
     */
    open fun toggleAudio() {
        if (Utils.isSoundEnabled(this)) {
            Utils.setSoundEnabled(this@MainActivity, false)
            Toast.makeText(
                this@MainActivity,
                getString(R.string.audio_off),
                Toast.LENGTH_LONG
            ).show()
            btConfig.setImageResource(R.drawable.ic_volume_off_black_24dp)
        } else {
            Utils.setSoundEnabled(this@MainActivity, true)
            Toast.makeText(
                this@MainActivity,
                getString(R.string.audio_on),
                Toast.LENGTH_LONG
            ).show()
            btConfig.setImageResource(R.drawable.ic_volume_up_black_24dp)
        }
    }

    /**
     * Plain-text help, unlike the HTML remove-ads dialog, with its own title.
     */
    open fun showHelp() {
        Utils.buildMessageDialog(
            this@MainActivity,
            getString(R.string.help_txt),
            cancelable = true,
            isHtml = false
        )
            .title(getString(R.string.help))
            .show()
    }

}
