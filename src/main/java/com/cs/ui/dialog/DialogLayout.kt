package com.cs.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.viewbinding.ViewBinding
import com.cs.ui.R

/**
 * A dialog showing the layout of [binding]; [callback] fills it each time it is shown. [binding]
 * is the shown layout's binding, null while the dialog is not shown.
 */
class DialogLayout<B : ViewBinding>(
    private val context: Context,
    binding: (LayoutInflater, ViewGroup?, Boolean) -> B,
    private val callback: (Dialog, B) -> Unit
) {
    private val inflate = binding
    private var dialog: Dialog? = null

    var binding: B? = null
        private set

    fun show() {
        val shown = inflate(LayoutInflater.from(context), null, false)
        val dialog = AlertDialog.Builder(context).setView(shown.root)
            .setOnDismissListener { binding = null }
            .create()
        this.dialog = dialog
        binding = shown
        callback(dialog, shown)
        dialog.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        fun imageDialog(image: Bitmap, context: Context): Dialog? =
            AlertDialog.Builder(context).setView(ImageView(context).apply { setImageBitmap(image) }).create()

        /**
         * A dialog with [title], [message] (formatted with [args]) and one button ([button], else
         * OK) that calls [listener]; [onDismiss] runs however it closes.
         */
        fun successDialog(
            context: Context,
            @StringRes title: Int,
            @StringRes message: Int? = null,
            args: Array<out Any>? = null,
            @StringRes button: Int? = null,
            listener: (() -> Unit)? = null,
            onDismiss: (() -> Unit)? = null
        ): Dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message?.let { context.getString(it, *args.orEmpty()) })
            .setPositiveButton(button ?: R.string.ui_ok) { _, _ -> listener?.invoke() }
            .setOnDismissListener { onDismiss?.invoke() }
            .create()

        /** A dialog to edit [value]; its [positive] button hands the text to [positiveAction]. */
        fun messageDialog(
            @StringRes title: Int,
            @StringRes message: Int,
            @StringRes positive: Int,
            context: Context,
            value: String?,
            positiveAction: (String) -> Unit,
            onDismiss: () -> Unit
        ): Dialog {
            val edit = EditText(context).apply { setText(value) }
            return AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(edit)
                .setPositiveButton(positive) { _, _ -> positiveAction(edit.text.toString()) }
                .setOnDismissListener { onDismiss() }
                .create()
        }
    }
}
