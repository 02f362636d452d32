// Stand-in for flowbinding-viewpager2, which no registry here serves: the page-scroll flow the app
// collects. Written from the app's calls only.
package reactivecircus.flowbinding.viewpager2

import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import reactivecircus.flowbinding.common.InitialValueFlow
import reactivecircus.flowbinding.common.asInitialValueFlow

class ViewPager2PageScrollEvent(val position: Int)

/** The pager's scroll events while collected, each with the position of the page left of the scroll. */
fun ViewPager2.pageScrollEvents(): Flow<ViewPager2PageScrollEvent> = callbackFlow {
    val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            trySend(ViewPager2PageScrollEvent(position))
        }
    }
    registerOnPageChangeCallback(callback)
    awaitClose { unregisterOnPageChangeCallback(callback) }
}

/** The selected page's position: the current one first, then each page selected while collected. */
fun ViewPager2.pageSelections(): InitialValueFlow<Int> = callbackFlow {
    val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            trySend(position)
        }
    }
    registerOnPageChangeCallback(callback)
    awaitClose { unregisterOnPageChangeCallback(callback) }
}.asInitialValueFlow { currentItem }
