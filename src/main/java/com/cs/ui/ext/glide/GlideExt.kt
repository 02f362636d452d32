/*
 * Builds Glide requests for company images and profile pictures. Each request ends in orShape, so
 * a plain shape shows while loading, when the url is null, and when the load fails. The caller
 * still picks the target.
 */
package com.cs.ui.ext.glide

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.cs.db.account.AccountEntity

/** Profile colours by an account's colorId: blue, green, orange, purple. */
private val profileColors = intArrayOf(0xFF3F7FD0.toInt(), 0xFF3FA36B.toInt(), 0xFFE0843A.toInt(), 0xFF8A5CC2.toInt())

/**
 * One drawable does three jobs: the placeholder while the load runs, the fallback when the model
 * is null, and the error image when the load fails.
 */
internal fun RequestBuilder<Drawable>.orShape(shape: Drawable) = placeholder(shape).fallback(shape).error(shape)

fun RequestManager.loadCompanyIcon(url: String?): RequestBuilder<Drawable> =
    load(url).orShape(ColorDrawable(Color.LTGRAY))

fun RequestManager.loadCompanyBackground(url: String?): RequestBuilder<Drawable> =
    load(url).centerCrop().orShape(ColorDrawable(Color.GRAY))

fun RequestManager.loadProfileIcon(url: String?): RequestBuilder<Drawable> =
    load(url).circleCrop().orShape(GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.LTGRAY) })

/** The account's picture, or without one a circle in the account's colour. */
@Suppress("UNUSED_PARAMETER")
fun RequestManager.loadThemedProfileIcon(account: AccountEntity, context: Context): RequestBuilder<Drawable> =
    load(account.smallImage).circleCrop().orShape(GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // floorMod keeps the index between 0 and 3 even for negative ids: colorId 5 picks index 1,
        // -1 picks 3, and a null colorId counts as 0.
        setColor(profileColors[Math.floorMod(account.colorId ?: 0, profileColors.size)])
    })
