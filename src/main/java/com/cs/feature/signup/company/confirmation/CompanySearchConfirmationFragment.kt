/*
 * Shows a company found during signup so the user can pick one of its locations and join. The view
 * model, built for the company id from the navigation arguments, supplies the company and its
 * locations as state, and these fill the header, links, map and location list. Tapping a list row
 * sets the active location. That selection redraws the radios and enables the join button, which
 * passes the selected id to the view model. When the view model emits a completion event, the
 * fragment either closes the signup graph or routes to the employee home, depending on an
 * argument.
 */
package com.cs.feature.signup.company.confirmation

import android.location.Geocoder
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.cs.db.company.Company
import com.cs.db.location.LocationEntity
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.FragmentSignupCompanyConfirmationBinding
import com.cs.ui.CSFragment
import com.cs.ui.databinding.ItemCompanyLocationBinding
import com.cs.ui.ext.assistedViewModel
import com.cs.ui.ext.glide.loadCompanyBackground
import com.cs.ui.ext.glide.loadCompanyIcon
import com.cs.ui.ext.safeNavigate
import com.cs.ui.ext.setTextOrHide
import com.cs.ui.recyclerview.adapter.SimpleListAdapter
import com.cs.ui.route.AppRouter
import com.cs.ui.route.Graph
import com.cs.ui.route.NavRequest
import com.cs.ui.route.Navigator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reactivecircus.flowbinding.android.view.clicks

@AndroidEntryPoint(CSFragment::class)
class CompanySearchConfirmationFragment :
    Hilt_CompanySearchConfirmationFragment(R.layout.fragment_signup_company_confirmation) {

    @Inject
    lateinit var factory: CompanySearchConfirmationViewModel.Factory
    internal val args: CompanySearchConfirmationFragmentArgs by navArgs()
    private val companyId: Int by lazy { args.companyId }
    /**
     * The view model is created lazily through the injected assisted factory, so it is bound to
     * this one company id for its whole life.
     */
    private val viewModel: CompanySearchConfirmationViewModel by assistedViewModel {
        factory.create(
            companyId
        )
    }
    private val binding: FragmentSignupCompanyConfirmationBinding by viewBinding(
        FragmentSignupCompanyConfirmationBinding::bind
    )

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var navigator: Navigator

    /**
     * Holds the row the user picked; `bindCompanyLocation` reads it to decide which radio is
     * checked.
     */
    private var activeLocation: LocationEntity? = null
        set(value) {
            // Setting the same location again does nothing, because the comparison uses `equals`.
            // A change enables the join button only for a non-null value, then rebinds every row
            // so that both the old and the new radio update. Before the first assignment, the
            // button keeps whatever state the layout gives it.
            if (value != field) {
                field = value
                binding.signupCompanyConfirmationJoin.isEnabled = (field != null)
                locationAdapter.notifyDataSetChanged()
            }
        }

    /**
     * Built at field initialisation, before any view exists; rows are bound through
     * `bindCompanyLocation`.
     */
    private val locationAdapter =
        SimpleListAdapter<LocationEntity, ItemCompanyLocationBinding>(
            ItemCompanyLocationBinding::inflate,
            this::bindCompanyLocation
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each click collector is launched in the view lifecycle scope, so it stops when the view
        // is destroyed, not when the fragment is.
        binding.signupCompanyConfirmationBack.clicks()
            .onEach { requireActivity().onBackPressed() }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        ViewCompat.setElevation(binding.signupCompanyConfirmationIcon, 4f)
        ViewCompat.setElevation(binding.signupCompanyConfirmationButtons, 4f)

        binding.signupCompanyLocationList.run {
            adapter = locationAdapter
            // Nested scrolling is disabled so the list scrolls with its surrounding layout.
            isNestedScrollingEnabled = false
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }

        // Each row click carries its model, and assigning it runs the setter above.
        locationAdapter.clicks
            .onEach { activeLocation = it.model }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupCompanyLocationAdd.clicks()
            .onEach {
                findNavController().safeNavigate(
                    CompanySearchConfirmationFragmentDirections
                        .actionCompanySearchConfirmationFragmentToAddCompanyLocationBottomSheet(
                            companyId
                        )
                )
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.signupCompanyConfirmationJoin.clicks()
            .onEach {
                // Sends the id of the selected location, or null if none has been chosen.
                viewModel.joinCompany(activeLocation?.id)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // `filterNotNull` and `distinctUntilChanged` make `initializeCompany` run only for a
        // non-null company that differs from the last one shown.
        viewModel.watchStateValue { it.company }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { company: Company ->
                initializeCompany(company)
            }

        viewModel.watchStateValue { it.locations }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData().observe(viewLifecycleOwner) { locations ->
                locationAdapter.submitList(locations)
            }

        // Only `Complete` events are handled here; other event types are dropped by the filter.
        viewModel.events
            .filterIsInstance<CompanySearchConfirmationEvent.Complete>()
            .asLiveData().observe(viewLifecycleOwner) {
                // When `dismiss` is true, `popBackStack` with `true` removes the signup graph
                // together with everything above it; otherwise the app router moves forward to the
                // employee home graph.
                if (args.dismiss) {
                    findNavController().popBackStack(R.id.signup_graph, true)
                } else {
                    appRouter.send { NavRequest.Forward(Graph.Employee.Home) }
                }
            }
    }

    /**
     * Fills the header, details, social links, map and bio from one company, then attaches click
     * handlers that open each link.
     */
    private fun initializeCompany(company: Company): Unit = with(binding) {
        val companyDetails = company.entity

        signupCompanyConfirmationTitle.text = companyDetails.name

        // `setTextOrHide` gets null when the company has no location, which hides the field.
        signupCompanyConfirmationLocation.setTextOrHide(company.location?.city)

        // A missing founded year shows the literal text "N/A".
        signupCompanyConfirmationFounded.text = companyDetails.foundedYear?.toString() ?: "N/A"

        signupCompanyConfirmationEmployees.text = companyDetails.size.toString()

        // Each social link is hidden when its URL is null or empty. The phone link below has no
        // such check.
        companyLinksFacebook.visibility =
            if (companyDetails.facebookUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        companyLinksTwitter.visibility =
            if (companyDetails.twitterUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        companyLinksLinkedin.visibility =
            if (companyDetails.linkedInUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        companyLinksWebsite.visibility =
            if (companyDetails.websiteUrl.isNullOrEmpty()) View.GONE else View.VISIBLE

        // With no location, the map is hidden straight away. Otherwise, `loadMapWithLocation`
        // decides whether the map becomes visible.
        company.location?.run {
            loadMapWithLocation(this)
        } ?: run {
            signupCompanyConfirmationLocationMap.visibility = View.GONE
        }

        // The whole bio group is hidden for a null or empty description, so no empty label is left
        // on screen.
        if (companyDetails.description.isNullOrEmpty()) {
            signupCompanyConfirmationBioGroup.visibility = View.GONE
        } else {
            signupCompanyConfirmationBioGroup.visibility = View.VISIBLE
            signupCompanyConfirmationBio.text = companyDetails.description
        }

        Glide.with(this@CompanySearchConfirmationFragment)
            .loadCompanyBackground(companyDetails.background)
            .into(signupCompanyConfirmationBackground)

        Glide.with(this@CompanySearchConfirmationFragment)
            .loadCompanyIcon(companyDetails.logo)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(16)))
            .into(signupCompanyConfirmationIcon)

        binding.companyLinksPhone.clicks()
            .onEach { company.openPhoneLink(this@CompanySearchConfirmationFragment) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.companyLinksFacebook.clicks()
            .onEach { company.openFacebookLink(this@CompanySearchConfirmationFragment) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.companyLinksTwitter.clicks()
            .onEach { company.openTwitterLink(this@CompanySearchConfirmationFragment) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.companyLinksLinkedin.clicks()
            .onEach { company.openLinkedinLink(this@CompanySearchConfirmationFragment) }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        binding.companyLinksWebsite.clicks()
            .onEach { company.openWebsiteLink(this@CompanySearchConfirmationFragment) }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    // Geocodes the location's address, marks it on the map and shows the map.
    private fun loadMapWithLocation(location: LocationEntity) {
        // The map becomes visible only when a geocoder is present and the lookup doesn't throw
        // IOException. A lookup with no results still shows the map, without a marker. The lookup
        // goes over the network, so it runs off the main thread, for as long as the view lives.
        binding.signupCompanyConfirmationLocationMap.getMapAsync { googleMap ->
            val coder = Geocoder(requireContext())
            // If no geocoder is present, nothing is launched and the map keeps its current
            // visibility.
            if (Geocoder.isPresent()) viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The address string from `navigatableAddress()` is looked up with a limit of
                    // one result, so at most one marker is placed.
                    val address = withContext(Dispatchers.IO) { coder.getFromLocationName(location.navigatableAddress(), 1) }
                    // The result may be null or empty; in both cases the map is still shown,
                    // without a marker or camera move.
                    if (address != null && address.size > 0) {
                        val latLng = LatLng(address[0].latitude, address[0].longitude)
                        googleMap.addMarker(MarkerOptions().position(latLng))
                        CameraPosition.builder()
                            .target(latLng)
                            .zoom(CameraZoom)
                        // Moves the camera instantly to the first result at zoom level 14.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
                    }
                    binding.signupCompanyConfirmationLocationMap.visibility = View.VISIBLE
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Checks the radio by comparing ids, not whole entities, so an updated copy of the selected
     * location stays checked after the list is resubmitted.
     */
    private fun bindCompanyLocation(view: ItemCompanyLocationBinding, locationEntity: LocationEntity) {
        val locationId = locationEntity.id
        view.companyLocationRadio.isChecked = locationId == activeLocation?.id
        view.companyLocationTitle.text = locationEntity.name
        view.companyLocationSubtitle.text = locationEntity.address
    }

    companion object {
        private const val CameraZoom = 12f
    }

}
