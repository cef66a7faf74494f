package br.com.zenviza.quemtemmaisinscritos

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.robinhood.ticker.TickerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part, as Android does it: launch activities from intents and run the main looper. */
object Host {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the manifest's launcher activity. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun start(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits up to timeoutMs (real time, for background threads) for the activity to start another, and starts it. */
    fun follow(from: Activity, timeoutMs: Long = 5000): Activity {
        val shadow = shadowOf(from)
        val end = System.currentTimeMillis() + timeoutMs
        while (shadow.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
        return start(shadow.nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing"))
    }

    /** Launcher, splash's 2 s, then the main menu. */
    fun launchMenu(): Activity = follow(launch())

    /** Every visible text on the activity's screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        view is TickerView -> listOf(view.text)
        else -> emptyList()
    }
}
