package com.cs.feature.meeting.virtual

import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Emits once, [millis] after it is collected. */
internal fun timer(millis: Long): Flow<Unit> = flow {
    delay(millis)
    emit(Unit)
}

internal fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Puts [view] in place of the child at [index], or adds it there when there is none. */
internal fun ViewGroup.replaceViewAt(index: Int, view: View) {
    if (index < childCount) removeViewAt(index)
    addView(view, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}
