/*
 * Before each test, tasks given to AndroidAnnotations' BackgroundExecutor go into a queue instead
 * of a thread, and every media file gets a fixed length. Each MediaPlayer created is recorded, and
 * a local YouTube API server is started with AppState pointed at it. Tests open GameActivity_
 * through Host and call settle() to run the queued tasks and the main looper in turn, so fetches
 * happen in a fixed order. They then click, guess using the server's known subscriber counts, and
 * read dialogs through the extension helpers. After each test the default executor is put back,
 * the server is stopped and the player is signed out.
 */
package br.com.zenviza.quemtemmaisinscritos

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import br.com.zenviza.quemtemmaisinscritos.ui.GameActivity
import br.com.zenviza.quemtemmaisinscritos.ui.GameActivity_
import org.androidannotations.api.BackgroundExecutor
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import util.AppState
import youtube.server.YouTubeStandInServer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** Runs GameActivity_ against the YouTube stand-in, with the app's background work run in order on demand. */
abstract class GameHarness {
    protected val app: MyApplication = RuntimeEnvironment.getApplication() as MyApplication
    protected lateinit var server: YouTubeStandInServer
    /**
     * Tasks wait here in FIFO order until settle() runs them on the test thread; without settle()
     * the first fetch of a game never runs.
     */
    private val background = ArrayDeque<Runnable>()
    /** The game's MediaPlayers in creation order: correct, then wrong. */
    protected val players = mutableListOf<MediaPlayer>()

    /** Title to subscriber count, from the stand-in's data file. */
    protected val subscribers: Map<String, Long> = Files.readAllLines(YouTubeStandInServer.DEFAULT_DATA).drop(1)
        .map { it.split(",") }.associate { it[1] to it[2].toLong() }

    @Before
    fun setUpHost() {
        BackgroundExecutor.setExecutor { background.add(it) }
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // Every media file reports a duration of 200 ms and no preparation delay, so playback can
        // complete while the paused clock is advanced.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Each player is recorded as it is created, which gives players its creation order.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        startServer()
        // The game tests default to the US channel list; a test may set another code before it
        // opens the game.
        AppState.setCountryCode("US")
    }

    @After
    fun tearDownHost() {
        // Restores the normal executor, so code that runs after the test does not queue into this
        // instance's discarded deque.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR)
        server.stop()
        // The stored sign-in lives outside the activity, so it is cleared to keep it from reaching
        // the next test.
        Host.signOut()
    }

    /**
     * Tests call this again to change the quota or the data; only requests made after the call
     * reach the new server, because its root URL is stored last.
     */
    protected fun startServer(quota: Int = 100, data: Path = YouTubeStandInServer.DEFAULT_DATA) {
        // On the first call, from setUpHost, no server exists yet, so there is nothing to stop.
        if (::server.isInitialized) server.stop()
        server = YouTubeStandInServer(data, quota)
        AppState.setYoutubeRootUrl(server.rootUrl)
    }

    /** Runs the queued background work and the main looper until both are done. */
    protected fun settle() {
        // A task may post work to the main thread, and main-thread code may queue further tasks,
        // so the two are drained in turns. For example, a fetch posts its result and the UI queues
        // the next fetch, which takes two runs of the loop. The last pass idles the looper once
        // more after the final task.
        do {
            Host.idle()
            val task = background.removeFirstOrNull()
            task?.run()
        } while (task != null)
    }

    /** Opens the game; its first fetch waits for settle(). */
    protected fun openGame(): GameActivity_ = Host.start(Intent(app, GameActivity_::class.java)) as GameActivity_

    /**
     * Settling before returning means the first round is already shown.
     */
    protected fun startGame(): GameActivity_ = openGame().also { settle() }

    /** Fixes the shuffled channel order before the first fetch runs. */
    protected fun GameActivity_.order(vararg ids: String) {
        // getDeclaredField finds only fields declared on that exact class, so it is looked up on
        // GameActivity rather than on GameActivity_.
        val field = GameActivity::class.java.getDeclaredField("channelIds")
        field.isAccessible = true
        // A fresh ArrayList copy is used, so the activity can change it without touching the
        // caller's array.
        field.set(this, ArrayList(ids.toList()))
    }

    protected fun GameActivity_.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Settles after the click, so any fetch the click queued has finished.
     */
    protected fun GameActivity_.click(id: Int) = findViewById<View>(id).performClick().also { settle() }

    /** Answers right or wrong by the stand-in's counts, tapping [taps] times, then runs the reveal animations. */
    protected fun GameActivity_.guess(right: Boolean, taps: Int = 1) {
        // With a top count of 500 and a bottom of 300 this is true, so right taps button_less and
        // wrong taps button_more. A tie also counts as the bottom having less.
        val bottomHasLess = subscribers[text(R.id.top_channel_name)]!! >= subscribers[text(R.id.bot_channel_name)]!!
        repeat(taps) {
            findViewById<View>(if (bottomHasLess == right) R.id.button_less else R.id.button_more).performClick()
            // Advancing 100 ms between taps puts a second tap inside the first answer's reveal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Five seconds covers the reveal animations; any fetch queued meanwhile still waits for
        // settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    /**
     * A completed state also counts, since a 200 ms file can finish within the advanced time.
     */
    protected fun played(player: MediaPlayer) =
        shadowOf(player).state in setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)

    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Captured when the harness is created, before any test goes offline, so setOnline(true) can
     * restore the same network.
     */
    private val network = connectivity.activeNetworkInfo

    protected fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    protected fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Settles after pressing, so any fetch or next dialog the button starts has run.
     */
    protected fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        settle()
    }

    protected fun AlertDialog.message() = shadowOf(this).message.toString()

    protected val positive = DialogInterface.BUTTON_POSITIVE
    protected val negative = DialogInterface.BUTTON_NEGATIVE
}
