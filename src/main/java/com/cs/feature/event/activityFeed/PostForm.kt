package com.cs.feature.event.activityFeed

import android.graphics.Bitmap

/** A post as written: its text, its photo if any and the ids of its tags. */
data class PostForm(val text: String, val image: Bitmap?, val tags: List<Int>)
