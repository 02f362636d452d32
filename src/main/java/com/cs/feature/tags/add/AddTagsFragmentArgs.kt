/*
 * Reads the add-tags screen's arguments from a Bundle. type falls back to ProvidingTags when it is
 * absent. tags is required, and its absence throws IllegalArgumentException.
 */
package com.cs.feature.tags.add

import android.os.Bundle
import androidx.navigation.NavArgs
import com.cs.api.tag.TagContext

public data class AddTagsFragmentArgs(
  public val type: TagContext = TagContext.ProvidingTags,
  public val tags: IntArray,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AddTagsFragmentArgs {
      // Setting the class loader lets the serialized TagContext resolve to its class when it is
      // read.
      bundle.setClassLoader(AddTagsFragmentArgs::class.java.classLoader)
      // The nullable cast turns a missing key into null, which then falls back to the default.
      val __type = bundle.getSerializable("type") as TagContext? ?: TagContext.ProvidingTags
      val __tags = bundle.getIntArray("tags")
        ?: throw IllegalArgumentException("Required argument \"tags\" is missing and does not have an android:defaultValue")
      return AddTagsFragmentArgs(__type, __tags)
    }
  }
}
