/*
 * Robolectric tests of the app's start: the launcher opens the splash, following it reaches the
 * main menu no sooner than 1.9 s later while the splash finishes, and dataStoreFile gives one
 * path, filesDir/datastore/<name>, from the activity or its application.
 */
package br.com.zenviza.quemtemmaisinscritos

import app.datastore.dataStoreFile
import br.com.zenviza.quemtemmaisinscritos.ui.MainActivity_
import br.com.zenviza.quemtemmaisinscritos.ui.SplashActivity_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenMenuAfterTwoSeconds() {
        val splash = Host.launch()
        assertTrue(splash is SplashActivity_)
        val started = System.currentTimeMillis()
        val menu = Host.follow(splash)
        // The bound is 1900 ms, so a menu reached up to 100 ms short of the splash's 2 s still
        // passes, while anything quicker fails.
        assertTrue(System.currentTimeMillis() - started >= 1900)
        assertTrue(menu is MainActivity_)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun dataStoreFileIsTheSameFromAnyContext() {
        val activity = Host.launch()
        val file = activity.dataStoreFile("settings.pb")
        assertEquals(File(activity.application.filesDir, "datastore/settings.pb"), file)
        assertEquals(file, activity.application.dataStoreFile("settings.pb"))
        // Resolving the path creates nothing, so on a fresh launch the file does not exist yet.
        assertFalse(file.exists())
    }
}
