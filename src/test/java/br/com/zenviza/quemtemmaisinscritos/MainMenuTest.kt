/*
 * Launches the main menu through the launcher and splash with Host.launchMenu(). It checks the
 * saved state shown, the ads and remove-ads button under each ads setting, the sound toggle, help
 * and the country choice. It also covers the sign-in gate for the ranking, the purchase flow,
 * starting a game and pressing back twice to exit. No local server runs here: click() idles only
 * the main looper and does not wait for background threads. The sign-in is cleared after each
 * test.
 */
package br.com.zenviza.quemtemmaisinscritos

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import br.com.zenviza.quemtemmaisinscritos.ui.GameActivity_
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity_
import com.google.android.gms.games.LeaderboardsClient
import helpers.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import util.AppState
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * Settings saved through this context before a launch are what the menu reads when it is
     * created.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Host.signOut()

    /**
     * Runs posted main-thread work after the click, but does not wait for other threads.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { Host.idle() }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Gives the resource id that the sound button's drawable was created from, so the on and off
     * icons can be told apart.
     */
    private fun iconOf(menu: Activity) = shadowOf(menu.findViewById<ImageButton>(R.id.btConfig).drawable).createdFromResId

    @Test
    fun menuShowsSavedStateAndAdsWhenOn() {
        // These values are saved before the launch, so the menu reads them when it is created.
        Utils.saveBestScore(app, 7)
        Utils.setSoundEnabled(app, false)
        AppState.setCountryCode("US")
        val menu = Host.launchMenu() as MainActivity
        assertEquals("7", menu.findViewById<TextView>(R.id.pontos).text.toString())
        assertEquals("US", menu.findViewById<TextView>(R.id.ccp).text.toString())
        assertEquals(R.drawable.ic_volume_off_black_24dp, iconOf(menu))
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.ad_view).visibility)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.btRemoveAds).visibility)
        // With ads on, creating the menu sets up the checkout purchase flow.
        assertTrue(menu.mCheckout.purchaseFlow != null)
    }

    @Test
    fun adsOffHideRemoveAdsAndResultsNeedNoCheckout() {
        AppState.setAdsEnabled(false)
        Host.signIn()
        val menu = Host.launchMenu()
        assertEquals(View.GONE, menu.findViewById<View>(R.id.btRemoveAds).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.ad_view).visibility)
        menu.click(R.id.btRanking)
        val leaderboard = shadowOf(menu).nextStartedActivityForResult
        // No assertion follows: the test passes when delivering the leaderboard result does not
        // throw, even though the checkout for ads-off is not set up.
        shadowOf(menu).receiveResult(leaderboard.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun destroyStopsTheCheckoutEvenAfterAdsWereRemoved() {
        // Built directly, without the launcher, so the settings can change after creation.
        val controller = Robolectric.buildActivity(MainActivity_::class.java).setup()
        // Ads are turned off only after creation, so the activity started with ads on.
        AppState.setAdsEnabled(false)
        controller.pause().stop().destroy()
        // Passes when start() on the destroyed activity's checkout does not throw.
        controller.get().mCheckout.start()
    }

    @Test
    fun soundToggleFlipsSettingToastAndIcon() {
        val menu = Host.launchMenu()
        // Sound starts on, so the first click turns it off and the second turns it back on; each
        // click updates the setting, the toast and the icon together.
        menu.click(R.id.btConfig)
        assertFalse(Utils.isSoundEnabled(app))
        assertEquals(app.getString(R.string.audio_off), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume_off_black_24dp, iconOf(menu))
        menu.click(R.id.btConfig)
        assertTrue(Utils.isSoundEnabled(app))
        assertEquals(app.getString(R.string.audio_on), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume_up_black_24dp, iconOf(menu))
    }

    @Test
    fun helpShowsItsDialog() {
        Host.launchMenu().click(R.id.btHelp)
        assertEquals(app.getString(R.string.help), shadowOf(latestDialog()).title)
        assertEquals(app.getString(R.string.help_txt), shadowOf(latestDialog()).message.toString())
    }

    @Test
    fun chosenCountryIsSavedAndRestoredOnTheNextLaunch() {
        val menu = Host.launchMenu()
        menu.click(R.id.ccp)
        val offered = shadowOf(latestDialog()).items.map { it.toString() }
        // Five countries are offered, in this order.
        assertEquals(listOf("BR", "US", "ES", "PT", "RU"), offered)
        shadowOf(latestDialog()).clickOnItem(offered.indexOf("PT"))
        assertEquals("PT", AppState.getCountryCode())
        // A fresh launch reads the stored country back.
        assertEquals("PT", Host.launchMenu().findViewById<TextView>(R.id.ccp).text.toString())
    }

    @Test
    fun rankingNeedsASignedInPlayer() {
        val menu = Host.launchMenu()
        menu.click(R.id.btRanking)
        // Without a signed-in player, the menu shows an explanation and starts nothing.
        assertEquals("Para acessar o ranking é necessário estar logado", shadowOf(latestDialog()).message.toString())
        assertNull(shadowOf(menu).nextStartedActivity)

        Host.signIn()
        menu.click(R.id.btRanking)
        val started = shadowOf(menu).nextStartedActivityForResult
        assertEquals(AppState.getLeaderboardRequestCode(), started.requestCode)
        assertEquals(LeaderboardsClient.ACTION_VIEW_LEADERBOARD, started.intent.action)
        // The intent names the app's ranking leaderboard.
        assertEquals(app.getString(R.string.leaderboard_ranking), started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID))
    }

    @Test
    fun removeAdsAsksCheckoutToBuyAndUnpaidLeavesAdsOn() {
        val menu = Host.launchMenu()
        menu.click(R.id.btRemoveAds)
        val dialog = latestDialog()
        // The message contains the expected phrase and no literal <b> tag, so it was parsed as
        // HTML rather than shown raw.
        assertTrue(shadowOf(dialog).message.toString().contains("compra única"))
        assertFalse(shadowOf(dialog).message.toString().contains("<b>"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Twenty rounds of idling with 20 ms sleeps, about 0.4 s, give the checkout's background
        // binding time to be requested.
        for (i in 0 until 20) { Host.idle(); Thread.sleep(20) }
        // Checkout asked for Play's billing service; none runs here, so the purchase fails unpaid.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", shadowOf(app).nextStartedService.action)
        // The failed purchase leaves ads on and the banner visible.
        assertTrue(AppState.isAdsEnabled())
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.ad_view).visibility)
    }

    @Test
    fun playShowsTheDueInterstitialOnceAndOpensTheGameOnce() {
        val menu = Host.launchMenu()
        // The first start in this launch shows one interstitial and opens the game.
        menu.click(R.id.btStart)
        assertEquals(1, Host.adsShown("InterstitialAd"))
        assertEquals(GameActivity_::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        // A null second start means the game was opened only once.
        assertNull(shadowOf(menu).nextStartedActivity)
        assertTrue(menu.isFinishing)

        // A second menu in the same launch finds no interstitial due: the count stays at 1, but
        // the game still opens.
        val again = Host.launchMenu()
        again.click(R.id.btStart)
        assertEquals(1, Host.adsShown("InterstitialAd"))
        assertEquals(GameActivity_::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val menu = Host.launchMenu()
        // The first back press only shows the exit toast.
        menu.onBackPressed()
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast())
        assertFalse(menu.isFinishing)
        // Advancing 2.1 s passes the two-second window, so the next press counts as a first press
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        menu.onBackPressed()
        assertFalse(menu.isFinishing)
        // A third press within two seconds of the second closes the menu.
        menu.onBackPressed()
        assertTrue(menu.isFinishing)
    }
}
