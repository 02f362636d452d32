/*
 * Opens a content picker limited to image types and turns its reply into the chosen image's Uri.
 */
package com.cs.ui.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/** Picks an image from the device; [Uri.EMPTY] when none is picked. */
class ImagePickerResultContract : ActivityResultContract<Unit, Uri>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /**
     * A cancelled pick and a reply without data both give Uri.EMPTY.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK } ?: Uri.EMPTY
}
