package com.cs.feature.event.activityFeed.create

import android.os.Bundle
import androidx.navigation.NavArgs

/** What the post screen opens on: nothing, the photo picker or the tag picker. */
enum class CreatePostStartingAction { None, AddPhoto, AddTag }

public data class CreatePostFragmentArgs(
  public val startingAction: CreatePostStartingAction = CreatePostStartingAction.None,
) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CreatePostFragmentArgs {
      bundle.setClassLoader(CreatePostFragmentArgs::class.java.classLoader)
      return CreatePostFragmentArgs(
        bundle.getSerializable("startingAction") as CreatePostStartingAction? ?: CreatePostStartingAction.None
      )
    }
  }
}
