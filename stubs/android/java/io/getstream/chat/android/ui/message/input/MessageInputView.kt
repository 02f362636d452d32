// Stand-in for the chat service's UI library (Stream chat 4.x): a text field and its send button,
// bound to a channel's input view model. Written from the app's calls only.
package io.getstream.chat.android.ui.message.input

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class MessageInputView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val input = EditText(context).apply { hint = "Message" }
    val send = Button(context).apply { text = "Send" }

    init {
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(send)
    }
}
