package com.cs.ui.theme

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/** A colour theme an account picks: its background art and its light colour. */
class Theme(val id: Int, @DrawableRes val base: Int, @ColorInt val light: Int)
