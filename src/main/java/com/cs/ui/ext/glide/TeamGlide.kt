package com.cs.ui.ext.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cs.db.account.team.AccountTeam
import com.cs.ui.R

/** The team's logo, or without one a rounded square in the app's primary colour. */
fun RequestManager.loadTeamIcon(team: AccountTeam, context: Context): RequestBuilder<Drawable> {
    val shape = GradientDrawable().apply {
        cornerRadius = 4 * context.resources.displayMetrics.density
        setColor(context.getColor(R.color.primary))
    }
    return load(team.team.brandLogoLarge).placeholder(shape).fallback(shape).error(shape)
}
