// Stand-in for the chat service's UI library (Stream chat 4.x): shows texts, one a line (messages,
// or channels with a tap on each). Written from the app's calls only.
package io.getstream.chat.android.ui.message.list

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

open class MessageListView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var onTap: ((String) -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun show(texts: List<String>) {
        removeAllViews()
        texts.forEach { text -> addView(TextView(context).apply { this.text = text; setOnClickListener { onTap?.invoke(text) } }) }
    }
}
