// Stand-in for the chat service's UI library (Stream chat 4.x): a message input bound to its view
// model. Written from the app's calls only.
package io.getstream.chat.android.ui.message.input.viewmodel

import androidx.lifecycle.LifecycleOwner
import com.getstream.sdk.chat.viewmodel.MessageInputViewModel
import io.getstream.chat.android.ui.message.input.MessageInputView

object MessageInputViewModelBinding {
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun bind(viewModel: MessageInputViewModel, view: MessageInputView, owner: LifecycleOwner) =
        view.send.setOnClickListener {
            view.input.text.toString().takeIf { it.isNotBlank() }?.let(viewModel::sendMessage)
            view.input.text = null
        }
}
