/*
 * Joins first and last name with one space for display, for accounts and for speakers.
 */
package com.cs.data

import com.cs.db.account.AccountEntity
import com.cs.db.event.speaker.SpeakerEntity

val AccountEntity.fullName: String get() = "$firstName $lastName"

val SpeakerEntity.fullName: String get() = "$firstName $lastName"
