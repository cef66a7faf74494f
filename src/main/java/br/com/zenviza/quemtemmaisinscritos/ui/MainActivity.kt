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
import util.AppUtils

import me.grantland.widget.AutofitTextView

import o5.a_2
import o5.l_2
import o5.m0_2
import o5.q_2
import o5.w_2

open class MainActivity : AppCompatActivity() {
    private var backPressed = false

    private val TAG = "MainActivity"

    protected lateinit var pontos: AutofitTextView

    protected lateinit var adView: AdView

    protected lateinit var btConfig: ImageButton

    protected lateinit var countryPicker: CountryCodePicker

    protected lateinit var btRemoveAds: ImageButton

    lateinit var mCheckout: a_2

    private var interstitialAd: InterstitialAd? = null

    /**
     * The checkout is only created when ads are enabled, so every later mCheckout use must be
     * reached only on that path or it throws for an uninitialized lateinit.
     */
    open fun initViews() {
        if (AppState.isAdsEnabled()) {
            showBanner()

            // Order matters: the checkout is created, then started, then given the purchase
            // callback before any purchase can be requested.
            this.mCheckout = q_2.c(this, MyApplication.getInstance().getBillingManager())
            this.mCheckout.e()
            this.mCheckout.k(PurchaseCallback())
        } else {
            btRemoveAds.visibility = View.GONE
        }

        this.countryPicker.setCountryForNameCode(AppState.getCountryCode())
        // Each country change is stored at once, so the next launch restores it through
        // setCountryForNameCode.
        this.countryPicker.setOnCountryChangeListener {
            AppState.setCountryCode(it.iso)
        }

        pontos.text = AppUtils.getPoints(this).toString()

        if (AppUtils.isAudioEnabled(this@MainActivity)) {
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
        g4.a_2.s(this).g(0).h(3).j(3).k(true).f(false)
            .o(R.string.new_rate_dialog_title)
            .i(R.string.new_rate_dialog_message)
            .l(R.string.new_rate_dialog_cancel)
            .m(R.string.new_rate_dialog_no)
            .n(R.string.new_rate_dialog_ok).e()
        g4.a_2.r(this)
    }

    private class PurchaseRequests(activity: MainActivity) : q_2.c_2() {
        private val activity: MainActivity

        init {
            this.activity = activity
        }

        /**
         * Asks for the in-app remove-ads product, passing the checkout's current value along with
         * the SKU.
         */
        override fun a(requests: l_2) {
            requests.b("inapp", AppState.getRemoveAdsSku(), null, activity.mCheckout.m())
        }
    }

    private inner class PurchaseCallback : w_2<m0_2>() {
        /**
         * A successful purchase turns ads off for good through hideBanner, which also clears the
         * enabled flag checked on later launches.
         */
        override fun onSuccess(purchase: m0_2) {
            hideBanner()
        }

        /**
         * Purchase failures are ignored on purpose; the ads stay as they were.
         */
        override fun a(code: Int, e: Exception) {

        }
    }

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
            AppUtils.createDialog(
                this,
                "Para acessar o ranking é necessário estar logado",
                true,
                false
            ).k()
        }
    }

    open fun openRemoveAds() {
        AppUtils.createDialog(
            this,
            getString(R.string.remove_ads),
            cancelable = true,
            isHtml = true
        ).h(
            { _, _ ->
                mCheckout.h(PurchaseRequests(this))
            }
        ).k()
    }

    /**
     * finishAndOpenGame runs before showInterstitial, and showInterstitial may call it again, so
     * the game can be opened twice.
     */
    open fun finishWithAd() {
        finishAndOpenGame()
        showInterstitial()
    }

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
                    // Clearing the field makes showInterstitial fall through to opening the game
                    // straight away.
                    interstitialAd = null
                }
            }
        )
    }

    // Shows the loaded interstitial when one is due; the game opens once it closes, or right away without one
    private fun showInterstitial() {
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

        // The due flag is cleared only when an ad is actually shown, so a missing ad leaves it due
        // for the next time.
        if (AppState.isAdsEnabled() && AppState.isInterstitialDue()) {
            interstitialAd?.run {
                show(this@MainActivity)
                AppState.setInterstitialDue(false)
                // Returns so the game is opened from the dismiss or failure callback instead of
                // here.
                return
            }
        }

        finishAndOpenGame()
    }

    open fun finishAndOpenGame() {
        GameActivity_.builder(this).a()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for every result, including the leaderboard one; mCheckout exists only when ads
        // were enabled in initViews.
        mCheckout.p(requestCode, resultCode, data)
    }

    /**
     * The first press only warns; a second press within 2000 ms exits.
     */
    override fun onBackPressed() {
        if (backPressed) {
            super.onBackPressed()
        } else {
            backPressed = true
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({
                backPressed = false
            }, 2000)
        }
    }

    override fun onDestroy() {
        // Tied to the same flag as initViews, but a purchase clears it, so the checkout created
        // earlier is then not stopped here.
        if (AppState.isAdsEnabled()) {
            mCheckout.g()
        }

        // Destroyed even when ads are off, since the view is always present in the layout.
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

    private fun showBanner() {
        adView.visibility = View.VISIBLE
        loadBanner()
        // Loading the interstitial is tied to the banner, so no interstitial exists when ads are
        // disabled.
        AppState.setBannerVisible(true)
        loadInterstitial()
    }

    private fun hideBanner() {
        adView.visibility = View.GONE
        AppState.setBannerVisible(false)
        AppState.setAdsEnabled(false)
    }

    open fun toggleAudio() {
        if (AppUtils.isAudioEnabled(this)) {
            AppUtils.setAudioEnabled(this@MainActivity, false)
            Toast.makeText(
                this@MainActivity,
                getString(R.string.audio_off),
                Toast.LENGTH_LONG
            ).show()
            btConfig.setImageResource(R.drawable.ic_volume_off_black_24dp)
        } else {
            AppUtils.setAudioEnabled(this@MainActivity, true)
            Toast.makeText(
                this@MainActivity,
                getString(R.string.audio_on),
                Toast.LENGTH_LONG
            ).show()
            btConfig.setImageResource(R.drawable.ic_volume_up_black_24dp)
        }
    }

    open fun showHelp() {
        AppUtils.createDialog(
            this@MainActivity,
            getString(R.string.help_txt),
            cancelable = true,
            isHtml = false
        )
            .l(getString(R.string.help))
            .k()
    }

}
