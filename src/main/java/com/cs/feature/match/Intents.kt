/*
 * Each helper starts an activity for a mailto, tel or smsto URI built from its argument. The dial
 * intent only fills in the number and places no call itself.
 */
package com.cs.feature.match

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

internal fun Fragment.openEmail(email: String?) = startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

internal fun Fragment.callPhone(phone: String?) = startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

internal fun Fragment.sendSMS(phone: String?) = startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")))
