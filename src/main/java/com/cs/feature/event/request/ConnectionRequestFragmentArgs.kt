package com.cs.feature.event.request

import android.os.Bundle
import androidx.navigation.NavArgs

/** A connection request: who sent it to whom, its key (the request's id), the sender's name and its hash. */
public data class ConnectionRequestFragmentArgs(
  public val senderAccountId: Int,
  public val receiverAccountId: Int,
  public val connectionKey: String,
  public val connectionName: String,
  public val hash: String,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): ConnectionRequestFragmentArgs {
      bundle.setClassLoader(ConnectionRequestFragmentArgs::class.java.classLoader)
      return ConnectionRequestFragmentArgs(
        bundle.getInt("senderAccountId"),
        bundle.getInt("receiverAccountId"),
        requireNotNull(bundle.getString("connectionKey")) { "Required argument \"connectionKey\" is missing" },
        bundle.getString("connectionName").orEmpty(),
        bundle.getString("hash").orEmpty()
      )
    }
  }
}
