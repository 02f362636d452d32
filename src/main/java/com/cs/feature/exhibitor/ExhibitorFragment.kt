/*
 * Shows one exhibitor of an event and lets the user open its links, claim its deal, contact it or
 * join its booth. The view model comes from an injected factory plus the event and exhibitor ids
 * in the navigation arguments. Each piece of state is watched on its own and bound to one view,
 * mostly after nulls and repeated values are dropped. One-off view model events are turned into
 * navigation, a website or an email. Joining first asks for camera and microphone access, and the
 * enter transition is held back until the header image is about to draw.
 */
package com.cs.feature.exhibitor

import android.Manifest
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cs.feature.exhibitor.databinding.FragmentExhibitorBinding
import com.cs.ui.CSFragment
import com.cs.ui.ext.fromHtml
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.sendEmail
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.ext.toWebsite
import com.cs.ui.ext.glide.loadCompanyBackground
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.glide.GlideImageGetter
import com.google.android.material.button.MaterialButton
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import reactivecircus.flowbinding.android.view.clicks
import reactivecircus.flowbinding.appcompat.navigationClicks

@AndroidEntryPoint(CSFragment::class)
class ExhibitorFragment : Hilt_ExhibitorFragment(R.layout.fragment_exhibitor) {

  @Inject
  lateinit var factory: ExhibitorViewModel.Factory

  /**
   * Registered in a field initializer so registration happens before the fragment is created, as
   * registerForActivityResult requires; the granted map goes to handlePermission.
   */
  private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(), ::handlePermission
  )

  private val args: ExhibitorFragmentArgs by navArgs()
  /**
   * The delegate is lazy, so args and the injected factory are read only on first use, which is in
   * onCreate.
   */
  private val viewModel: ExhibitorViewModel by viewModels {
    ExhibitorViewModel.provideFactory(factory, args.eventId, args.exhibitorId)
  }

  private val binding: FragmentExhibitorBinding by viewBinding(FragmentExhibitorBinding::bind)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Observed with the fragment itself as owner rather than the view lifecycle, so this single
    // subscription survives view recreation, unlike the state bindings in onViewCreated.
    viewModel.events.asLiveData().observe(this, ::handleEvent)
    // Resumed only in the background observer below, so the transition waits until the exhibitor
    // is loaded.
    postponeEnterTransition()
  }

  /**
   * Every collector and observer here is bound to viewLifecycleOwner, so it stops when the view is
   * destroyed and is set up again with the next view.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(binding) {
    // Makes links inside the HTML about text clickable; without it they render but do nothing on
    // tap.
    exhibitorAboutBody.movementMethod = LinkMovementMethod.getInstance()

    exhibitorToolbar.navigationClicks().onEach {
      findNavController().navigateUp()
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    exhibitorJoin.clicks().onEach {
      permissionLauncher.launch(
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
      )
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    exhibitorDeal.clicks().onEach { viewModel.claimDeal() }.launchIn(viewLifecycleOwner.lifecycleScope)
    exhibitorContact.clicks().onEach { viewModel.contact() }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.watchStateValue(ExhibitorState::name)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) { exhibitorName.setTextOrHide(it) }

    // Only visibility is driven here; the button's enabled flag is set separately by
    // handlePermission.
    viewModel.watchStateValue(ExhibitorState::isJoinEnabled)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) { exhibitorJoin.visibility = if (it) View.VISIBLE else View.GONE }

    // A missing exhibitor maps to an empty string, which setupAbout treats as blank and
    // hides the section.
    viewModel.watchStateValue { state ->
      state.exhibitor?.about.orEmpty()
    }.asLiveData().observe(viewLifecycleOwner) {
      setupAbout(it)
    }

    viewModel.watchStateValue(ExhibitorState::logo)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        // RoundedCorners takes its radius in pixels, so the corner size does not scale with screen
        // density.
        Glide.with(this@ExhibitorFragment)
          .loadCompanyIcon(it)
          .apply(RequestOptions.bitmapTransform(RoundedCorners(16)))
          .into(exhibitorIcon)
      }

    // Mapping to headerImage before distinctUntilChanged means changes to other exhibitor fields
    // neither reload the image nor register another pre-draw listener. Because null exhibitors are
    // filtered out, the transition only resumes once an exhibitor exists.
    viewModel.watchStateValue(ExhibitorState::exhibitor)
      .filterNotNull()
      .map { it.headerImage }
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        Glide.with(this@ExhibitorFragment)
          .loadCompanyBackground(it)
          .centerInside()
          .into(exhibitorHeaderBackground)
        // Resume the enter transition postponed in onCreate once the header is ready to draw
        exhibitorHeaderBackground.doOnPreDraw { startPostponedEnterTransition() }
      }

    viewModel.watchStateValue(ExhibitorState::staffs)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        // The group shows when the count is at least one, so 0 hides it and 3 shows it.
        exhibitorEmployeesGroup.visibility = if (it >= 1) View.VISIBLE else View.GONE
      }

    // A missing exhibitor yields false, which hides both the links row and the divider above the
    // buttons.
    viewModel.watchStateValue { state ->
      state.exhibitor?.hasSocialContact() ?: false
    }
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        exhibitorLinks.visibility = if (it) View.VISIBLE else View.GONE
        exhibitorButtonsDivider.visibility = if (it) View.VISIBLE else View.GONE
      }

    // Each link emission goes through setupClickLink, which both attaches the click handler and
    // sets the button's visibility.
    viewModel.watchStateValue { state ->
      state.exhibitor?.website
    }.asLiveData().observe(viewLifecycleOwner) {
      setupClickLink(exhibitorLinksWebsite, it)
    }

    viewModel.watchStateValue { state ->
      state.exhibitor?.linkedin
    }.asLiveData().observe(viewLifecycleOwner) {
      setupClickLink(exhibitorLinksLinkedin, it)
    }

    viewModel.watchStateValue { state ->
      state.exhibitor?.facebook
    }.asLiveData().observe(viewLifecycleOwner) {
      setupClickLink(exhibitorLinksFacebook, it)
    }

    viewModel.watchStateValue { state ->
      state.exhibitor?.twitter
    }.asLiveData().observe(viewLifecycleOwner) {
      setupClickLink(exhibitorLinksTwitter, it)
    }

    viewModel.watchStateValue { state ->
      state.exhibitor?.dealUrl
    }.asLiveData().observe(viewLifecycleOwner) {
      exhibitorDeal.setTextOrHide(it)
    }

    viewModel.watchStateValue(ExhibitorState::isContactEnabled)
      .filterNotNull()
      .distinctUntilChanged()
      .asLiveData()
      .observe(viewLifecycleOwner) {
        exhibitorContact.visibility = if (it) View.VISIBLE else View.GONE
      }
  }

  /**
   * HTML is parsed only for non-blank text, and GlideImageGetter loads any inline images into the
   * body view. For "" or "  " parsing is skipped and only the section is hidden, leaving the
   * previous body text in place.
   */
  private fun setupAbout(about: String?) {
    if (!about.isNullOrBlank()) {
      binding.exhibitorAboutBody.setTextOrHide(
        about.fromHtml(imageGetter = GlideImageGetter(binding.exhibitorAboutBody)),
      )
    }
    binding.exhibitorAbout.visibility = if (about.isNullOrBlank()) View.GONE else View.VISIBLE
  }

  /**
   * A click handler is attached only for a non-blank URL. For example, null or "" hides the
   * button, while any other URL shows it and opens that URL on tap.
   */
  private fun setupClickLink(button: MaterialButton, url: String?) {
    if (!url.isNullOrBlank()) {
      button.clicks().onEach {
        toWebsite(url)
      }.launchIn(viewLifecycleOwner.lifecycleScope)
    }
    button.visibility = if (url.isNullOrBlank()) View.GONE else View.VISIBLE
  }

  /**
   * joinBooth runs only if every requested permission was granted. If camera is granted and audio
   * is denied, allGranted is false, so there is no join and the join button is disabled. Nothing
   * in this fragment enables the button again.
   */
  private fun handlePermission(permissions: Map<String, Boolean>) {
    val allGranted = permissions.all { it.value }

    if (allGranted) viewModel.joinBooth()

    binding.exhibitorJoin.isEnabled = allGranted
  }

  /**
   * The when covers the three event cases handled here. The booth sheet receives the same event
   * and exhibitor ids this fragment was opened with, and the email is sent with null for the other
   * two arguments.
   */
  private fun handleEvent(exhibitorEvent: ExhibitorEvent) {
    when (exhibitorEvent) {
      ExhibitorEvent.DisplayBooth -> findNavController().safeNavigate(
        ExhibitorFragmentDirections.actionExhibitorFragmentToExhibitorBoothBottomSheetFragment(args.eventId, args.exhibitorId)
      )
      is ExhibitorEvent.ToLink -> toWebsite(exhibitorEvent.url)
      is ExhibitorEvent.Contact -> sendEmail(exhibitorEvent.email, null, null)
    }
  }
}
