/*
 * Lets the user compose a post for an event. Button clicks and text edits become calls on
 * CreatePostViewModel, and parts of its state are watched to update the profile picture, name,
 * length bar, photo label, post button and tag label. One-off events from the view model open the
 * photo flow, open the tag screen, hand the finished form to the EventViewModel shared across the
 * event graph, or close the screen. Picking a photo first asks for camera and storage permissions,
 * then opens the picker, decodes the chosen image off the main thread and passes the bitmap to the
 * view model. A starting action from the navigation arguments can open the tag screen or the photo
 * flow when the screen first appears.
 */
package com.cs.feature.event.activityFeed.create

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.cs.feature.event.EventViewModel
import com.cs.feature.event.R
import com.cs.feature.event.databinding.FragmentActivityCreatePostBinding
import com.cs.ui.AppResults
import com.cs.ui.CSFragment
import com.cs.ui.contract.ImagePickerResultContract
import com.cs.ui.ext.glide.loadProfileIcon
import com.cs.ui.ext.hideKeyboard
import com.cs.ui.ext.savedViewModel
import com.cs.ui.route.AppRouter
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import javax.inject.Inject
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.android.widget.textChanges

@AndroidEntryPoint(CSFragment::class)
class CreatePostFragment :
    Hilt_CreatePostFragment(R.layout.fragment_activity_create_post) {
    @Inject lateinit var factory: CreatePostViewModel.Factory

    private val args by navArgs<CreatePostFragmentArgs>()

    /**
     * Scoped to the event_graph back stack entry, so the instance is shared with the other screens
     * in that graph; the finished form is sent here.
     */
    private val eventViewModel by navGraphViewModels<EventViewModel>(R.id.event_graph)

    private val viewModel by savedViewModel<CreatePostViewModel> { factory.create() }

    @Inject
    lateinit var appRouter: AppRouter

    private val binding by viewBinding(FragmentActivityCreatePostBinding::bind)

    /**
     * Held on the fragment, not the view, so it keeps its value when the view is rebuilt on
     * returning from the tag or photo screen.
     */
    private var startingActionDone = false

    /**
     * Both launchers are fields because activity result callers must be registered before the
     * fragment is started.
     */
    private val imagePicker =
        registerForActivityResult(ImagePickerResultContract(), ::loadImage)

    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ::checkPermissionResult)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bar's maximum matches the view model's limit, so textLength can be set as progress
        // unchanged.
        binding.activityCreatePostLimitBar.max = CreatePostViewModel.MAX_LENGTH

        // Every collection here uses the view lifecycle scope, so it stops when the view is
        // destroyed and restarts with the new binding.
        binding.activityCreatePostCancel.clicks()
            .onEach { findNavController().navigateUp() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.activityCreatePostButton.clicks()
            .onEach { viewModel.createPostForm() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.activityCreatePostAddImageView.clicks()
            .onEach { viewModel.toggleImage() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.activityCreatePostEdit.textChanges()
            .onEach { viewModel.setText(it.toString()) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.activityCreatePostAddTag.clicks()
            .onEach { toAddTags() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // Each state watcher follows one pattern: nulls are dropped so an unset value leaves the
        // view alone, and distinctUntilChanged updates the view only when the value differs.
        viewModel.watchStateValue { it.profileIcon }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) {
                Glide.with(this)
                    .loadProfileIcon(it)
                    .into(binding.activityCreatePostProfileCV)
            }

        val profileTextView = binding.activityCreatePostProfileTV
        viewModel.watchStateValue { it.profileName }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { profileTextView.text = it }

        val limitBar = binding.activityCreatePostLimitBar
        viewModel.watchStateValue { it.textLength }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { limitBar.progress = it }

        viewModel.watchStateValue { it.showAddPhoto }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { shouldAddImage ->
                binding.activityCreatePostAddImageView.text = if (shouldAddImage) "Add Photo" else "Change Photo"
            }

        val postButton = binding.activityCreatePostButton
        viewModel.watchStateValue { it.canPost }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { postButton.isEnabled = it }

        // Only the count is watched; a null list is skipped, while an empty list gives 0, which
        // setTagText shows as the add prompt.
        viewModel.watchStateValue { it.tags?.size }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner, ::setTagText)

        // Events are split by type, and each filter collects the events flow on its own.
        viewModel.events.filterIsInstance<CreatePostEvent.AddImage>()
            .asLiveData().observe(viewLifecycleOwner) {
                addImageClicked()
            }

        viewModel.events.filterIsInstance<CreatePostEvent.AddTags>()
            .asLiveData().observe(viewLifecycleOwner) {
                toAddTags()
            }

        viewModel.events.filterIsInstance<CreatePostEvent.CreatePost>()
            .asLiveData().observe(viewLifecycleOwner) {
                // The form goes to the graph-wide view model, not this screen's.
                eventViewModel.createPost(it.postForm)
            }

        viewModel.events.filterIsInstance<CreatePostEvent.Dismiss>()
            .asLiveData().observe(viewLifecycleOwner) {
                dismiss()
            }

        // Once for the fragment: not again when the view is made anew on the way back, nor when
        // the fragment is restored.
        if (savedInstanceState == null && !startingActionDone) {
            startingActionDone = true
            when (args.startingAction) {
                CreatePostStartingAction.AddTag -> toAddTags()
                CreatePostStartingAction.AddPhoto -> addImageClicked()
                else -> Unit
            }
        }
    }

    private fun toAddTags() {
        // The listener is registered before routing so the tags chosen on the next screen come
        // back to setTags; the current tags, or an empty list, seed that screen.
        AppResults.AddTags.listen(this, viewModel::setTags)
        appRouter.send {
            addTagsRoute(viewModel.currentState.tags ?: emptyList())
        }
    }

    private fun addImageClicked() {
        // Both permissions are requested together; the result arrives in checkPermissionResult.
        requestPermission.launch(arrayOf(CAMERA, READ_EXTERNAL_STORAGE))
    }

    private fun loadImage(uri: Uri) {
        // Uri.EMPTY means nothing was picked, so the view model's image is left as it was.
        if (uri != Uri.EMPTY) {
            // Holds the work until the fragment is resumed, because the result can arrive before
            // the fragment is back on screen.
            lifecycleScope.launchWhenResumed {
                val img = withContext(Dispatchers.IO) {
                    // submit().get() blocks until Glide has decoded the full bitmap, which is why
                    // it runs on the IO dispatcher.
                    Glide.with(this@CreatePostFragment).asBitmap().load(uri).submit().get()
                }
                viewModel.setImage(img)
            }
        }
    }

    private fun checkPermissionResult(permissions: Map<String, Boolean>) {
        // The grant results are not acted on; the picker is opened either way.
        permissions.values.all { it }
        imagePicker.launch(Unit)
    }

    private fun displayError() {
        Toast.makeText(requireContext(), "Could not load image", Toast.LENGTH_LONG).show()
    }

    private fun dismiss() {
        // The keyboard is hidden before popping so it does not stay open over the previous screen.
        hideKeyboard()
        findNavController().popBackStack()
    }

    /**
     * Zero shows the add prompt; any other count uses the plural string with the count filled in,
     * so 3 gives the quantity form for 3.
     */
    private fun setTagText(tagCount: Int) {
        binding.activityCreatePostAddTag.setText(
            if (tagCount == 0) {
                getString(R.string.tag_add)
            } else {
                resources.getQuantityString(R.plurals.tagsEdit, tagCount, tagCount)
            }
        )
    }
}
