// Stand-in for the chat service's UI library (Stream chat 4.x): a list of a channel's messages and
// its binding to the view model. Written from the app's calls only.
package io.getstream.chat.android.ui.message.list.viewmodel

import androidx.lifecycle.LifecycleOwner
import com.getstream.sdk.chat.viewmodel.messages.MessageListViewModel
import io.getstream.chat.android.ui.message.list.MessageListView

object MessageListViewModelBinding {
    @JvmStatic
    fun bind(viewModel: MessageListViewModel, view: MessageListView, owner: LifecycleOwner) =
        viewModel.messages.observe(owner) { messages -> view.show(messages.map { it.text }) }
}
