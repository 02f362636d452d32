package com.cs.feature.event

import androidx.fragment.app.Fragment

/** The event screen that holds this fragment (its tabs and their pages). */
fun Fragment.getEventFragment(): Fragment = generateSequence(this) { it.parentFragment }.first { it is EventFragment }
