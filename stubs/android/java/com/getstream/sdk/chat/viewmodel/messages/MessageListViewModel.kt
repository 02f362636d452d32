// Stand-in for the chat service's UI library (Stream chat 4.x), which no registry here serves: the
// messages of a channel, kept in this process only. Written from the app's calls only.
package com.getstream.sdk.chat.viewmodel.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class Message(val text: String)

/** The channels of this process by cid ("type:id"), each with its messages. */
object ChatChannels {
    private val channels = linkedMapOf<String, MutableLiveData<List<Message>>>()

    fun messages(cid: String) = channels.getOrPut(cid) { MutableLiveData(emptyList()) }

    fun cids(type: String) = channels.keys.filter { it.startsWith("$type:") }
}

/** The messages of channel [cid]; a list shows them. */
class MessageListViewModel(cid: String) : ViewModel() {
    sealed class Mode {
        class Thread(val parentMessage: Message) : Mode()
        object Normal : Mode()
    }

    sealed class State {
        object NavigateUp : State()
    }

    val messages: LiveData<List<Message>> = ChatChannels.messages(cid)
    val mode: LiveData<Mode> = MutableLiveData(Mode.Normal)
    val state: LiveData<State> = MutableLiveData()
}
