package com.melvinia.beacon.apiadapter

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.common.BeaconFileProvider
import java.io.File

/**
 * Builds the intent that opens a local file in another app, through Beacon's FileProvider.
 */
internal object FileIntentFactory {

    /**
     * The file must lie under a path the FileProvider shares. The type comes from the file's
     * extension, or any type when it has none that is known.
     */
    fun create(context: Context, file: File): Intent {
        // Throws IllegalArgumentException when the file lies outside the paths the provider
        // shares.
        val contentUri = FileProvider.getUriForFile(
            context,
            context.packageName + BeaconFileProvider.getAuthoritySuffix(),
            file
        )
        // Lower-cased because the MimeTypeMap lookup is case-sensitive, so "PDF" on its own would
        // find nothing.
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.toLowerCase())

        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, if (mimeType.isNullOrEmpty()) "*/*" else mimeType)
            // Without this grant the viewer app cannot read the FileProvider Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
