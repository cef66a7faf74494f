/*
 * Checks that each return of the main menu from the background shows exactly one app-open ad. Ads
 * are counted by the log lines that name this activity instance.
 */
package br.com.zenviza.quemtemmaisinscritos

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity_
import com.google.android.gms.ads.FullScreenAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    @Test
    fun foregroundShowsALoadedAdOnceAndTheNextOneLoads() {
        // The host's part: lifecycle-process's provider, which Android starts from the manifest.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // setup() runs create, start and resume, so the first foreground has already happened
        // before the first count.
        val controller = Robolectric.buildActivity(MainActivity_::class.java).setup()
        val shown = { ShadowLog.getLogsForTag(FullScreenAd.TAG).count { it.msg == "shown AppOpenAd on ${controller.get()}" } }
        assertEquals(0, shown())
        // The process lifecycle reports going to the background only after a short delay, so the
        // clock is advanced by a full second after stop.
        val toBackground = {
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Each pass goes to the background and back: after pass 0 the count is 1, and after pass 1
        // it is 2, so a further ad was ready for the second return.
        repeat(2) { time ->
            toBackground()
            controller.restart().resume()
            assertEquals(time + 1, shown())
        }
        // The process lifecycle outlives this test: leave it in the background for the next ones.
        toBackground()
    }
}
