/*
 * Reads the optional sign-in link token from the login screen's bundle; it is null when none was
 * passed.
 */
package com.cs.feature.login.login

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LoginFragmentArgs(
  public val token: String? = null,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LoginFragmentArgs = LoginFragmentArgs(bundle.getString("token"))
  }
}
