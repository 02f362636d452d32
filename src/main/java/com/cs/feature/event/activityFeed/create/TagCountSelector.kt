/*
 * Maps a state to its tag count, or to null when tags are null.
 */
package com.cs.feature.event.activityFeed.create

class TagCountSelector : (Any) -> Any? {
    override fun invoke(state: Any): Any? {
        return (state as CreatePostState).tags?.let {
            return it.size
        }
    }
}
