package com.cs.db.account

/** An account as the backend keeps it; [termsAccepted] and [tagsSubmitted] tell the landing pages left. */
data class AccountEntity(
    val id: Int,
    val firstName: String,
    val lastName: String,
    val title: String?,
    val smallImage: String?,
    val colorId: Int?,
    val email: String?,
    val phoneNumber: String?,
    val bio: String?,
    val companyId: Int?,
    val providingTags: List<Int>,
    val seekingTags: List<Int>,
    val termsAccepted: Boolean,
    val tagsSubmitted: Boolean
)

data class Account(val entity: AccountEntity) {
    val id: Int get() = entity.id
}
