/*
 * Groups one registration row with the price tiers bought, the sessions it holds and the event's
 * location, which may be null. Each price tier entry pairs what was bought with the tier it came
 * from.
 */
package com.cs.db.registration

import com.cs.data.Diffable
import com.cs.db.event.session.SessionEntity
import com.cs.db.location.LocationEntity

/** A registration with what was bought, the sessions it holds and where its event takes place. */
data class Registration(
    val entity: RegistrationEntity,
    val priceTiers: List<RegistrationPriceTier>,
    val sessions: List<SessionEntity>,
    val location: LocationEntity?
) : Diffable<Int> {
    /**
     * The Diffable id is the entity's server id, not a local key.
     */
    override val id: Int get() = entity.serverId
}

data class RegistrationPriceTier(val registrationPrice: RegistrationPrice, val priceTier: PriceTier) {
    data class RegistrationPrice(
        val name: String,
        val quantity: Int,
        val formattedPrice: String,
        val formattedFee: String,
        val formattedTotalPrice: String,
        val refunded: Boolean
    )

    data class PriceTier(val name: String, val description: String)
}
