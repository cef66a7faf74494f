package br.com.zenviza.quemtemmaisinscritos

import android.accounts.Account
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.robinhood.ticker.TickerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part, as Android does it: launch activities from intents and run the main looper. */
object Host {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the manifest's launcher activity. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        // Fails here if the manifest declares no launcher activity.
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun start(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume, so the activity is resumed on return.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits up to timeoutMs (real time, for background threads) for the activity to start another, and starts it. */
    fun follow(from: Activity, timeoutMs: Long = 5000): Activity {
        val shadow = shadowOf(from)
        val end = System.currentTimeMillis() + timeoutMs
        // Polls in real time, because the start may come from a background thread or a delayed
        // message.
        while (shadow.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle()
            // Sleeping gives background threads time to run between idles.
            Thread.sleep(20)
        }
        // One last idle runs any messages posted along with the start.
        idle()
        shadow.nextStartedActivityForResult // the same start, in the for-result list
        // Fails, naming the activity, when nothing started within the timeout.
        return start(shadow.nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing"))
    }

    /** Launcher, splash's 2 s, then the main menu. */
    fun launchMenu(): Activity = follow(launch())

    /** Signs a player in the way Play services stores one after a sign-in (its Storage, and its in-memory copy). */
    fun signIn() = zbn.zbc(RuntimeEnvironment.getApplication())
        .zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.fromAccount(Account("player@example.com", "com.google")))

    /**
     * Clears the stored account so that the next test starts signed out.
     */
    fun signOut() = zbn.zbc(RuntimeEnvironment.getApplication()).zbd()

    /** How many times the ads stand-in showed an ad of that kind. */
    fun adsShown(kind: String): Int = ShadowLog.getLogsForTag(FullScreenAd.TAG).count { it.msg.startsWith("shown $kind") }

    /** Every visible text on the activity's screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped together with everything under them.
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Empty text views are left out.
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        // TickerView text is listed even when it is empty.
        view is TickerView -> listOf(view.text)
        else -> emptyList()
    }
}
