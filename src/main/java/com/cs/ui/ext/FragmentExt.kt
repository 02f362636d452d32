package com.cs.ui.ext

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.core.content.getSystemService
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.app.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navGraphViewModels
import org.threeten.bp.ZonedDateTime

/**
 * A factory that hands [create] the SavedStateHandle of the store's owner (a fragment or a nav
 * back-stack entry), seeded with that owner's arguments.
 */
@PublishedApi
internal fun <VM : ViewModel> savedStateFactory(create: (SavedStateHandle) -> VM) = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        create(extras.createSavedStateHandle()) as T
}

/** A fragment-scoped view model made by [create] with a SavedStateHandle seeded with the arguments. */
inline fun <reified VM : ViewModel> Fragment.savedViewModel(noinline create: (SavedStateHandle) -> VM): Lazy<VM> =
    viewModels { savedStateFactory(create) }

/** A fragment-scoped view model made by [create]. */
inline fun <reified VM : ViewModel> Fragment.assistedViewModel(noinline create: () -> VM): Lazy<VM> =
    savedViewModel { create() }

/**
 * A view model kept by the back-stack entry of [navGraphId], so every screen of that graph shares
 * it; [create] gets the entry's SavedStateHandle, seeded with the entry's arguments.
 */
inline fun <reified VM : ViewModel> Fragment.assistedNavGraphViewModel(
    @IdRes navGraphId: Int,
    noinline create: (SavedStateHandle) -> VM
): Lazy<VM> = navGraphViewModels(navGraphId) { savedStateFactory(create) }

/**
 * The view model already kept by the back-stack entry of [navGraphId] on the first NavController
 * above this fragment that holds that graph (so also from inside a sheet with its own nav host).
 */
inline fun <reified VM : ViewModel> Fragment.nestedNavGraphViewModel(@IdRes navGraphId: Int): Lazy<VM> {
    val entry by lazy { graphEntry(navGraphId) }
    return createViewModelLazy(VM::class, { entry.viewModelStore }, { entry.defaultViewModelCreationExtras }) {
        entry.defaultViewModelProviderFactory
    }
}

@PublishedApi
internal fun Fragment.graphEntry(@IdRes navGraphId: Int): NavBackStackEntry =
    generateSequence(this) { it.parentFragment }.filterIsInstance<NavHostFragment>()
        .firstNotNullOf { runCatching { it.navController.getBackStackEntry(navGraphId) }.getOrNull() }

fun Fragment.hideKeyboard() {
    val view = view ?: return
    requireContext().getSystemService<InputMethodManager>()?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Fragment.toWebsite(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun Fragment.sendEmail(to: String, subject: String?, body: String?) = startActivity(
    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
)

/** Lays the screen out under a transparent status bar. */
@Suppress("DEPRECATION")
fun Fragment.makeStatusBarTransparent() {
    requireActivity().window.apply {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

/** The calendar app, to add an entry from [start] to [end]. */
fun Fragment.toCalendar(start: ZonedDateTime, end: ZonedDateTime, title: String, content: String) = startActivity(
    Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.toInstant().toEpochMilli())
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.toInstant().toEpochMilli())
        .putExtra(CalendarContract.Events.TITLE, title)
        .putExtra(CalendarContract.Events.DESCRIPTION, content)
)

fun Activity.setStatusBarColor(@ColorInt color: Int) {
    window.statusBarColor = color
}

/** Puts the status bar colour back as it is now once the view goes, whatever the screen sets meanwhile. */
fun Fragment.changingStatusBarColor() {
    val activity = requireActivity()
    val color = activity.window.statusBarColor
    viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = activity.setStatusBarColor(color)
    })
}
