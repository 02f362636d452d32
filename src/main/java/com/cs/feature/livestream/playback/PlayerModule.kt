/*
 * Provides, for fragment-scoped injection, an ExoPlayer, an HLS media source factory over a
 * default data source factory, and the system clipboard. All of them are built from the
 * application context.
 */
package com.cs.feature.livestream.playback

import android.content.ClipboardManager
import android.content.Context
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.qualifiers.ApplicationContext

/** What the livestream screens are handed: a player and its HLS sources, and the clipboard. */
@Module
@InstallIn(FragmentComponent::class)
object PlayerModule {

    /**
     * Not scoped, so each injection point gets its own newly built player rather than a shared
     * one.
     */
    @Provides
    fun exoPlayer(@ApplicationContext context: Context): SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()

    @Provides
    fun hlsFactory(@ApplicationContext context: Context) = HlsMediaSource.Factory(DefaultDataSourceFactory(context))

    @Provides
    fun clipboard(@ApplicationContext context: Context) = context.getSystemService(ClipboardManager::class.java)
}
