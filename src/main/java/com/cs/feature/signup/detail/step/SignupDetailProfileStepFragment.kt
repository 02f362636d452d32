/*
 * Runs the profile step of signup against the view model shared with the parent fragment. Theme
 * taps go to the view model as theme ids, and the theme index and title it holds are shown back in
 * the list and the title view. Tapping the icon starts a chain of results: a camera and storage
 * permission request, then the image picker, then decoding the chosen image off the main thread
 * and storing the bitmap in the view model. The two result launchers are fields so that they exist
 * before the fragment is created.
 */
package com.cs.feature.signup.detail.step

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.ItemSignupDetailsProfileBinding
import com.cs.feature.signup.detail.SignupDetailViewModel
import com.cs.ui.contract.ImagePickerResultContract
import com.cs.ui.recyclerview.SpaceItemDecoration
import com.cs.ui.theme.Theme
import com.cs.ui.theme.ThemeAdapter
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import java.io.IOException
import javax.inject.Inject
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class SignupDetailProfileStepFragment :
    Hilt_SignupDetailProfileStepFragment(R.layout.item_signup_details_profile) {

    @Inject
    lateinit var themes: List<@JvmSuppressWildcards Theme>

    /**
     * Lazy because the injected themes list is only set once Hilt injects the fragment, after
     * construction. Its first use is in onViewCreated.
     */
    private val themeAdapter by lazy { ThemeAdapter(themes) }

    /**
     * Registered in a field initializer, as the Activity Result API requires registration before
     * the fragment is created. Each picked Uri is passed to loadImage.
     */
    private val imagePicker = registerForActivityResult(
        ImagePickerResultContract(),
        ::loadImage,
    )

    /**
     * Its result, a map from each requested permission to its granted flag, goes to
     * checkPermissionResult, which then opens the picker.
     */
    private val requestPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ::checkPermissionResult,
    )

    // Shared with the parent fragment that hosts the signup steps.
    private val viewModel by viewModels<SignupDetailViewModel>(ownerProducer = { requireParentFragment() })
    private val binding by viewBinding(ItemSignupDetailsProfileBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
        with(itemList) {
            addItemDecoration(SpaceItemDecoration(0, requireContext()))
            adapter = themeAdapter
        }
        with(itemIcon) {
            clicks()
                .onEach {
                    addImageClicked()
                }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
        with(themeAdapter) {
            // A tapped theme is stored only by id. The selection shown in the list comes back
            // through themeIndex below, not from the tap itself.
            clicks
                .map { it.theme.id }
                .onEach {
                    viewModel.setThemeId(it)
                }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
        with(viewModel) {
            watchStateValue { it.title }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    itemTitle.text = it
                }
            watchStateValue { it.themeIndex }
                .filterNotNull()
                .distinctUntilChanged()
                .asLiveData()
                .observe(viewLifecycleOwner) {
                    themeAdapter.setIndex(it)
                }
        }
    }

    /**
     * Both permissions are asked for in one request, so a single result map reaches
     * checkPermissionResult.
     */
    private fun addImageClicked() {
        requestPermission.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ),
        )
    }

    private fun loadImage(uri: Uri) {
        // A cancelled picker gives Uri.EMPTY: nothing to load.
        if (uri == Uri.EMPTY) return
        // The result can arrive before the fragment is resumed. The block waits for RESUMED,
        // decodes on the IO dispatcher, and then sets the image back on the main thread. An image
        // that cannot be read (missing, or not allowed) is told with a toast.
        lifecycleScope.launchWhenResumed {
            val img = try {
                withContext(Dispatchers.IO) {
                    MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
                }
            } catch (e: IOException) {
                return@launchWhenResumed displayError()
            } catch (e: SecurityException) {
                return@launchWhenResumed displayError()
            }
            // Reached only when decoding succeeded, because both catch branches end the coroutine
            // after showing the toast.
            viewModel.setImage(img)
        }
    }

    private fun checkPermissionResult(permissions: Map<String, Boolean>) {
        // The picker is launched whether or not the permissions were granted.
        permissions.values.all { granted ->
            granted
        }
        imagePicker.launch(Unit)
    }

    private fun displayError() = with(requireContext()) {
        // Called from inside the launchWhenResumed block, so the fragment is attached when the
        // context is fetched.
        Toast.makeText(this, "Could not load image", Toast.LENGTH_LONG).show()
    }

}
