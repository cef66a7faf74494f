package util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import br.com.zenviza.quemtemmaisinscritos.MyApplication

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.services.youtube.YouTube

/**
 * App-wide settings kept across launches in the application's SharedPreferences.
 */
object AppState {
    private const val PREFS = "app_state"
    private const val ADS_ENABLED = "ads_enabled"
    private const val BANNER_VISIBLE = "banner_visible"
    private const val COUNTRY_CODE = "country_code"
    private const val YOUTUBE_ROOT_URL = "youtube_root_url"

    // The launch (application instance) in which the interstitial was last shown.
    private var interstitialShownIn: Application? = null

    /**
     * This is read on every access, so the application instance must exist before the first call.
     */
    private val prefs: SharedPreferences
        get() = MyApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAdsEnabled(): Boolean = prefs.getBoolean(ADS_ENABLED, true)

    fun setAdsEnabled(enabled: Boolean) = prefs.edit().putBoolean(ADS_ENABLED, enabled).apply()

    fun setBannerVisible(visible: Boolean) = prefs.edit().putBoolean(BANNER_VISIBLE, visible).apply()

    /**
     * The !! holds because the default is non-null and only non-null codes are saved.
     */
    fun getCountryCode(): String = prefs.getString(COUNTRY_CODE, "BR")!!

    fun setCountryCode(code: String) = prefs.edit().putString(COUNTRY_CODE, code).apply()

    /** The YouTube Data API root URL: the real service unless a run points it elsewhere. */
    fun getYoutubeRootUrl(): String = prefs.getString(YOUTUBE_ROOT_URL, YouTube.DEFAULT_ROOT_URL)!!

    fun setYoutubeRootUrl(url: String) = prefs.edit().putString(YOUTUBE_ROOT_URL, url).apply()

    /** True at each launch until cleared. */
    fun isInterstitialDue(): Boolean = interstitialShownIn !== MyApplication.getInstance()

    fun setInterstitialDue(due: Boolean) {
        // Clearing records this launch's instance, and passing true forgets it.
        interstitialShownIn = if (due) null else MyApplication.getInstance()
    }

    /**
     * A player counts as signed in whenever Play services has a last signed-in account.
     */
    fun isSignedIn(): Boolean = GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance()) != null

    fun getRemoveAdsSku(): String = "remove_ads"

    fun getLeaderboardRequestCode(): Int = 9004
}
