// Stand-in for the message-dialog library the app was written against (its support-library
// dependencies are not served): a small working dialog over the platform AlertDialog.
package dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html

class MessageDialog private constructor(private val dialog: AlertDialog) {

    val isShowing: Boolean
        get() = dialog.isShowing

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var positiveText: CharSequence? = null
        private var negativeText: CharSequence? = null
        private var onPositive: ((MessageDialog, Int) -> Unit)? = null
        private var onNegative: ((MessageDialog, Int) -> Unit)? = null
        private var cancelable = true

        fun title(title: CharSequence) = apply { this.title = title }

        /** With isHtml the message is read as HTML. */
        fun message(message: String, isHtml: Boolean = false) = apply {
            this.message = if (isHtml) Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) else message
        }

        fun positiveText(text: CharSequence) = apply { positiveText = text }

        fun negativeText(text: CharSequence) = apply { negativeText = text }

        fun onPositive(callback: (MessageDialog, Int) -> Unit) = apply { onPositive = callback }

        fun onNegative(callback: (MessageDialog, Int) -> Unit) = apply { onNegative = callback }

        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun build(): MessageDialog {
            val builder = AlertDialog.Builder(context).setCancelable(cancelable)
            title?.let { builder.setTitle(it) }
            message?.let { builder.setMessage(it) }
            lateinit var result: MessageDialog
            val listener = DialogInterface.OnClickListener { _, which ->
                val callback = if (which == DialogInterface.BUTTON_POSITIVE) onPositive else onNegative
                callback?.invoke(result, which)
            }
            positiveText?.let { builder.setPositiveButton(it, listener) }
            negativeText?.let { builder.setNegativeButton(it, listener) }
            result = MessageDialog(builder.create())
            return result
        }

        fun show(): MessageDialog = build().also { it.show() }
    }
}
