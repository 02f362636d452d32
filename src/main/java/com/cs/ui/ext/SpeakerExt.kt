package com.cs.ui.ext

import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import com.cs.db.event.speaker.SpeakerEntity

/** The first name in bold, one space, and the plain last name. */
val SpeakerEntity.stylizedName: CharSequence
    get() = buildSpannedString {
        bold { append(firstName) }
        append(" ").append(lastName)
    }
