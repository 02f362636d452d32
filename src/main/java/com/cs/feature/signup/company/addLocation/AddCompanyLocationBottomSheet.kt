/*
 * Turns typed text into a saved company location. Each edit of the address field of at least
 * MIN_QUERY characters asks the Places client for autocomplete predictions, which fill
 * autoCompleteItems and the field's dropdown. Taps on dropdown items are handed to
 * PlaceIdCollector, and each string it emits is fetched as a place id; saveLocation then stores
 * that place through CompanyRepository. One session token serves every prediction query of the
 * sheet. When the Places client cannot be built, places is null and both lookups do nothing.
 */
package com.cs.feature.signup.company.addLocation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.cs.feature.signup.R
import com.cs.feature.signup.databinding.SheetAddCompanyLocationBinding
import com.cs.repository.company.CompanyRepository
import com.cs.ui.AppResults
import com.cs.ui.CSBottomSheetDialogFragment
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import reactivecircus.flowbinding.android.widget.itemClickEvents
import reactivecircus.flowbinding.android.widget.textChanges
import timber.log.Timber

/**
 * Adds a location: the address typed is looked up with Places autocomplete, and the place picked
 * is saved as a location of company [AddCompanyLocationBottomSheetArgs.companyId] (-1: a company
 * not made yet, which gets the location's id as the AddLocation result).
 */
@AndroidEntryPoint(CSBottomSheetDialogFragment::class)
class AddCompanyLocationBottomSheet : Hilt_AddCompanyLocationBottomSheet(R.layout.sheet_add_company_location) {

    /**
     * Set by Hilt field injection and used only by saveLocation.
     */
    @Inject
    lateinit var companyRepository: CompanyRepository

    private val args: AddCompanyLocationBottomSheetArgs by navArgs()
    private val binding by viewBinding(SheetAddCompanyLocationBinding::bind)

    /** Null where the Places service cannot start (its runtime is not all here). */
    private val places: PlacesClient? by lazy {
        // Built on first use, which needs the fragment attached because requireContext throws
        // otherwise. Any failure to initialize or create the client is logged and becomes null,
        // and lazy keeps that null, so it is never retried.
        runCatching {
            Places.initializeWithNewPlacesApiEnabled(requireContext().applicationContext, getString(R.string.places_api_key))
            Places.createClient(requireContext())
        }.onFailure { Timber.w(it, "Places not available") }.getOrNull()
    }
    /**
     * One token for the sheet's life, so every prediction query it sends belongs to the same
     * autocomplete session.
     */
    private val placesSession = AutocompleteSessionToken.newInstance()

    /** The predictions the address field lists, in its order. */
    var autoCompleteItems: List<AutocompletePrediction> = emptyList()
        /**
         * Only this class replaces the list, on each successful prediction response.
         */
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // skipInitialValue ignores the text already present when collection starts, and the filter
        // drops short queries: "ab" sends nothing, "abc" sends one request. Collection stops with
        // the view.
        binding.addLocationAddress.textChanges()
            .skipInitialValue()
            .map { it.toString() }
            .filter { it.length >= MIN_QUERY }
            .onEach(::findPredictions)
            .launchIn(viewLifecycleOwner.lifecycleScope)

        // itemClickEvents is collected inside flow so that PlaceIdCollector can emit into this
        // flow; each string it emits goes to fetchPlace.
        flow { binding.addLocationAddress.itemClickEvents().collect(PlaceIdCollector(this, this@AddCompanyLocationBottomSheet)) }
            .onEach(::fetchPlace)
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun findPredictions(query: String) {
        val request = FindAutocompletePredictionsRequest.builder().setSessionToken(placesSession).setQuery(query).build()
        places?.findAutocompletePredictions(request)
            ?.addOnSuccessListener { response ->
                autoCompleteItems = response.autocompletePredictions
                // Each dropdown entry is a prediction's full text, kept in the same order as
                // autoCompleteItems, so a row's position indexes its prediction.
                binding.addLocationAddress.setAdapter(
                    ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_dropdown_item_1line,
                        autoCompleteItems.map { it.getFullText(null).toString() })
                )
                // Opens the list at once with the new entries.
                binding.addLocationAddress.showDropDown()
            }
            ?.addOnFailureListener { Timber.w(it, "No address predictions") }
    }

    private fun fetchPlace(placeId: String) {
        // These are the only fields requested, and the only ones read below.
        val fields = listOf(Place.Field.DISPLAY_NAME, Place.Field.FORMATTED_ADDRESS, Place.Field.ADDRESS_COMPONENTS)
        places?.fetchPlace(FetchPlaceRequest.newInstance(placeId, fields))
            ?.addOnSuccessListener { response ->
                val place = response.place
                // Returns the name of the first address component whose types include the given
                // type. It gives null when none matches or the place has no components; a
                // component typed "locality" supplies the city.
                fun component(type: String) = place.addressComponents?.asList()?.firstOrNull { type in it.types }?.name
                // A missing name or address becomes an empty string, while city and state stay
                // nullable.
                saveLocation(
                    place.displayName.orEmpty(),
                    place.formattedAddress.orEmpty(),
                    component("locality"),
                    component("administrative_area_level_1")
                )
            }
            ?.addOnFailureListener { Timber.w(it, "Place not found") }
    }

    /** Saves the address picked as a location, then closes. */
    fun saveLocation(name: String, address: String, city: String?, state: String?) {
        // Uses the fragment's lifecycleScope rather than the view's, so the save continues even if
        // the view is destroyed first.
        lifecycleScope.launch {
            companyRepository.addLocation(args.companyId, name, address, city, state)
                .onSuccess {
                    // Only when companyId is -1 is the new location's id sent back as the
                    // AddLocation result. A failed save is only logged and leaves the sheet open.
                    if (args.companyId == -1) AppResults.AddLocation.send(this@AddCompanyLocationBottomSheet, it.id)
                    dismiss()
                }
                .onFailure { Timber.w(it, "Location not saved") }
        }
    }

    private companion object {
        /**
         * The filter uses >=, so exactly three characters already triggers a query.
         */
        const val MIN_QUERY = 3
    }
}
