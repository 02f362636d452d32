/*
 * Writes a bitmap as a PNG into an "images" folder under the app's internal files directory on the
 * IO dispatcher, then returns a FileProvider content Uri for it. Any exception along the way is
 * logged and turns the result into null.
 */
package com.cs.feature.dashboard.registrations.registration

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.cs.data.AppDispatchers
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.withContext
import timber.log.Timber

class SaveImageUseCase @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dispatchers: AppDispatchers,
) {
    suspend fun saveImage(image: Bitmap, filename: String): Uri? {
        return withContext(dispatchers.io) {
            runCatching {
                // create a directory
                val directory = File(context.filesDir, "images")
                if (!directory.exists()) {
                    directory.mkdir()
                }

                // An existing file with the same name is overwritten.
                val file = File(directory, "$filename.png")
                FileOutputStream(file).use { outputStream ->
                    image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                }

                // FileProvider throws if the authority is not declared or the folder is outside
                // its configured paths, and that also ends in null.
                authorizedUri(file)
            }.getOrElse { exception ->
                Timber.e(exception)

                return@withContext null
            }
        }
    }

    private fun authorizedUri(file: File): Uri {
        return FileProvider.getUriForFile(
            context.applicationContext,
            "${context.packageName}.providers.ImageCacheProvider",
            file,
        )
    }
}
