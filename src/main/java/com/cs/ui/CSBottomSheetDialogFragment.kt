package com.cs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The base of the app's bottom sheets: shows [layoutId]. */
abstract class CSBottomSheetDialogFragment(@LayoutRes private val layoutId: Int) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    /**
     * The view model the parent fragment already holds: from the parent's own store, else from the
     * store of a nav graph the parent's screen belongs to.
     */
    inline fun <reified VM : ViewModel> parentViewModel(): Lazy<VM> = lazy { parentViewModel(VM::class.java) }

    @PublishedApi
    internal fun <VM : ViewModel> parentViewModel(type: Class<VM>): VM {
        val parent = requireParentFragment()
        val nav = parent.findNavController()
        val graphs = generateSequence(nav.currentDestination?.parent) { it.parent }.map { nav.getBackStackEntry(it.id) }
        // The factory creates nothing, so a store without the view model is passed over.
        return (sequenceOf<ViewModelStoreOwner>(parent) + graphs).firstNotNullOf { owner ->
            runCatching { ViewModelProvider(owner.viewModelStore, object : ViewModelProvider.Factory {})[type] }.getOrNull()
        }
    }
}
