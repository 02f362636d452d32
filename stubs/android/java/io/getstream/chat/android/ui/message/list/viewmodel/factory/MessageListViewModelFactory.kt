// Stand-in for the chat service's UI library (Stream chat 4.x): the list and input view models of
// channel [cid]. Written from the app's calls only.
package io.getstream.chat.android.ui.message.list.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.getstream.sdk.chat.viewmodel.MessageInputViewModel
import com.getstream.sdk.chat.viewmodel.messages.MessageListViewModel

class MessageListViewModelFactory(private val cid: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        MessageInputViewModel::class.java -> MessageInputViewModel(cid)
        else -> MessageListViewModel(cid)
    } as T
}
