package com.cs.ui.compose

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

/** A view that shows [content]. */
fun Fragment.compose(content: @Composable () -> Unit): View = ComposeView(requireContext()).apply { setContent(content) }
