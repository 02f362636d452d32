// Stand-in for the chat service's UI library (Stream chat 4.x): sends typed messages to a channel
// kept in this process. Written from the app's calls only.
package com.getstream.sdk.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.getstream.sdk.chat.viewmodel.messages.ChatChannels
import com.getstream.sdk.chat.viewmodel.messages.Message

class MessageInputViewModel(private val cid: String) : ViewModel() {
    private var thread: Message? = null

    fun setActiveThread(parentMessage: Message) {
        thread = parentMessage
    }

    fun resetThread() {
        thread = null
    }

    fun sendMessage(text: String) {
        val messages = ChatChannels.messages(cid)
        messages.value = messages.value.orEmpty() + Message(text)
    }
}
