package com.cs.db.event.exhibitor

/** An exhibitor of an event; [staff] are the accounts at its booth, [meetingCode] the booth's video call. */
data class ExhibitorEntity(
    val id: Int,
    val eventId: Int,
    val name: String,
    val icon: String?,
    val headerImage: String?,
    val about: String?,
    val email: String?,
    val website: String?,
    val linkedin: String?,
    val facebook: String?,
    val twitter: String?,
    val dealUrl: String?,
    val staff: List<Int>?,
    val meetingCode: String?,
    val companyId: Int?,
    val tags: List<Int>?
) {
    fun hasSocialContact() = listOf(website, linkedin, facebook, twitter).any { !it.isNullOrBlank() }
}
