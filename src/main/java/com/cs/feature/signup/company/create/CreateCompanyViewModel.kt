/*
 * Makes a new company and attaches it to the account. Name, website and description are kept in
 * plain fields, while the chosen location id is kept in the SavedStateHandle. Without a location,
 * create emits AddLocation, and setLocation calls create again once the id arrives. create makes
 * the company, then sets it and the location on the account. buttonState is LOADING while this
 * runs, then SUCCESS or ERROR.
 */
package com.cs.feature.signup.company.create

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.cs.repository.company.CompanyRepository
import com.cs.repository.session.SessionRepository
import com.cs.ui.CSViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch
import me.mauricee.lazyLayout.LazyLayout

/** [buttonState] is a LazyLayout state of the create button. */
data class CreateCompanyState(val buttonState: Int? = LazyLayout.SUCCESS)

sealed class CreateCompanyEvent {
    /** The company needs a location first. */
    object AddLocation : CreateCompanyEvent()
    object Next : CreateCompanyEvent()
}

/** Makes the company typed in, at the location picked for it, and makes it the account's. */
class CreateCompanyViewModel @AssistedInject constructor(
    @Assisted private val handle: SavedStateHandle,
    private val companyRepository: CompanyRepository,
    private val sessionRepository: SessionRepository
) : CSViewModel<CreateCompanyState, CreateCompanyEvent>(CreateCompanyState()) {

    /**
     * These live only in the view model's memory; unlike the location id, they are not put in the
     * SavedStateHandle.
     */
    private var name = ""
    private var website = ""
    private var description = ""

    fun setName(name: String) {
        this.name = name
    }

    fun setWebsite(website: String) {
        this.website = website
    }

    fun setDescription(description: String) {
        this.description = description
    }

    /** The location picked for the company; making it goes on. */
    fun setLocation(locationId: Int) {
        handle[LOCATION] = locationId
        create()
    }

    fun create() {
        // A blank name or a running request makes the call do nothing. The LOADING check keeps a
        // second tap from creating the company twice.
        if (name.isBlank() || currentState.buttonState == LazyLayout.LOADING) return
        val locationId = handle.get<Int>(LOCATION) ?: return sendEvent(CreateCompanyEvent.AddLocation)
        updateState { it.copy(buttonState = LazyLayout.LOADING) }
        viewModelScope.launch {
            val result = companyRepository
                .createCompany(name, website.ifBlank { null }, description.ifBlank { null }, locationId)
                .mapCatching { sessionRepository.updateAccount("companyId" to it, "locationId" to locationId).getOrThrow() }
            updateState { it.copy(buttonState = if (result.isSuccess) LazyLayout.SUCCESS else LazyLayout.ERROR) }
            if (result.isSuccess) sendEvent(CreateCompanyEvent.Next)
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(handle: SavedStateHandle): CreateCompanyViewModel
    }

    private companion object {
        const val LOCATION = "locationId"
    }
}
