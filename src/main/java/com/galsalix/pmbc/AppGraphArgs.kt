/*
 * Nav arguments of app_graph, holding one optional notification under the key "notification".
 * toBundle stores it as a Serializable. fromBundle sets this class's class loader on the bundle
 * before reading, and both fromBundle and fromSavedStateHandle give a null notification when the
 * key is absent.
 */
package com.galsalix.pmbc

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.galsalix.pmbc.services.notifications.NotificationArgs

public data class AppGraphArgs(
  public val notification: NotificationArgs? = null,
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putSerializable("notification", this.notification)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AppGraphArgs {
      bundle.setClassLoader(AppGraphArgs::class.java.classLoader)
      return AppGraphArgs(bundle.getSerializable("notification") as NotificationArgs?)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AppGraphArgs =
      AppGraphArgs(savedStateHandle.get<NotificationArgs?>("notification"))
  }
}
