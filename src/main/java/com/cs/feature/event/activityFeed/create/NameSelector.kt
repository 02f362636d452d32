/*
 * Reads the profile name from a state; non-CreatePostState input throws.
 */
package com.cs.feature.event.activityFeed.create

class NameSelector : (Any) -> Any? {
    override fun invoke(state: Any): Any? = (state as CreatePostState).profileName
}
