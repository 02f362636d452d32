package com.cs.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.cs.api.tag.TagContext

/**
 * Results that one screen hands back to another. A listener hears the result set on the given
 * fragment's FragmentManager (the one the sender shares), once that fragment is started again.
 */
object AppResults {

    private fun Fragment.listen(key: String, onResult: (android.os.Bundle) -> Unit) =
        parentFragmentManager.setFragmentResultListener(key, this) { _, bundle -> onResult(bundle) }

    /** Tags picked on the add-tags screen, with the context they were picked for. */
    object AddTags {
        fun listen(fragment: Fragment, listener: (TagContext, List<Int>) -> Unit) = fragment.listen("AddTagsResult") {
            listener(it.getSerializable("AddTagsResult_TagsContext") as TagContext, it.getIntegerArrayList("AddTagsResult_Tags").orEmpty())
        }
    }

    /** The companies selected on the companies list. */
    object AddCompany {
        fun listen(fragment: Fragment, listener: (List<Int>) -> Unit) = fragment.listen("AddCompanyResult") {
            listener(it.getIntArray("AddCompanyResult_SelectedCompanies")?.toList().orEmpty())
        }
    }

    /** The id of the location the add-location sheet picked or made. */
    object AddLocation {
        fun listen(fragment: Fragment, listener: (Int) -> Unit) = fragment.listen("AddLocationResult") {
            listener(it.getInt("AddLocationResult_LocationId"))
        }

        fun send(fragment: Fragment, locationId: Int) =
            fragment.setFragmentResult("AddLocationResult", bundleOf("AddLocationResult_LocationId" to locationId))
    }
}
