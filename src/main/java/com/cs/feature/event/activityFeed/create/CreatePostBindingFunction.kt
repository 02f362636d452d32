/*
 * Exposes the generated view-binding bind call as a function object that delegates every
 * invocation to it.
 */
package com.cs.feature.event.activityFeed.create

import android.view.View

import com.cs.feature.event.databinding.FragmentActivityCreatePostBinding

internal object CreatePostBindingFunction : (View) -> FragmentActivityCreatePostBinding by FragmentActivityCreatePostBinding::bind
