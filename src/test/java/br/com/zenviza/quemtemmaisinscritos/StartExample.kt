package br.com.zenviza.quemtemmaisinscritos

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.AppState
import youtube.server.YouTubeStandInServer

/**
 * The start, as a user does it: the launcher, the splash's 2 s, the main menu, then Play and the
 * first round, served by the YouTube Data API stand-in on this machine. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val server = YouTubeStandInServer(YouTubeStandInServer.DEFAULT_DATA, 100)
        // The root URL is set before the menu is launched, so no screen starts before it is in
        // place.
        AppState.setYoutubeRootUrl(server.rootUrl)
        val menu = Host.launchMenu()
        show(menu)
        menu.findViewById<android.view.View>(R.id.btStart).performClick()
        val game = Host.follow(menu)
        val end = System.currentTimeMillis() + 10000
        // The loop polls the main looper every 50 ms until bot_channel_name has text or 10 s pass.
        // show() then prints whatever is on screen either way.
        while (game.findViewById<android.widget.TextView>(R.id.bot_channel_name).text.isEmpty() && System.currentTimeMillis() < end) {
            Host.idle()
            Thread.sleep(50)
        }
        show(game)
        server.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        Host.texts(activity).forEach { println("   $it") }
    }
}
