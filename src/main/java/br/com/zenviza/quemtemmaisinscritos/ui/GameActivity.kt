/*
 * Runs a YouTube subscriber guessing game: two channels are shown, the top one with its subscriber
 * count and the bottom one hidden, and the player taps a card to say which has more. Channel IDs
 * come shuffled from a per-country resource array and act as a queue, whose first two entries form
 * each round; fetchChannelStatistics asks the YouTube Data API for both, and displayRound puts
 * them on screen. A tap starts an animation chain that reveals the bottom count. A correct guess
 * raises the score, may record a new best (saved, submitted and checked against achievements) and
 * drops the top ID, so the bottom channel becomes the next top. A wrong guess opens a game-over
 * panel, from which the player restarts, perhaps after an interstitial, or continues through a
 * rewarded ad.
 */
package br.com.zenviza.quemtemmaisinscritos.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import br.com.zenviza.quemtemmaisinscritos.MyApplication
import br.com.zenviza.quemtemmaisinscritos.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.robinhood.ticker.TickerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import dialogs.MessageDialog
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import util.AppState
import helpers.Utils
import com.google.api.client.json.gson.GsonFactory
import me.grantland.widget.AutofitTextView
import com.google.api.services.youtube.model.Channel
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import com.robinhood.ticker.TickerUtils
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.services.youtube.YouTube
import java.io.IOException

@EActivity(R.layout.activity_game)
open class GameActivity : AppCompatActivity() {

    /**
     * Made visible only by loadBannerAd, which runs only while ads are enabled.
     */
    @ViewById
    protected lateinit var adView: AdView

    @ViewById
    protected lateinit var topChannelIcon: CircleImageView

    @ViewById
    protected lateinit var topChannelName: TextView

    @ViewById
    protected lateinit var topChannelSubs: TickerView

    @ViewById
    protected lateinit var botChannelName: TextView

    @ViewById
    protected lateinit var botChannelIcon: CircleImageView

    /**
     * Holds the answer controls that cover the bottom count; a guess fades it out and displayRound
     * restores it.
     */
    @ViewById
    protected lateinit var botChannelAnswer: LinearLayout

    @ViewById
    protected lateinit var botChannelSubs: TickerView

    @ViewById
    protected lateinit var score: TextView

    @ViewById
    protected lateinit var best: TextView

    @ViewById
    protected lateinit var compare: TextView

    /**
     * Center badge that reads VS during a round and turns green or red after a guess.
     */
    @ViewById
    protected lateinit var answerlayout: Button

    @ViewById
    protected lateinit var bar: LinearLayout

    /**
     * Game-over panel, shown after a wrong guess and hidden again by a restart or a continue.
     */
    @ViewById
    protected lateinit var dialogGame: RelativeLayout

    @ViewById
    protected lateinit var dialogScore: AutofitTextView

    @ViewById
    protected lateinit var dialogBest: AutofitTextView

    /**
     * animateBest switches this label to the new-best text, and a restart or a continue switches
     * it back.
     */
    @ViewById
    protected lateinit var newBest: AutofitTextView

    /**
     * Revealed when a rewarded ad loads, unless a continue was already granted; hidden once a
     * continue is granted.
     */
    @ViewById
    protected lateinit var dialogContinue: Button

    @ViewById
    protected lateinit var topChannel: RelativeLayout

    @ViewById
    protected lateinit var botChannel: RelativeLayout

    /**
     * Built in startGame. While it is null, the request chain in fetchChannelStatistics yields
     * null, and the fetch ends the game with the round error.
     */
    private var youtubeClient: YouTube? = null

    /**
     * Position in youtubeKeys of the key sent with each request. Only a quota 403 moves it
     * forward, and nothing shown moves it back.
     */
    private var keyIndex: Int = 0

    /**
     * Index 0 is the top channel and index 1 the bottom one. Entries leave from the front after
     * each won round and whenever the API gives no usable count.
     */
    private var channelIds = ArrayList<String>()

    private var currentScore = 0

    private var bestScore = 0

    /**
     * Counts of the two channels on screen; displayRound sets them and the guess handlers compare
     * them.
     */
    private var topSubscribers: Long = 0L

    private var botSubscribers: Long = 0L

    private val channelsFile = "channels.json"

    private var youtubeKeys = ArrayList<String>()

    private var loadingDialog: MessageDialog? = null

    /**
     * Set by the first guess and cleared only by displayRound, resetRound and onRoundWon, so taps
     * during the reveal or while the next round loads are ignored.
     */
    private var answered = false

    private var correctSound: MediaPlayer? = null

    private var wrongSound: MediaPlayer? = null

    /**
     * Holds the last loaded interstitial, or null when a load failed.
     */
    private var interstitialAd : InterstitialAd? = null

    private var roundCount = 0

    private var rewardedAd : RewardedAd? = null

    /**
     * Set once a continue is granted. While it is set, a newly loaded rewarded ad no longer
     * reveals the continue button, and nothing shown clears it.
     */
    private var rewardGranted = false

    /**
     * Counts the calls to showInterstitialAd, whether or not an ad was shown; this count picks
     * which restarts get an interstitial.
     */
    private var adsShown = 0

    private var logTag = "GameActivity"


    /**
     * Submits bestScore, not the current score. Its caller sets bestScore first, so the two are
     * equal here. Nothing is sent when not signed in.
     */
    private fun submitScore() {

        if (AppState.isSignedIn()) {

            // The !! turns a null account into an exception, so this branch relies on isSignedIn
            // being true only when an account exists.
            val account = GoogleSignIn.getLastSignedInAccount(this)!!
            Games.getLeaderboardsClient(this,account)
                    .submitScore(getString(R.string.leaderboard_ranking), bestScore)
        }
    }

    /**
     * Decides whether a restart passes through an interstitial. The callback is attached first, so
     * that both dismissal and failure to show lead on to startGame. When no ad is shown, startGame
     * is called directly.
     */
    private fun showInterstitialAd() {

        interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(logTag, "interstitialAd was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(logTag, "interstitialAd dismissed fullscreen content.")
                startGame()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e(logTag, "interstitialAd failed to show fullscreen content.")
                startGame()
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(logTag, "interstitialAd recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(logTag, "interstitialAd showed fullscreen content.")
            }
        }

        if (!AppState.isAdsEnabled()) {
            startGame()
        } else if(interstitialAd != null && (adsShown == 0 || adsShown == 3 || adsShown == 5 || adsShown == 10)) {
            interstitialAd?.show(this)

        } else {
            startGame()
        }

        // Counted on every path, including when ads are disabled or none is loaded.
        adsShown++
        Log.d(logTag, "maxads: $adsShown")
    }

    /**
     * The reward listener passed to show calls onRoundWon, so the player continues only when the
     * SDK reports the reward as earned, not merely when the ad closes. With no loaded ad, only the
     * log runs and the game-over panel stays.
     */
    private fun showRewardedAd() {
        rewardedAd?.let { ad ->
            ad.show(this) {
                onRoundWon()
                Log.d(logTag, "User earned the reward.")
            }
        } ?: run {
            Log.d(logTag, "The rewarded ad wasn't ready yet.")
        }
    }

    /**
     * bkg is a drawable resource id, such as R.drawable.shape_center_green.
     */
    private fun updateAnswerButton(text: String, bkg: Int) {

        answerlayout.text = text

        answerlayout.background = ContextCompat.getDrawable(this, bkg)
    }

    /**
     * The best label scales up before bestScore changes, so the new number appears at the peak of
     * the pulse. Saving, the leaderboard submit and the achievement check run only after the label
     * has shrunk back.
     */
    private fun animateBest() {

        // Runs only when the current score has passed the stored best. Example: with best 4 and
        // the score raised to 5, 4 < 5, so bestScore becomes 5 and 5 is saved.
        if (bestScore < currentScore) {

            // Score animation
            best.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).withEndAction {

                bestScore = currentScore

                best.text = String.format(getString(R.string.best), bestScore)

                best.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f).withEndAction {

                    best.clearAnimation()

                    newBest.text = getString(R.string.new_best_dialog)

                    Utils.saveBestScore(this, currentScore)

                    submitScore()

                    // unlockAchievements matches bestScore exactly. The best grows by one per won
                    // round once it is passed, so each threshold fires on the round that reaches
                    // it.
                    unlockAchievements()
                }
            }
        }
    }

    /**
     * Replaces channelIds with a shuffled copy of the array for the stored country code, compared
     * in upper case. Any code other than BR, US, ES, PT and RU leaves channelIds as it was, which
     * for such a code stays empty; fetchChannelStatistics then ends the game because fewer than
     * two IDs remain.
     */
    private fun loadChannelList() {

        when (AppState.getCountryCode().uppercase()) {
            "BR" -> {
                val channelList = resources.getStringArray(R.array.channels).toMutableList()
                channelIds = Utils.shuffleList(channelList as ArrayList<String>)
            }
            "US" -> {
                val channelList = resources.getStringArray(R.array.channelsUS).toMutableList()
                channelIds = Utils.shuffleList(channelList as ArrayList<String>)
            }
            "ES" -> {
                val channelList = resources.getStringArray(R.array.channelsES).toMutableList()
                channelIds = Utils.shuffleList(channelList as ArrayList<String>)
            }
            "PT" -> {
                val channelList = resources.getStringArray(R.array.channelsPT).toMutableList()
                channelIds = Utils.shuffleList(channelList as ArrayList<String>)
            }
            "RU" -> {
                val channelList = resources.getStringArray(R.array.channelsRU).toMutableList()
                channelIds = Utils.shuffleList(channelList as ArrayList<String>)
            }
        }
    }

    /**
     * When online, it shows the loading dialog and fetches the next round with no message at all.
     * message is used only offline: the positive button checks again with the back text, and the
     * negative button leaves for the main menu. Each retry repeats the online test, so the dialog
     * returns until the device is online or the player leaves.
     */
    private fun showConnectionError(message: String) {

        if (Utils.isOnline(this)) {

            // loadingDialog is null until the online branch of startGame creates it, so when
            // isAppOpenEnabled is false nothing is shown here.
            loadingDialog?.show()

            fetchChannelStatistics()
        } else {

            Utils.buildMessageDialog(this,
                    message,
                    hasCancel = true,
                    cancelable = true
            )
                    .onPositive{ _, _ ->
                        showConnectionError(getString(R.string.internet_error_game_dialog_back))
                    }
                    .onNegative { _, _ ->
                        goToMainMenu()
                    }.cancelable(false).show()
        }
    }

    /**
     * Continues after a wrong guess as if the guess had been right: the score is kept but not
     * raised, and the top ID is dropped so the bottom channel becomes the next top. The game-over
     * panel and continue button are hidden, the score bar is shown again and the next round is
     * fetched behind the loading dialog.
     */
    private fun onRoundWon() {

        rewardGranted = true

        answered = false

        dialogGame.visibility = View.GONE
        dialogContinue.visibility = View.GONE
        bar.visibility = View.VISIBLE

        channelIds.removeAt(0)

        newBest.text = getString(R.string.best_dialog)

        loadingDialog?.show()

        fetchChannelStatistics()
    }

    private fun loadBannerAd() {

        adView.visibility = View.VISIBLE

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        adView.loadAd(adRequest)

        // The same AdRequest serves both the banner and the interstitial load.
        loadInterstitialAd(adRequest)

    }

    /**
     * Loading ends asynchronously in the callback, which stores the new ad, or null on failure. A
     * null ad makes showInterstitialAd go straight to startGame.
     */
    private fun loadInterstitialAd(adRequest: AdRequest) {

        InterstitialAd.load(this,
                getString(R.string.ads_interstitial_id),
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(logTag, "interstitialAd was loaded.")
                        interstitialAd = ad
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d(logTag, adError.toString())
                        interstitialAd = null
                    }
                })
    }

    /**
     * A successful load stores the ad and reveals the continue button unless a continue was
     * already granted. A failed load clears the ad, so showRewardedAd then does nothing.
     */
    private fun loadRewardedAd() {

        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this,
                getString(R.string.ads_rewards_id),
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        Log.d(logTag, "RewardedAd was loaded.")
                        rewardedAd = ad
                        if (!rewardGranted) {
                            dialogContinue.visibility = View.VISIBLE
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d(logTag, adError.toString())
                        rewardedAd = null
                    }
                })

        rewardedAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(logTag, "RewardedAd was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d(logTag, "RewardedAd dismissed fullscreen content.")
                rewardedAd = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e(logTag, "RewardedAd failed to show fullscreen content.")
                rewardedAd = null
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(logTag, "RewardedAd recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(logTag, "RewardedAd showed fullscreen content.")
            }
        }
    }


    /**
     * Starts a new game from the game-over panel. The score goes to zero while the best is kept.
     * showInterstitialAd then either shows an ad whose close starts the game, or calls startGame
     * at once. startGame reloads and reshuffles the channel list, so a restart begins with a fresh
     * queue.
     */
    @Click(R.id.dialog_restart)
    open fun resetRound() {

        answered = false

        dialogGame.visibility = View.GONE

        currentScore = 0

        newBest.text = getString(R.string.best_dialog)

        showInterstitialAd()

        roundCount = 0

    }


    /**
     * The leaderboard intent arrives asynchronously and is started with AppState's request code.
     * Only a success listener is attached, so a failed task opens nothing. When not signed in, a
     * fixed message dialog is shown instead.
     */
    @Click(R.id.leaderboard)
    open fun showLeaderboard() {
        if (AppState.isSignedIn()) {
            val account = GoogleSignIn.getLastSignedInAccount(this)!!
            val intent: Task<Intent> = Games.getLeaderboardsClient(this,account)
                    .getLeaderboardIntent(getString(R.string.leaderboard_ranking))
            intent.addOnSuccessListener { result: Intent? ->
                startActivityForResult(result, AppState.getLeaderboardRequestCode())
            }
        } else {

            Utils.buildMessageDialog(this,
                "Para acessar o ranking é necessário estar logado",
                true,
                false).show()

        }
    }

    /**
     * Unlocks at most one achievement, the one whose threshold equals bestScore exactly: a best of
     * 15 unlocks nothing, and a best of 50 unlocks only the 50-point one. It is bound to the
     * achievements button and also called after each new best.
     */
    @Click(R.id.achievements)
    open fun unlockAchievements() {

        if (AppState.isSignedIn()) {

            val account = GoogleSignIn.getLastSignedInAccount(this)!!
            val gamesClient: GamesClient = Games.getGamesClient(this,account)

            // Popups from the games client appear inside the gps_popup view.
            gamesClient.setViewForPopups(findViewById(R.id.gps_popup))

            // Unlock the achievement matching the best score.

            when(bestScore) {
                10 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_10_pontos))
                }
                20 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_20_pontos))
                }
                50 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_50_pontos))
                }
                100 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_100_pontos))
                }
                150 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_150_pontos))
                }
                200 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_200_pontos))
                }
                250 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_250_pontos))
                }
                300 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_300_pontos))
                }
                500 -> {
                    Games.getAchievementsClient(this,GoogleSignIn.getLastSignedInAccount(this)!!)
                        .unlock(getString(R.string.achievement_500_pontos))
                }
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    open fun displayRound(channelResult: List<Channel>?) {

        roundCount++

        answered = false

        updateAnswerButton("VS", R.drawable.shape_center)

        botChannelAnswer.alpha = 1.0f
        botChannelAnswer.visibility = View.VISIBLE

        // The bottom count stays hidden behind the answer controls until a guess reveals it.
        botChannelSubs.alpha = 0.0f
        botChannelSubs.visibility = View.GONE

        // fetchChannelStatistics calls this only with at least two items, so the !! holds on that
        // path.
        channelResult!!.forEach { channel ->

            if (channel.id == channelIds[0]) {
                topSubscribers = channel.statistics.subscriberCount.toLong()

                // The ticker needs its character list before the text is set, so that it can roll
                // between digits over 500 ms.
                topChannelSubs.setCharacterList(TickerUtils.getDefaultNumberList())
                topChannelSubs.animationDuration = 500
                topChannelSubs.text = Utils.formatNumber(topSubscribers)

                topChannelName.text = channel.snippet.title

                // A channel without a default thumbnail keeps the icon shown before. After a load,
                // Utils.applyIconColor is applied to the top card and to the bar; a failed load
                // changes nothing.
                channel.snippet.thumbnails.default?.let {
                    Picasso.with(this)
                        .load(it.url)
                        .into(topChannelIcon, object : Callback {
                            override fun onSuccess() {
                                Utils.applyIconColor(topChannelIcon, topChannel, this@GameActivity)
                                Utils.applyIconColor(topChannelIcon, bar, this@GameActivity)
                            }

                            override fun onError() {}
                        })
                }

                compare.text = String.format(getString(R.string.compare), channel.snippet.title)

            } else {

                botSubscribers = channel.statistics.subscriberCount.toLong()

                botChannelSubs.setCharacterList(TickerUtils.getDefaultNumberList())
                botChannelSubs.animationDuration = 500
                botChannelSubs.text = Utils.formatNumber(topSubscribers)

                botChannelName.text = channel.snippet.title

                channel.snippet.thumbnails.default?.let {
                    Picasso.with(this)
                        .load(it.url)
                        .into(botChannelIcon, object : Callback {
                            override fun onSuccess() {
                                Utils.applyIconColor(botChannelIcon, botChannel, this@GameActivity)
                            }

                            override fun onError() {}
                        })
                }
            }
        }

        // The loading dialog closes only once the round is on screen.
        loadingDialog?.let {
            if (it.isShowing) {
                loadingDialog?.dismiss()
            }
        }
    }

    @Click(R.id.back)
    open fun navigateBack() {
        onBackPressed()
    }

    /**
     * With ads enabled, the player confirms in a dialog and the rewarded ad decides whether play
     * continues. With ads disabled, the continue is granted at once through onRoundWon.
     */
    @Click(R.id.dialog_continue)
    open fun checkReward() {
        if (AppState.isAdsEnabled()) {
            Utils.buildMessageDialog(this,
                    getString(R.string.check_reward),
                    true,
                    true)
                    .onPositive{ _, _ ->
                        showRewardedAd()
                    }.show()
        } else {
            onRoundWon()
        }
    }

    /**
     * Releases both players; startGame creates them again on each start.
     */
    override fun onDestroy() {
        correctSound?.release()
        wrongSound?.release()
        super.onDestroy()
    }

    /**
     * Back does not call super; it always goes to the main menu.
     */
    override fun onBackPressed() {
        goToMainMenu()
    }

    /**
     * finish() removes this activity, so leaving the menu does not come back to a stale game.
     */
    @Click(R.id.dialog_menu)
    open fun goToMainMenu() {
        MainActivity_.builder(this).start()
        finish()
    }

    /** Fetches the statistics of the two current channels and shows the round.  */
    open fun fetchChannelStatistics() {

        // A round always compares the first two IDs in channelIds. With fewer left, the game ends.
        if (channelIds.size < 2) {
            endGame(getString(R.string.end_game))
            return
        }

        try {

            // execute() below blocks until the API answers; startGame calls this method from its
            // background thread.
            val channelRequest = youtubeClient?.channels()?.list("statistics,snippet")

            // For example, IDs [a, b, c] request "a,b".
            channelRequest?.setId("${channelIds[0]},${channelIds[1]}")

            // Each attempt uses the key at keyIndex. The quota branch below advances keyIndex and
            // recurses to try the next key.
            channelRequest?.setKey(youtubeKeys[keyIndex])

            val response = channelRequest?.execute()

            val channelResult = response?.items

            // Two items make a round. A hidden or missing first item is handled before the second,
            // and each case drops one ID and recurses. A run of hidden channels is thus skipped
            // one fetch at a time, until two visible ones are found or fewer than two IDs remain.
            if (channelResult != null && channelResult.size > 1) {

                val topChannelItem: Channel? = channelResult[0]

                val botChannelItem: Channel? = channelResult[1]

                // A hidden count cannot be compared. The first ID is removed, so the old second
                // channel moves to the top.
                if (topChannelItem == null || topChannelItem.statistics.hiddenSubscriberCount) {
                    channelIds.removeAt(0)
                    fetchChannelStatistics()
                    return
                }

                // Removing index 1 keeps the top channel and pulls the third ID up to pair with
                // it. Example: [a, b, c] with b hidden becomes [a, c].
                if (botChannelItem == null || botChannelItem.statistics.hiddenSubscriberCount) {
                    channelIds.removeAt(1)
                    fetchChannelStatistics()
                    return
                }

                displayRound(channelResult)

            } else if(response != null && channelResult != null && channelResult.size == 1){

                // Only one of the two IDs came back, so the first ID is dropped and the fetch is
                // retried with the next pair. Example: [a, b, c] becomes [b, c].
                channelIds.removeAt(0)
                fetchChannelStatistics()

            } else {

                // A null response or an empty item list leaves no round to show.
                endGame(getString(R.string.round_error))

            }


        } catch (exception: GoogleJsonResponseException) {

           // Every API error is logged to Crashlytics before its status is checked.
           FirebaseCrashlytics.getInstance().log(exception.toString())

            // Only a 403 carrying one of these two quota reasons moves on to the next API key and
            // retries. Once every key in youtubeKeys has been tried, or on any other API error, the
            // game ends with an error message.
            if (exception.statusCode == 403 && ((exception.details.errors[0].reason == "dailyLimitExceeded" &&
                            exception.details.errors[0].domain == "usageLimits") ||
                    (exception.details.errors[0].reason == "quotaExceeded" &&
                            exception.details.errors[0].domain == "youtube.quota"))) {
                // Example: with two keys and keyIndex 0, a quota error moves to key 1 and fetches
                // again. A second quota error makes keyIndex 2, equal to the size, and the game
                // ends.
                keyIndex++
                if (keyIndex < youtubeKeys.size) {
                    fetchChannelStatistics()
                } else {
                    exception.printStackTrace()
                    endGame(getString(R.string.round_error))
                }
            } else {
                exception.printStackTrace()
                endGame(getString(R.string.round_error))
            }

        } catch (e: IOException) {
            // GoogleJsonResponseException extends IOException, so it has to be caught first, or
            // quota errors would land here. Other network failures end the game with the round
            // error and are not retried.
            e.printStackTrace()
            endGame(getString(R.string.round_error))
        }
    }

    /** Shows, on the UI thread, why no round can follow; OK goes back to the main menu. */
    private fun endGame(message: String) = runOnUiThread {
        // Closing the loading dialog first keeps it from staying behind the message.
        loadingDialog?.dismiss()
        Utils.buildMessageDialog(this, message, hasCancel = true, cancelable = false)
                .onPositive { _, _ -> goToMainMenu() }.show()
    }

    /**
     * Runs on a background thread once the views are injected, and again on every restart. It
     * loads ads if enabled, recreates the sound players, rebuilds the channel queue, reads the
     * saved best and builds the YouTube client, all before the first fetch, which needs the queue,
     * the key list and the client.
     */
    @Background
    @AfterViews
    open fun startGame() {

        if (AppState.isAdsEnabled()) {
            // Each start, the first and every restart, loads a fresh banner, interstitial and
            // rewarded ad; the flag is left as it is, so only a purchase turns ads off.
            loadBannerAd()
            loadRewardedAd()
        }

        // Adicionar chave da API Youtube na lista (em ordem de prioridade)
        youtubeKeys.add(getString(R.string.youtube_key))

        // Releasing the old players first keeps a restart from leaving the previous ones
        // allocated.
        correctSound?.release()
        correctSound = MediaPlayer.create(this, R.raw.correct)

        wrongSound?.release()
        wrongSound = MediaPlayer.create(this, R.raw.wrong)

        loadChannelList()

        refreshScoreText()

        // The best is read from storage on each start, so a best saved by animateBest carries over
        // to restarts.
        bestScore = Utils.getBestScore(this)

        best.text = String.format(getString(R.string.best), bestScore)

        // Requests go to AppState's root URL with the credential from Utils;
        // fetchChannelStatistics adds the API key to each request.
        youtubeClient =
                YouTube.Builder(NetHttpTransport(), GsonFactory(), Utils.getCredential(this))
                        .setApplicationName("how-have-more-subscribers")
                        .setRootUrl(AppState.getYoutubeRootUrl())
                        .build()

        // When isAppOpenEnabled is false, no loading dialog is created, and showConnectionError
        // handles both the online fetch and the offline retry. Otherwise, an offline device gets a
        // dialog that only leads back to the menu.
        if (!MyApplication.getInstance().isAppOpenEnabled) {

            showConnectionError(getString(R.string.internet_error_game_dialog))

        } else {

            if (Utils.isOnline(this)) {

                // Created here; displayRound and endGame dismiss it when the fetch ends.
                loadingDialog = Utils.createLoadingDialog(this, getString(R.string.loading_round))

                fetchChannelStatistics()

            } else {

                Utils.buildMessageDialog(this,
                        getString(R.string.internet_error_dialog),
                        hasCancel = true,
                        cancelable = false
                )
                        .onPositive{ _, _ ->
                            goToMainMenu()
                        }.cancelable(false).show()
            }
        }
    }

    /**
     * A tap on the top card bets that the top channel has at least as many subscribers. Ties count
     * as correct, so with equal counts either tap wins. Example: top 5,000,000 against bottom
     * 3,000,000 gives 5,000,000 >= 3,000,000, a correct answer.
     */
    @Click(R.id.top_channel)
    open fun onGuessHigher() {

        if (answered) return
        answered = true

        if (topSubscribers >= botSubscribers) {
            fadeOutBotChannelCorrect()
        } else {
            fadeOutBotChannelWrong()
        }
    }

    /**
     * A tap on the bottom card bets that the bottom channel has at least as many subscribers; ties
     * again count as correct.
     */
    @Click(R.id.bot_channel)
    open fun onGuessLower() {

        if (answered) return
        answered = true

        if (topSubscribers <= botSubscribers) {
            fadeOutBotChannelCorrect()
        } else {
            fadeOutBotChannelWrong()
        }
    }

    /**
     * Reveal chain for a wrong guess, each step started when the one before ends. The answer
     * controls fade out (300 ms), the bottom count fades in (600 ms) and the wrong sound plays if
     * sound is enabled. The badge then shrinks, turns red and grows back (300 ms each way), and
     * the game-over panel appears. The score is left as it is here.
     */
    private fun fadeOutBotChannelWrong() {

        botChannelAnswer.animate().alpha(0.0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                botChannelAnswer.clearAnimation()

                botChannelAnswer.visibility = View.GONE

                botChannelSubs.visibility = View.VISIBLE

                botChannelSubs.setCharacterList(TickerUtils.getDefaultNumberList())
                // Setting the text here replaces the value displayRound gave the ticker, so it
                // rolls to the bottom channel's count as it fades in.
                botChannelSubs.text = Utils.formatNumber(botSubscribers)

                compare.text = getString(R.string.subscribers_top)

                botChannelSubs.animate().alpha(1.0f).setDuration(600).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        botChannelSubs.clearAnimation()

                        if (Utils.isSoundEnabled(this@GameActivity)) {
                            wrongSound?.start()
                        }

                        answerlayout.animate().scaleX(0.0f).scaleY(0.0f).setDuration(300).withEndAction {

                            updateAnswerButton("", R.drawable.shape_center_red)

                            // The panel's numbers are filled while the badge is shrunk, before the
                            // panel shows.
                            dialogScore.text = currentScore.toString()
                            dialogBest.text = bestScore.toString()

                            answerlayout.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f).withEndAction {

                                answerlayout.clearAnimation()

                                dialogGame.visibility = View.VISIBLE

                                // The guess already marked the round answered; it stays so
                                // until a new round or a restart.
                                answered = true

                            }
                        }

                    }
                })

            }
        })
    }

    /**
     * Reveal chain for a correct guess. It shares the fade-out and fade-in of the wrong path, then
     * plays the correct sound and shows a green badge. A score pulse follows: at its peak the
     * score rises by one, and animateBest may record a new best. When the pulse ends, the top ID
     * is dropped, and either the next round is fetched or, with no pair left, the end-of-game
     * dialog is shown.
     */
    private fun fadeOutBotChannelCorrect() {

        botChannelAnswer.animate().alpha(0.0f).setDuration(300).setListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                botChannelAnswer.clearAnimation()

                botChannelAnswer.visibility = View.GONE

                botChannelSubs.visibility = View.VISIBLE

                botChannelSubs.setCharacterList(TickerUtils.getDefaultNumberList())
                // As in the wrong path, this replaces the value displayRound gave the ticker with
                // the bottom channel's own count.
                botChannelSubs.text = Utils.formatNumber(botSubscribers)

                compare.text = getString(R.string.subscribers_top)

                botChannelSubs.animate().alpha(1.0f).setDuration(600).setListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationEnd(animation: Animator) {

                        super.onAnimationEnd(animation)

                        botChannelSubs.clearAnimation()

                        if (Utils.isSoundEnabled(this@GameActivity)) {
                            correctSound?.start()
                        }

                        answerlayout.animate().scaleX(0.0f).scaleY(0.0f).setDuration(300).withEndAction {

                            updateAnswerButton("", R.drawable.shape_center_green)

                            answerlayout.animate().setDuration(300).scaleX(1.0f).scaleY(1.0f).withEndAction {

                                answerlayout.clearAnimation()

                                score.animate().scaleX(1.5f).scaleY(1.5f).setDuration(300).withEndAction {

                                    // Example: score 4 becomes 5 at the peak of the 1.5x pulse,
                                    // and the label shows 5 before the shrink.
                                    currentScore++
                                    refreshScoreText()

                                    // animateBest runs its own 600 ms of animation on the best
                                    // label, alongside the shrink below.
                                    animateBest()
                                    score.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction {

                                        score.clearAnimation()

                                        // Example: [a, b, c] loses a and becomes [b, c], so b, the
                                        // channel just revealed at the bottom, is the next top;
                                        // [a, b] becomes [b] and the game ends.
                                        channelIds.removeAt(0)

                                        // With two IDs left for a round, the connection check
                                        // doubles as the next fetch. It refetches when online and
                                        // asks to retry when offline.
                                        if (channelIds.size > 1) {
                                            showConnectionError(getString(R.string.internet_error_game_dialog))
                                        }
                                        else {
                                            // Running out of pairs ends the game here, with the
                                            // end-of-game text, rather than through endGame.
                                            Utils.buildMessageDialog(
                                                this@GameActivity,
                                                getString(R.string.end_game),
                                                hasCancel = true,
                                                cancelable = false
                                            ).onPositive{ _, _ ->
                                                goToMainMenu()
                                            }.show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Fills the score string resource with currentScore; called at start and after each increment.
     */
    private fun refreshScoreText() {
        score.text = String.format(getString(R.string.score), currentScore)
    }
}
