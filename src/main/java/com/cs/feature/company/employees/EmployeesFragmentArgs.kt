/*
 * Holds the two required integer navigation arguments, eventId and companyId, and converts them to
 * and from a Bundle or a SavedStateHandle under the same key strings. The to-methods write both
 * keys. The from-methods read both keys back and throw IllegalArgumentException when either key is
 * missing, because neither key has a default.
 */
package com.cs.feature.company.employees

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

public data class EmployeesFragmentArgs(
  public val eventId: Int,
  public val companyId: Int
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("eventId", this.eventId)
    result.putInt("companyId", this.companyId)
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("eventId", this.eventId)
    result.set("companyId", this.companyId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): EmployeesFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.setClassLoader(EmployeesFragmentArgs::class.java.classLoader)
      val __eventId : Int
      // The key is checked first because getInt returns 0 for an absent key, and that 0 could not
      // be told apart from a real id of 0.
      if (bundle.containsKey("eventId")) {
        __eventId = bundle.getInt("eventId")
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      val __companyId : Int
      if (bundle.containsKey("companyId")) {
        __companyId = bundle.getInt("companyId")
      } else {
        throw IllegalArgumentException("Required argument \"companyId\" is missing and does not have an android:defaultValue")
      }
      // Values are passed in constructor order: eventId, then companyId.
      return EmployeesFragmentArgs(__eventId, __companyId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): EmployeesFragmentArgs {
      // Declared nullable because the handle's getter can return null. After the null check below,
      // the value is smart-cast to Int.
      val __eventId : Int?
      if (savedStateHandle.contains("eventId")) {
        __eventId = savedStateHandle["eventId"]
        // A key that is present but holds null is rejected, because both properties are non-null
        // Int.
        if (__eventId == null) {
          throw IllegalArgumentException("Argument \"eventId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"eventId\" is missing and does not have an android:defaultValue")
      }
      val __companyId : Int?
      if (savedStateHandle.contains("companyId")) {
        __companyId = savedStateHandle["companyId"]
        if (__companyId == null) {
          throw IllegalArgumentException("Argument \"companyId\" of type integer does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"companyId\" is missing and does not have an android:defaultValue")
      }
      return EmployeesFragmentArgs(__eventId, __companyId)
    }
  }
}
