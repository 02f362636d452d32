/*
 * Extension functions that open a Company's links from a fragment. The phone number goes to the
 * dialer as a tel: URI, with null sent as an empty number. Each web link is passed to toWebsite
 * only when its URL is non-null; otherwise the call does nothing and returns null.
 */
package com.cs.feature.signup.company.confirmation

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.cs.db.company.Company
import com.cs.ui.ext.toWebsite

/** The company's links, each opened in the app that takes it. */
internal fun Company.openPhoneLink(fragment: Fragment) =
    fragment.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entity.phoneNumber.orEmpty())))

internal fun Company.openFacebookLink(fragment: Fragment) = entity.facebookUrl?.let(fragment::toWebsite)

internal fun Company.openTwitterLink(fragment: Fragment) = entity.twitterUrl?.let(fragment::toWebsite)

internal fun Company.openLinkedinLink(fragment: Fragment) = entity.linkedInUrl?.let(fragment::toWebsite)

internal fun Company.openWebsiteLink(fragment: Fragment) = entity.websiteUrl?.let(fragment::toWebsite)
