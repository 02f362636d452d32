package com.cs.feature.event.activityFeed.create

import android.graphics.Bitmap
import android.net.Uri

import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Glide's submit().get() blocks, so the load runs off the main thread
internal suspend fun CreatePostFragment.loadImageBitmap(uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    // Bound to this fragment's lifecycle; a failed or cancelled load makes get() throw rather than
    // return null.
    Glide.with(this@loadImageBitmap)
        .asBitmap()
        .load(uri)
        .submit()
        .get()
}
