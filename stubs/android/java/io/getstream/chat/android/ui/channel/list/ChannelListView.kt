// Stand-in for the chat service's UI library (Stream chat 4.x): the channels of this process, a tap
// on one reaching the listener. Written from the app's calls only.
package io.getstream.chat.android.ui.channel.list

import android.content.Context
import android.util.AttributeSet
import com.getstream.sdk.chat.viewmodel.messages.ChatChannels
import io.getstream.chat.android.ui.message.list.MessageListView

class ChannelListView(context: Context, attrs: AttributeSet? = null) : MessageListView(context, attrs) {
    /** Shows the channels of [type], by cid. */
    fun setChannels(type: String) = show(ChatChannels.cids(type))

    fun setChannelItemClickListener(listener: (cid: String) -> Unit) {
        onTap = listener
    }
}
