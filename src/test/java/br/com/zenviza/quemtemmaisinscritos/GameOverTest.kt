/*
 * Drives the game-over panel: restart, home, continue with and without ads, ranking, and a new
 * best of ten. server.requestedIds holds one entry per round fetched, so its size counts rounds.
 * Host.adsShown counts ads from log lines, and the Games object's collections record leaderboard
 * submissions and achievements.
 */
package br.com.zenviza.quemtemmaisinscritos

import android.view.View
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity_
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import helpers.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.AppState

@RunWith(RobolectricTestRunner::class)
class GameOverTest : GameHarness() {
    /**
     * Only VISIBLE counts as shown; both GONE and INVISIBLE read as hidden.
     */
    private fun visible(game: android.app.Activity, id: Int) = game.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun restartZeroesTheScoreShowsTheCountedInterstitialAndStartsARound() {
        val game = startGame()
        game.guess(right = true)
        // Runs the fetch queued by the right guess, so the wrong guess then ends a game with a
        // score of 1.
        settle()
        game.guess(right = false)
        game.click(R.id.dialogReload)
        assertEquals("Pontos: 0", game.text(R.id.score))
        assertEquals(1, Host.adsShown("InterstitialAd"))
        // Three requests: the first round, the round after the right guess and the round after the
        // restart.
        assertEquals(3, server.requestedIds.size)
        assertTrue(!visible(game, R.id.dialogGame))
        game.guess(right = false)
        game.click(R.id.dialogReload)
        // The second restart fetches a new round but shows no further interstitial.
        assertEquals(1, Host.adsShown("InterstitialAd"))
        assertEquals(4, server.requestedIds.size)
    }

    @Test
    fun homeOpensTheMenuWhichStillOffersRemoveAds() {
        val game = startGame()
        game.guess(right = false)
        game.click(R.id.dialogReload)
        game.guess(right = false)
        // Finishing is checked at once, before any settle.
        game.findViewById<View>(R.id.dialogHome).performClick()
        assertTrue(game.isFinishing)
        // Starts whatever the game asked for, in the way Android would.
        val menu = Host.follow(game)
        assertTrue(menu is MainActivity_)
        assertTrue(AppState.isAdsEnabled())
        // Playing leaves the ads setting on, so the menu still offers the remove-ads button.
        assertTrue(visible(menu, R.id.btRemoveAds))
    }

    @Test
    fun continueShowsTheRewardedAdAndKeepsTheScore() {
        val game = startGame()
        game.guess(right = true)
        settle()
        // Remembers the bottom channel of the round that is lost, to check that continuing brings
        // a different one.
        val bottom = game.text(R.id.bot_channel_name)
        game.guess(right = false)
        assertTrue(visible(game, R.id.dialogContinue))
        game.click(R.id.dialogContinue)
        // Continue first asks for confirmation; the rewarded ad is shown only after the positive
        // button is pressed.
        assertEquals(app.getString(R.string.check_reward), latestDialog().message())
        latestDialog().press(positive)
        assertEquals(1, Host.adsShown("RewardedAd"))
        // The score of 1 from the right guess survives the continue.
        assertEquals("Pontos: 1", game.text(R.id.score))
        assertTrue(!visible(game, R.id.dialogGame))
        assertNotEquals(bottom, game.text(R.id.bot_channel_name))
        game.guess(right = false)
        // After one continue, the next loss no longer offers another.
        assertTrue(!visible(game, R.id.dialogContinue))
    }

    @Test
    fun continueWithoutAdsGoesOnAtOnce() {
        // With ads off, continue goes on without the confirmation dialog or the rewarded ad.
        AppState.setAdsEnabled(false)
        val game = startGame()
        game.guess(right = false)
        game.click(R.id.dialogContinue)
        assertEquals(0, Host.adsShown("RewardedAd"))
        assertTrue(!visible(game, R.id.dialogGame))
        // Two requests: the first round and the round fetched on continuing.
        assertEquals(2, server.requestedIds.size)
    }

    @Test
    fun rankingFromGameOverNeedsASignedInPlayer() {
        val game = startGame()
        game.guess(right = false)
        game.click(R.id.dialogRanking)
        assertEquals("Para acessar o ranking é necessário estar logado", latestDialog().message())
        Host.signIn()
        game.click(R.id.dialogRanking)
        // Once the player is signed in, the same button starts the leaderboard for a result, using
        // the app's request code.
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(AppState.getLeaderboardRequestCode(), started.requestCode)
        assertEquals(LeaderboardsClient.ACTION_VIEW_LEADERBOARD, started.intent.action)
    }

    @Test
    fun newBestOfTenIsSubmittedAndUnlocksItsAchievement() {
        // Games' collections outlive a single test, so they are emptied to keep earlier
        // submissions from counting.
        Games.scores.clear()
        Games.achievements.clear()
        Host.signIn()
        // With a saved best of 9, a score of 9 is not a new best; the isEmpty check after nine
        // right guesses relies on this.
        Utils.saveBestScore(app, 9)
        AppState.setCountryCode("BR")
        // The BR list is fixed in resource order and played through: after the tenth right guess
        // the end-of-game dialog appears.
        val game = openGame().apply { order(*app.resources.getStringArray(R.array.channels)); settle() }
        repeat(9) { game.guess(right = true); settle() }
        assertTrue(Games.scores.isEmpty())
        game.guess(right = true)
        settle()
        assertEquals(10, Utils.getBestScore(app))
        // The new best of 10 is submitted to the ranking leaderboard and unlocks only the
        // ten-point achievement.
        assertEquals(10, Games.scores[app.getString(R.string.leaderboard_ranking)])
        assertEquals(setOf(app.getString(R.string.achievement_10_pontos)), Games.achievements)
        assertEquals(app.getString(R.string.end_game), latestDialog().message())
    }
}
