/*
 * Plays a live stream and shows its chat alongside. The stream plays through a shared ExoPlayer
 * for HLS urls or through a YouTube player view for video ids, depending on the event the view
 * model emits. onViewCreated connects click flows and view model state to the views. Each player
 * binding mounts its view through setPlaybackView and replaces the pause and release lambdas,
 * which the lifecycle callbacks then call. Fullscreen hides the system bars, locks landscape and
 * stretches the player. onStop pauses and unlocks the orientation, and onStart restores the lock
 * if the view model is still in fullscreen.
 */
package com.cs.feature.livestream.playback

import android.animation.AnimatorSet
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.cs.feature.livestream.R
import com.cs.feature.livestream.databinding.FragmentLivestreamPlaybackBinding
import com.cs.repository.event.livestream.LiveStreamEvent
import com.cs.ui.CSFragment
import com.cs.ui.PipDelegate
import com.cs.ui.ext.changingStatusBarColor
import com.cs.ui.ext.fadeIn
import com.cs.ui.ext.fadeOut
import com.cs.ui.ext.getDrawableCompat
import com.cs.ui.ext.savedViewModel
import com.cs.ui.ext.setStatusBarColor
import com.cs.ui.route.AppRouter
import com.getstream.sdk.chat.viewmodel.MessageInputViewModel
import com.getstream.sdk.chat.viewmodel.messages.MessageListViewModel
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

import dagger.Lazy
import dagger.hilt.android.AndroidEntryPoint

import io.getstream.chat.android.ui.message.input.viewmodel.MessageInputViewModelBinding
import io.getstream.chat.android.ui.message.list.viewmodel.MessageListViewModelBinding
import io.getstream.chat.android.ui.message.list.viewmodel.factory.MessageListViewModelFactory

import javax.inject.Inject

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

import reactivecircus.flowbinding.android.view.clicks

/**
 * The fragment is itself the ExoPlayer listener, so play-when-ready changes reach
 * onPlayWhenReadyChanged and update the play/pause icon.
 */
@AndroidEntryPoint(CSFragment::class)
class LiveStreamPlaybackFragment : Hilt_LiveStreamPlaybackFragment(R.layout.fragment_livestream_playback), Player.Listener {

    @Inject lateinit var appRouter: AppRouter
    /**
     * Both are Lazy, so neither the player nor the HLS factory is created unless an embedded event
     * is bound; onDestroyView only touches the player when a TextureView is mounted.
     */
    @Inject lateinit var exoPlayer: Lazy<SimpleExoPlayer>
    @Inject lateinit var factory: LivestreamPlaybackViewModel.Factory
    @Inject lateinit var hlsFactory: Lazy<HlsMediaSource.Factory>
    @Inject lateinit var pipDelegate: PipDelegate

    private val args by navArgs<LiveStreamPlaybackFragmentArgs>()

    private val viewModel by savedViewModel { factory.create(it) }

    /**
     * Both chat view models share this factory, so the list and the input work on the same
     * channel; for example livestreamId 42 gives "livestream:live-stream-42". It is lazy because
     * the navigation args can only be read once the fragment has its arguments.
     */
    private val chatFactory by lazy { MessageListViewModelFactory("livestream:live-stream-${args.livestreamId}") }

    private val messageListViewModel by viewModels<MessageListViewModel> { chatFactory }

    private val messageInputViewModel by viewModels<MessageInputViewModel> { chatFactory }

    private val binding by viewBinding(FragmentLivestreamPlaybackBinding::bind)

    /**
     * The player view currently in the container, or null. setPlaybackView uses it to pause and
     * remove the old player, and onDestroyView uses its type to tell whether the ExoPlayer
     * listener was added.
     */
    private var playbackView: View? = null

    /**
     * A no-op until a player is bound; each binding replaces it, and onStop and setPlaybackView
     * call it.
     */
    private var pause: () -> Unit = { }

    /** Likewise a no-op until a player is bound; the ExoPlayer binding replaces it with its release. */
    private var release: () -> Unit = { }

    /**
     * Set in onAttach, which runs before any view-mode observer can call goFullscreen or
     * endFullScreen.
     */
    private lateinit var windowController: WindowInsetsControllerCompat

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val window = requireActivity().window
        // Built on the activity's window, so hiding bars here affects the whole activity and not
        // only this fragment.
        windowController = WindowInsetsControllerCompat(window, window.decorView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        changingStatusBarColor()

        // Registered for the view lifecycle, with a callback that always returns true.
        pipDelegate.addDelegate(viewLifecycleOwner) { true }

        binding.run {
            // Every click flow is collected in the view lifecycle scope, so collection ends with
            // the view and a recreated view subscribes again.
            liveStreamClose.clicks()
                .onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)

            liveStreamControls.clicks()
                .onEach { viewModel.toggleControlVisibility() }.launchIn(viewLifecycleOwner.lifecycleScope)

            liveStreamFullscreen.clicks()
                .onEach { viewModel.toggleFullscreen() }.launchIn(viewLifecycleOwner.lifecycleScope)

            // Each watched value drops nulls and repeats, so a state update that leaves the title
            // unchanged does not rewrite the text.
            viewModel.watchStateValue { it.title }.filterNotNull().distinctUntilChanged().asLiveData()
                .observe(viewLifecycleOwner) { liveStreamPlaybackDetailsTitle.text = it }

            // Nothing is routed until the details id and a click have both arrived; after that,
            // each click sends the route.
            combine(
                viewModel.watchStateValue { it.details?.id }.filterNotNull().distinctUntilChanged(),
                liveStreamPlaybackDetailsOptions.clicks()) { eventId, _ ->
                appRouter.eventDescriptionRoute(eventId)
            }.onEach { appRouter.send(it) }
                .launchIn(viewLifecycleOwner.lifecycleScope)

            // A null flag is skipped, so the input keeps its last visibility until the view model
            // decides.
            viewModel
                .watchStateValue { it.isChatEnabled }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    liveStreamPlaybackChatInput.isVisible = it
                }

            // Unlike the other observers, nulls and repeats pass through here, so a missing banner
            // clears and hides the poster.
            viewModel.state.map { it.details?.bannerUrl }.asLiveData()
                .observe(viewLifecycleOwner, this@LiveStreamPlaybackFragment::displayPoster)

            viewModel.watchStateValue { it.viewMode }.filterNotNull().distinctUntilChanged().asLiveData()
                .observe(viewLifecycleOwner, ::updateViewMode)

            // Because equal events are dropped, a state update that leaves the event unchanged
            // does not rebind or restart the player.
            viewModel.watchStateValue { it.event }.filterNotNull().distinctUntilChanged().asLiveData()
                .observe(viewLifecycleOwner, ::onEventChanged)

            viewModel.watchStateValue { it.controlVisibility }.filterNotNull().distinctUntilChanged().asLiveData()
                .observe(viewLifecycleOwner, ::updateControlVisibility)

            // These bindings connect the chat view models to their views for as long as the view
            // lifecycle lasts.
            MessageListViewModelBinding.bind(messageListViewModel, liveStreamPlaybackChatList, viewLifecycleOwner)
            MessageInputViewModelBinding.bind(messageInputViewModel, liveStreamPlaybackChatInput, viewLifecycleOwner)

            // In thread mode the input posts replies to the thread's parent message; back in
            // normal mode the thread is cleared.
            messageListViewModel.mode.observe(viewLifecycleOwner) {
                when (it) {
                    is MessageListViewModel.Mode.Thread -> messageInputViewModel.setActiveThread(it.parentMessage)
                    is MessageListViewModel.Mode.Normal -> messageInputViewModel.resetThread()
                }
            }

            // Only NavigateUp has an effect; every other list state is ignored here.
            messageListViewModel.state.observe(viewLifecycleOwner, this@LiveStreamPlaybackFragment::onStateChanged)
        }
    }

    private fun onStateChanged(state: MessageListViewModel.State) {
        when (state) {
            is MessageListViewModel.State.NavigateUp -> findNavController().navigateUp()
        }
    }

    private fun setPlaybackView(value: View?) {
        // The previous player is paused and its view removed first, so switching events never
        // leaves two players stacked or playing; passing null only does that.
        playbackView?.let {
            pause()
            binding.liveStreamPlayback.removeView(it)
        }
        // Inserting at index 0 draws the player first, so the container's other children stay on
        // top of it.
        value?.let { binding.liveStreamPlayback.addView(it, 0) }
        playbackView = value
    }

    /**
     * The icon comes from the same when that performs the mode's side effects. In
     * picture-in-picture, and for null, the button gets no icon.
     */
    private fun updateViewMode(mode: PlaybackViewMode?) {
        binding.liveStreamFullscreen.setIcon(
            when (mode) {
                PlaybackViewMode.Normal -> {
                    endFullScreen()
                    requireContext().getDrawableCompat(R.drawable.ic_fullscreen)
                }
                PlaybackViewMode.Fullscreen -> {
                    goFullscreen()
                    requireContext().getDrawableCompat(R.drawable.ic_fullscreen_exit)
                }
                PlaybackViewMode.PictureInPicture -> {
                    // Picture-in-picture only hides the details group; bars, orientation and
                    // constraints stay as they were.
                    goPip()
                    null
                }
                else -> null
            }
        )
    }

    private fun updateControlVisibility(visibility: PlaybackControlVisibility) {
        // For example, NavigationOnly gives (true, false): close fades in, fullscreen and
        // play/pause fade out, and the background stays because close is visible.
        val (isCloseVisible, arePlaybackControlsVisible) = when (visibility) {
            PlaybackControlVisibility.Visible -> true to true
            PlaybackControlVisibility.Gone -> false to false
            PlaybackControlVisibility.NavigationOnly -> true to false
        }

        // All four fades run in one set, so the controls appear and disappear together.
        AnimatorSet().apply {
            playTogether(
                when {
                    isCloseVisible -> binding.liveStreamClose.fadeIn()
                    else -> binding.liveStreamClose.fadeOut()
                },
                when {
                    arePlaybackControlsVisible -> binding.liveStreamFullscreen.fadeIn()
                    else -> binding.liveStreamFullscreen.fadeOut()
                },
                when {
                    arePlaybackControlsVisible -> binding.liveStreamPlayPause.fadeIn()
                    else -> binding.liveStreamPlayPause.fadeOut()
                },
                when {
                    // The backdrop is shown whenever any control is shown and fades only when
                    // everything is hidden.
                    arePlaybackControlsVisible || isCloseVisible -> binding.liveStreamControlsBg.fadeIn()
                    else -> binding.liveStreamControlsBg.fadeOut()
                }
            )
        }.apply {
            start()
            addRunningAnimation(this)
        }
    }

    private fun displayPoster(url: String?) {
        // A null or empty url cancels any pending Glide load into the view.
        if (url.isNullOrEmpty()) {
            binding.liveStreamProgress.let(Glide.with(this)::clear)
        } else {
            // The banner is loaded as a GIF, center-cropped into the progress view.
            Glide.with(this).asGif().centerCrop().load(url).into(binding.liveStreamProgress)
        }
        // The view is hidden whenever there is no url.
        binding.liveStreamProgress.isVisible = !url.isNullOrBlank()
    }

    private fun onEventChanged(event: LiveStreamEvent) {
        when (event) {
            // None and Disconnect both pause and remove the current player without binding a new
            // one.
            LiveStreamEvent.None -> setPlaybackView(null)
            is LiveStreamEvent.EmbeddedEvent -> bindAsExoPlayerVideo(event.url)
            is LiveStreamEvent.YouTubeEvent -> bindAsYoutubeVideo(event.videoId)
            LiveStreamEvent.Disconnect -> setPlaybackView(null)
            // An error only shows a toast; any player already mounted stays in place.
            LiveStreamEvent.Error -> Toast.makeText(requireContext(), "Error starting stream", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // The status bar is set to black on every start.
        requireActivity().setStatusBarColor(Color.BLACK)
        // The landscape lock that onStop released comes back with the fullscreen it belongs to.
        if (viewModel.currentState.viewMode == PlaybackViewMode.Fullscreen) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun goPip() {
        binding.detailsGroup.isVisible = false
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        if (isInPictureInPictureMode) {
            // Only the view model is told here; the views follow from the view mode it then emits.
            viewModel.handlePipMode()
        } else {
            viewModel.endPipMode()
        }
    }

    override fun onStop() {
        super.onStop()
        // Pausing in onStop stops playback while the fragment is not visible. The orientation is
        // unlocked so that it does not stay landscape after leaving.
        pause()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player outlives the view: it stops calling back into it, and the next view binds the
        // stream again.
        if (playbackView is TextureView) exoPlayer.get().removeListener(this)
        // Cleared so the next view starts with no previous player to pause or remove.
        playbackView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // release is a no-op unless an ExoPlayer stream was bound; the YouTube view is tied to the
        // fragment lifecycle instead.
        release()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The icon reflects the player's intent to play rather than whether frames are actually
        // playing.
        val icon = if (playWhenReady) R.drawable.ic_pause else R.drawable.ic_play
        binding.liveStreamPlayPause.setIcon(requireContext().getDrawableCompat(icon))
    }

    private fun goFullscreen() {
        binding.detailsGroup.isVisible = false
        windowController.hide(WindowInsetsCompat.Type.systemBars())
        // With the bars hidden, a swipe brings them back only briefly.
        windowController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ConstraintSet().run {
            clone(binding.root)
            // Pinning the player's bottom to the parent's bottom makes it fill the screen height.
            connect(binding.liveStreamPlayback.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            applyTo(binding.root)
        }
    }

    private fun endFullScreen() {
        binding.detailsGroup.isVisible = true
        windowController.show(WindowInsetsCompat.Type.systemBars())
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        ConstraintSet().run {
            clone(binding.root)
            // Removing the bottom constraint lets the player return to its normal height.
            clear(binding.liveStreamPlayback.id, ConstraintSet.BOTTOM)
            applyTo(binding.root)
        }
    }

    private fun bindAsYoutubeVideo(videoId: String) {
        val view = YouTubePlayerView(requireContext()).apply {
            // Inside apply, lifecycle resolves to the fragment's lifecycle, so the player view
            // follows the fragment and not the view lifecycle.
            lifecycle.addObserver(this)
            enableAutomaticInitialization = true
            // The library's own UI is hidden; the fragment's play/pause button drives playback
            // instead.
            playerUiController.run {
                showYouTubeButton(false)
                showVideoTitle(false)
                enableLiveVideoUi(false)
                showPlayPauseButton(false)
                showUi(false)
            }
        }.apply {
            addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    // A local guess at the playing state, starting true because loadVideo begins
                    // playback.
                    var isPlaying = true
                    // pause is replaced only once the player is ready; a stop before then does
                    // nothing. It keeps the flag in step, so the next click plays.
                    this@LiveStreamPlaybackFragment.pause = {
                        youTubePlayer.pause()
                        isPlaying = false
                    }
                    // The flag flips after each click, so clicks alternate between pause and play.
                    binding.liveStreamPlayPause.clicks().onEach {
                        isPlaying.let {
                            if (it) {
                                youTubePlayer.pause()
                            } else {
                                youTubePlayer.play()
                            }
                        }
                        isPlaying = !isPlaying
                    }.launchIn(viewLifecycleOwner.lifecycleScope)
                    // The video is loaded from 0 seconds.
                    youTubePlayer.loadVideo(videoId, 0F)
                }

                override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                    // The icon follows the reported player state; any state other than PLAYING
                    // shows the play icon.
                    binding.liveStreamPlayPause.setIcon(requireContext().getDrawableCompat(
                        when (state) {
                            PlayerConstants.PlayerState.PLAYING -> R.drawable.ic_pause
                            else -> R.drawable.ic_play
                        }
                    ))
                }
            })
        }
        setPlaybackView(view)
    }

    private fun bindAsExoPlayerVideo(url: String) {
        // The url is wrapped as an HLS media source through the injected factory.
        val mediaSource = hlsFactory.get().createMediaSource(MediaItem.fromUri(url))
        val view = TextureView(requireContext())

        // The texture view is mounted first; this also pauses and removes any previous player.
        setPlaybackView(view)
        // From here on, onStop and onDestroy pause and release the shared ExoPlayer.
        pause = { exoPlayer.get().pause() }
        release = { exoPlayer.get().release() }

        exoPlayer.get().run {
            // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while the stream plays.
            setWakeMode(C.WAKE_MODE_NETWORK)
            setVideoTextureView(view)
            // Passing true resets the position, so each bind starts from the stream's default
            // position.
            setMediaSource(mediaSource, true)
            prepare()
            // Playback starts as soon as the player is ready; the change reaches
            // onPlayWhenReadyChanged once the listener below is added.
            playWhenReady = true
            // The listener is added on each bind, and onDestroyView removes it.
            addListener(this@LiveStreamPlaybackFragment)
        }

        binding.liveStreamPlayPause.clicks().onEach {
            exoPlayer.get().let {
                when {
                    // The button pauses when the player is playing and plays otherwise.
                    it.isPlaying -> it.pause()
                    else -> {
                        it.play()
                        // Resume from the default position of the stream
                        it.seekTo(C.TIME_UNSET)
                    }
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
