/*
 * Settings are read and written through prefs(), which opens the same private preferences file on
 * every call, so no instance is cached or shared between callers. Writes use apply(), so the new
 * value can be read back at once while the disk write happens later. The remaining helpers hold no
 * state: they shuffle a list in place, check connectivity, colour a layout from an icon's bitmap,
 * set HTTP timeouts and build message dialogs.
 */
package helpers

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View

import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette

import br.com.zenviza.quemtemmaisinscritos.R

import com.google.api.client.http.HttpRequestInitializer

import de.hdodenhof.circleimageview.CircleImageView
import dialogs.MessageDialog

import java.text.NumberFormat
import java.util.Locale

/**
 * Player settings kept across launches (best score, sound) and the helpers the screens share.
 */
object Utils {
    /**
     * One file holds both keys below, and it is distinct from the "app_state" file that AppState
     * uses.
     */
    private const val PREFS = "utils"
    private const val BEST_SCORE = "best_score"
    private const val SOUND_ENABLED = "sound_enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns 0 while nothing has been saved yet.
     */
    fun getBestScore(context: Context): Int = prefs(context).getInt(BEST_SCORE, 0)

    /**
     * Stores the value exactly as given, with no comparison against the current best, so callers
     * must decide whether it is higher.
     */
    fun saveBestScore(context: Context, score: Int) =
        prefs(context).edit().putInt(BEST_SCORE, score).apply()

    /**
     * Sound counts as on until false has been stored.
     */
    fun isSoundEnabled(context: Context): Boolean = prefs(context).getBoolean(SOUND_ENABLED, true)

    fun setSoundEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(SOUND_ENABLED, enabled).apply()

    /**
     * Shuffles in place and returns the same instance, so the caller's reference sees the new
     * order as well.
     */
    fun shuffleList(list: ArrayList<String>): ArrayList<String> {
        list.shuffle()
        return list
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no network, and the ?. together with == true
        // turns that case into false instead of an exception.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Groups the digits, e.g. 1234567 becomes "1.234.567". */
    fun formatNumber(number: Long): String =
        NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(number)

    /** Gives the layout the dominant colour of the icon's loaded image. */
    fun applyIconColor(icon: CircleImageView, layout: View, context: Context) {
        // Returns without any change when the drawable is missing or is not a BitmapDrawable, for
        // example before an image has been set.
        val bitmap = (icon.drawable as? BitmapDrawable)?.bitmap ?: return
        // Palette returns this colour when it finds no dominant swatch.
        val fallback = ContextCompat.getColor(context, R.color.colorPrimary)
        layout.setBackgroundColor(Palette.from(bitmap).generate().getDominantColor(fallback))
    }

    /** Requests are authorised by the API key, so the initializer only sets the timeouts. */
    fun getCredential(context: Context): HttpRequestInitializer = HttpRequestInitializer { request ->
        request.connectTimeout = 15000
        // Both timeouts are in milliseconds, so each one is 15 s.
        request.readTimeout = 15000
    }

    fun buildMessageDialog(
        context: Context,
        message: String,
        hasCancel: Boolean = false,
        cancelable: Boolean = true,
        isHtml: Boolean = false
    ): MessageDialog.Builder {
        // Every dialog built here gets a positive OK button; the message can be shown as HTML.
        val builder = MessageDialog.Builder(context)
            .message(message, isHtml)
            .positiveText(context.getString(R.string.ok))
            .cancelable(cancelable)
        // The cancel button is added only when requested, so by default the dialog has just OK.
        return if (hasCancel) builder.negativeText(context.getString(R.string.cancel)) else builder
    }

    /**
     * The dialog is shown at once and cannot be cancelled by the user, so the caller must dismiss
     * the returned instance itself.
     */
    fun createLoadingDialog(context: Context, message: String): MessageDialog =
        MessageDialog.Builder(context).message(message).cancelable(false).show()
}
