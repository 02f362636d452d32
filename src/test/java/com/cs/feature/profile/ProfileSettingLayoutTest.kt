/*
 * Checks a ProfileSettingLayout built in code from an attribute set. A tap on its first child
 * expands it, the collapse control folds it, and its expanded state survives saving and restoring
 * the view hierarchy into a new instance. make is kept so the restore goes into a view built the
 * same way with the same id.
 */
package com.cs.feature.profile

import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import com.galsalix.pmbc.AppTest
import com.galsalix.pmbc.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSettingLayoutTest {

    @Test
    fun expandsCollapsesAndKeepsItsStateAcrossARestore() {
        val app = AppTest.launch()
        lateinit var make: () -> ProfileSettingLayout
        lateinit var setting: ProfileSettingLayout
        app.onActivity { activity ->
            val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.settingTitle, "Email")
                .addAttribute(R.attr.settingContent, "@layout/item_company_location")
                .build()
            // The id is set because View saves and restores hierarchy state by id; a view with no
            // id is skipped on both.
            make = { ProfileSettingLayout(activity, attrs).apply { id = R.id.account_setting_content } }
            setting = make()
            activity.setContentView(setting)
            (setting.getChildAt(0)).performClick()
        }
        // Visibility is read from the content's parent, which is what expanding shows or hides.
        val shown = { (setting.content.parent as View).isShown }
        AppTest.waitUntil { setting.isExpanded && shown() }
        app.onActivity { it.findViewById<View>(R.id.account_setting_collapse).performClick() }
        AppTest.waitUntil { !setting.isExpanded && !shown() }

        val state = SparseArray<Parcelable>()
        app.onActivity {
            // Expanded without animation, so it is already expanded when the state is saved.
            setting.setIsContentExpanded(true, animate = false)
            setting.saveHierarchyState(state)
            setting = make()
            it.setContentView(setting)
            // Restores into the new instance after it is attached; the title comes again from the
            // attrs, not from the saved state.
            setting.restoreHierarchyState(state)
        }
        AppTest.waitUntil { setting.isExpanded && shown() }
        assertEquals("Email", setting.title)
    }
}
