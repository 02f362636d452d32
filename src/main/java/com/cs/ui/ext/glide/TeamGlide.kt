package com.cs.ui.ext.glide

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cs.db.account.team.AccountTeam
import com.cs.ui.R
import com.cs.ui.ext.convertDpToPixel

/** The team's logo, or without one a rounded square in the app's primary colour. */
fun RequestManager.loadTeamIcon(team: AccountTeam, context: Context): RequestBuilder<Drawable> {
    val shape = GradientDrawable().apply {
        cornerRadius = context.convertDpToPixel(4f)
        setColor(context.getColor(R.color.primary))
    }
    return load(team.team.brandLogoLarge).orShape(shape)
}
