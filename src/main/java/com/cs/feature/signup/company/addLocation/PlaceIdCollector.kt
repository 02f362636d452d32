/*
 * Turns adapter item-click events into place IDs and passes them on to another flow collector.
 */
package com.cs.feature.signup.company.addLocation

import com.google.android.libraries.places.api.model.AutocompletePrediction

import kotlinx.coroutines.flow.FlowCollector

import reactivecircus.flowbinding.android.widget.AdapterViewItemClickEvent

class PlaceIdCollector<T>(
	private val collector: FlowCollector<String>,
	private val sheet: AddCompanyLocationBottomSheet
) : FlowCollector<T> {
	/**
	 * Each value is cast to an item-click event; a position outside autoCompleteItems or a null
	 * placeId emits nothing.
	 */
	override suspend fun emit(value: T) {
		(value as AdapterViewItemClickEvent).apply {
			sheet.autoCompleteItems.getOrNull(position)?.placeId?.let { collector.emit(it) }
		}
	}
}
