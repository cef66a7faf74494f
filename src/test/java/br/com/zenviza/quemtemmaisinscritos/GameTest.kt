/*
 * Plays the game screen round by round against the local YouTube server. It checks which ids are
 * requested and what each side shows, and how right and wrong answers score and sound. It also
 * covers hidden counts, missing channels, spent quota, the last channel, lost connectivity and the
 * back controls. Each fetch is recorded in server.requestedIds as a comma-joined id pair, so most
 * tests assert the exact sequence of pairs. order() fixes the channel order before settle() lets
 * the first fetch run.
 */
package br.com.zenviza.quemtemmaisinscritos

import android.os.Looper
import android.view.View
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity_
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.robinhood.ticker.TickerView
import helpers.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import util.AppState
import youtube.server.YouTubeStandInServer
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest : GameHarness() {
    /**
     * Reads a string array resource of channel ids as a list.
     */
    private fun ids(array: Int) = app.resources.getStringArray(array).toList()

    /**
     * The BR ids, indexed by the tests that fix the order.
     */
    private val br = ids(R.array.channels)

    @Test
    fun roundShowsTwoChannelsOfTheChosenCountry() {
        AppState.setCountryCode("PT")
        val game = startGame()
        // single() also asserts that the first round made exactly one request; both of its ids
        // must come from the PT list.
        val requested = server.requestedIds.single().split(",")
        assertTrue(ids(R.array.channelsPT).containsAll(requested))
        val top = game.text(R.id.top_channel_name)
        // The top count is shown through Utils.formatNumber, with its digit grouping.
        assertEquals(Utils.formatNumber(subscribers[top]!!), game.findViewById<TickerView>(R.id.top_channel_subs).text)
        assertTrue(game.text(R.id.bot_channel_name) in subscribers)
        assertEquals("inscritos que $top", game.text(R.id.compare))
        // A normal round leaves no dialog showing.
        assertFalse(latestDialog().isShowing)
        val icon = game.findViewById<android.widget.ImageView>(R.id.top_channel_icon)
        // Picasso's threads batch their results on the (paused) clock: advance it while they work.
        for (i in 0 until 250) { if (icon.drawable != null) break; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        // After 250 tries, about 5 s of real sleep and 12.5 s of clock, the icon must be loaded.
        assertNotNull(icon.drawable)
    }

    @Test
    fun rightGuessScoresSavesTheBestAndMovesOn() {
        val game = startGame()
        val bottom = game.text(R.id.bot_channel_name)
        // Only the first of the two taps is counted, so the score stays at 1.
        game.guess(right = true, taps = 2)
        assertEquals("Pontos: 1", game.text(R.id.score))
        assertEquals(1, Utils.getBestScore(app))
        // players[0] is the correct-answer sound.
        assertTrue(played(players[0]))
        // Runs the next fetch, after which the old bottom channel moves to the top.
        settle()
        assertEquals(bottom, game.text(R.id.top_channel_name))
        assertEquals("VS", game.text(R.id.answerlayout))
    }

    @Test
    fun wrongGuessShowsGameOverSilentlyWhenSoundIsOff() {
        Utils.setSoundEnabled(app, false)
        Utils.saveBestScore(app, 4)
        val game = startGame()
        game.guess(right = false)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.dialogGame).visibility)
        // The panel shows the score of 0 alongside the saved best of 4, which is not lowered.
        assertEquals("0", game.text(R.id.dialogScore))
        assertEquals("4", game.text(R.id.dialogBest))
        // The answer area takes the red shape resource after a wrong answer.
        assertEquals(R.drawable.shape_center_red, shadowOf(game.findViewById<View>(R.id.answerlayout).background).createdFromResId)
        // With sound off, neither player is started.
        assertFalse(players.any { played(it) })
    }

    @Test
    fun hiddenCountChannelIsSkippedOnEitherSide() {
        val hidden = br[5]
        openGame().apply { order(hidden, br[0], br[1]); settle() }
        // With the hidden channel first, the pair is fetched, the hidden channel is dropped, and
        // the next pair is br[0] and br[1].
        assertEquals(listOf("$hidden,${br[0]}", "${br[0]},${br[1]}"), server.requestedIds)
        val game = openGame().apply { order(br[0], hidden, br[1]); settle() }
        // drop(2) skips the first game's requests; with the hidden channel second, the same skip
        // follows.
        assertEquals(listOf("${br[0]},$hidden", "${br[0]},${br[1]}"), server.requestedIds.drop(2))
        assertEquals(setOf("Canal Futebol Total", "Receitas da Vovó"), setOf(game.text(R.id.top_channel_name), game.text(R.id.bot_channel_name)))
        openGame().apply { order(br[0], hidden); settle() }
        // Only two ids, one of them hidden, leave no pair to show, so the game ends.
        assertEquals(app.getString(R.string.end_game), latestDialog().message())
    }

    @Test
    fun oneItemAnswerSkipsTheFirstIdAndNoneEndsTheGame() {
        // A copy of the data without br[1]'s line, so any request that includes br[1] gets an
        // answer with only one item.
        val data = Files.createTempDirectory("channels").resolve("channels.csv")
        Files.write(data, Files.readAllLines(YouTubeStandInServer.DEFAULT_DATA).filterNot { it.startsWith(br[1]) })
        // The copy needs the thumbnail file beside it, as the default data has.
        Files.copy(YouTubeStandInServer.DEFAULT_DATA.resolveSibling("thumbnail.png"), data.resolveSibling("thumbnail.png"))
        startServer(data = data)
        val game = openGame().apply { order(br[0], br[1], br[2], br[3]); settle() }
        // [br0,br1] returns only br0, so the next request is [br1,br2]; that returns only br2, so
        // the next is [br2,br3], where both are found and br[2] is shown on top.
        assertEquals(listOf("${br[0]},${br[1]}", "${br[1]},${br[2]}", "${br[2]},${br[3]}"), server.requestedIds)
        assertEquals("Games do Léo", game.text(R.id.top_channel_name))
        // Neither id exists, so the empty answer shows the round error.
        openGame().apply { order("UCunknown1", "UCunknown2"); settle() }
        assertEquals(app.getString(R.string.round_error), latestDialog().message())
    }

    @Test
    fun quotaMovesToTheNextKeyAndLogsWhenNoneIsLeft() {
        // The server's quota is 1; with the extra key added below, two rounds are served before
        // every key is refused.
        startServer(quota = 1)
        val game = openGame()
        // The key list is declared on the superclass, GameActivity, and is extended before
        // settle() so the first fetch already sees it.
        val keys = game.javaClass.superclass.getDeclaredField("youtubeKeys").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (keys.get(game) as ArrayList<String>).add("second-key")
        settle()
        game.guess(right = true)
        settle()
        assertEquals(2, server.requestedIds.size)
        val top = game.text(R.id.top_channel_name)
        game.guess(right = true)
        settle()
        // The third fetch is refused: no request is recorded and the top channel does not change.
        assertEquals(2, server.requestedIds.size)
        assertEquals(top, game.text(R.id.top_channel_name))
        // Two quotaExceeded reports are logged before the error dialog appears.
        assertEquals(2, ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).count { "quotaExceeded" in it.msg })
        assertEquals(app.getString(R.string.round_error), latestDialog().message())
        latestDialog().press(positive)
        // Confirming the round error closes the game.
        assertTrue(game.isFinishing)
    }

    @Test
    fun lastChannelEndsTheGame() {
        // The US list is short: three right guesses reach its end.
        AppState.setCountryCode("US")
        val game = startGame()
        repeat(3) { game.guess(right = true); settle() }
        assertEquals("Pontos: 3", game.text(R.id.score))
        assertEquals(app.getString(R.string.end_game), latestDialog().message())
        latestDialog().press(positive)
        // Confirming the end of the game opens the main menu.
        assertEquals(MainActivity_::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineDialogsRetryOrGoBackToTheMenu() {
        // Offline at the start: the first fetch shows the connection dialog, and OK closes the
        // game.
        setOnline(false)
        val lost = startGame()
        assertEquals(app.getString(R.string.internet_error_dialog), latestDialog().message())
        latestDialog().press(positive)
        assertTrue(lost.isFinishing)

        setOnline(true)
        val game = startGame()
        setOnline(false)
        // Going offline mid-game makes the fetch after a right guess show the in-game connection
        // dialog.
        game.guess(right = true)
        assertEquals(app.getString(R.string.internet_error_game_dialog), latestDialog().message())
        latestDialog().press(positive)
        // Pressing positive while still offline leads to a second dialog that offers going back.
        assertEquals(app.getString(R.string.internet_error_game_dialog_back), latestDialog().message())
        setOnline(true)
        // Back online, positive retries the fetch, which makes the second request.
        latestDialog().press(positive)
        assertEquals(2, server.requestedIds.size)
        setOnline(false)
        game.guess(right = true)
        // Negative on the connection dialog leaves the game.
        latestDialog().press(negative)
        assertTrue(game.isFinishing)
    }

    @Test
    fun backButtonAndBackKeyLeaveForTheMenu() {
        val game = startGame()
        game.click(R.id.button_back)
        assertTrue(game.isFinishing)
        assertEquals(MainActivity_::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        val other = startGame()
        // The system back key takes the same route as the on-screen back button.
        other.onBackPressed()
        assertTrue(other.isFinishing)
        assertEquals(MainActivity_::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}
