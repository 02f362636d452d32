// Stand-in for the fragmentviewbindingdelegate-kt library, which no registry here serves: only the
// viewBinding delegate the app calls, written from its callers.
package com.zhuinden.fragmentviewbindingdelegatekt

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The binding of the fragment's current view, made once per view and dropped with it. */
fun <T : ViewBinding> Fragment.viewBinding(viewBindingFactory: (View) -> T): ReadOnlyProperty<Fragment, T> =
    object : ReadOnlyProperty<Fragment, T>, DefaultLifecycleObserver {
        private var binding: T? = null
        private var boundView: View? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            val view = thisRef.requireView()
            binding?.takeIf { boundView === view }?.let { return it }
            thisRef.viewLifecycleOwner.lifecycle.addObserver(this)
            boundView = view
            return viewBindingFactory(view).also { binding = it }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            binding = null
            boundView = null
        }
    }
