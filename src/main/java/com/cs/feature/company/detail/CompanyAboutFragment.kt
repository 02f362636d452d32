/*
 * Shows a company's about section: founding year, size, an optional description and, when the
 * company has a location, a map of that address. The company comes from a view model owned by the
 * parent fragment, so this fragment shares that state with its parent. The map is a MapView, so
 * the fragment forwards its own lifecycle callbacks (create, resume, pause, low memory, destroy)
 * to it. The address is turned into coordinates by the platform Geocoder on the IO dispatcher, and
 * a marker and camera position are set once a match comes back.
 */
package com.cs.feature.company.detail

import android.location.Geocoder
import android.os.Bundle
import android.view.View

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope

import com.cs.db.company.Company
import com.cs.db.location.LocationEntity
import com.cs.feature.company.R
import com.cs.feature.company.databinding.FragmentCompanyAboutBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.cs.ui.CSFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

import dagger.hilt.android.AndroidEntryPoint

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(CSFragment::class)
class CompanyAboutFragment : Hilt_CompanyAboutFragment(R.layout.fragment_company_about) {

    /**
     * requireParentFragment throws if this fragment is not nested, so it must be hosted inside
     * another fragment.
     */
    private val viewModel: CompanyDetailViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )
    private val binding: FragmentCompanyAboutBinding by viewBinding(FragmentCompanyAboutBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapView needs each lifecycle call forwarded by hand, starting here with the saved state.
        binding.companyMap.onCreate(savedInstanceState)

        viewModel.watchStateValue { it.company }
            .filterNotNull()
            .distinctUntilChanged()
            .asLiveData()
            .observe(viewLifecycleOwner, ::displayCompany)
    }

    override fun onResume() {
        super.onResume()
        binding.companyMap.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.companyMap.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        binding.companyMap.onLowMemory()
    }

    override fun onDestroyView() {
        // The map is destroyed before super, while the view still exists; if there is no view, the
        // null checks skip the call.
        view?.findViewById<MapView>(R.id.company_map)?.onDestroy()
        super.onDestroyView()
    }

    private fun displayCompany(company: Company) {
        // A null founding year shows "N/A" rather than the text "null".
        binding.companyFounded.text = company.entity.foundedYear?.toString() ?: "N/A"
        binding.companyEmployees.text = company.entity.size.toString()

        // Both a null and an empty description hide the whole bio group.
        if (company.entity.description.isNullOrEmpty()) {
            binding.companyBioGroup.isGone = true
        } else {
            binding.companyBioGroup.isVisible = true
            binding.companyBioBody.text = company.entity.description
        }


        if (company.location == null) {
            binding.companyMap.isGone = true
        } else {
            loadMapWithLocation(company.location)
        }

    }

    private fun loadMapWithLocation(location: LocationEntity) {
        // The lookup goes over the network, so it runs off the main thread, for as long as the view
        // lives.
        binding.companyMap.getMapAsync { googleMap -> viewLifecycleOwner.lifecycleScope.launch {
            val geocoder = Geocoder(requireContext())
            // Without a geocoding backend, the coroutine ends early and the map keeps whatever
            // visibility it had.
            if (!Geocoder.isPresent()) {
                return@launch
            }

            // From the location, extract latitude and longitude values
            val addressResult = try {
                withContext(Dispatchers.IO) { geocoder.getFromLocationName(location.navigatableAddress(), 1) }
            } catch (exception: IOException) {
                exception.printStackTrace()
                return@launch
            }
            // Only one match is requested and used; with no match, no marker is added, but the map
            // is still made visible below.
            if (!addressResult.isNullOrEmpty()) {
                val address = addressResult[0]

                val latLng = LatLng(address.latitude, address.longitude)

                val markerOptions = MarkerOptions().apply { position(latLng) }

                googleMap.addMarker(markerOptions)
                CameraPosition.builder()
                    .target(latLng)
                    .zoom(CameraZoom)
                // The camera jumps straight to the address at zoom 14, with no animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
            }

            binding.companyMap.isVisible = true
        } }
    }

    companion object {
        private const val CameraZoom = 12f
    }
}
