package com.melvinia.beacon.core.storage

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * A document chosen as an attachment: a content Uri read through the ContentResolver, or a plain
 * file. Two documents are equal when they point at the same Uri.
 */
class AttachmentDocument private constructor(
    val uri: Uri,
    private val file: File?,
    private val contentResolver: ContentResolver?
) {

    /**
     * The name shown for the document: the provider's display name, else the last path segment.
     */
    fun displayName(): String =
        file?.name
            ?: queryColumn(OpenableColumns.DISPLAY_NAME) { cursor, index -> cursor.getString(index) }
            ?: uri.lastPathSegment
            ?: ""

    /**
     * Size in bytes; 0 when the provider cannot tell it.
     */
    fun size(): Long =
        file?.length()
            ?: queryColumn(OpenableColumns.SIZE) { cursor, index -> cursor.getLong(index) }
            ?: assetLength()
            ?: 0L

    /**
     * The provider's MIME type, or the one of the file's extension; null when unknown.
     */
    fun mimeType(): String? =
        if (file != null) {
            // A file has no ContentResolver, so its type comes from the extension alone.
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.toLowerCase())
        } else {
            // The provider decides the type and may return null.
            contentResolver?.getType(uri)
        }

    /**
     * The extension written in the file name or Uri path, "" when there is none.
     */
    fun fileExtension(): String =
        file?.extension ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString()).orEmpty()

    /**
     * Copies the whole content into the target file, replacing what it held.
     */
    @Throws(IOException::class)
    fun copyTo(target: File) {
        // Both streams are closed even when the copy throws.
        openInputStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Throws FileNotFoundException when the resolver gives no stream.
     */
    private fun openInputStream(): InputStream =
        file?.inputStream()
            ?: contentResolver?.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")

    private fun <T> queryColumn(column: String, read: (Cursor, Int) -> T): T? {
        val resolver = contentResolver ?: return null
        return try {
            // Only the one column is asked for; a null cursor leaves the value unknown.
            resolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                // The value is unknown when the column is missing, the cursor is empty or the
                // value is NULL.
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) read(cursor, index) else null
            }
        } catch (e: RuntimeException) {
            // A provider that refuses the query leaves the value unknown.
            null
        }
    }

    /**
     * This is the size fallback; a negative descriptor length means the provider cannot tell it,
     * so it becomes null.
     */
    private fun assetLength(): Long? {
        val resolver = contentResolver ?: return null
        return try {
            resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                descriptor.length.takeIf { it >= 0 }
            }
        } catch (e: IOException) {
            // A Uri that cannot be opened leaves the size unknown instead of failing size().
            null
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * Where the document came from is ignored: a file and a content Uri are equal when their Uris
     * match.
     */
    override fun equals(other: Any?): Boolean = other is AttachmentDocument && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()

    override fun toString(): String = "AttachmentDocument(uri=$uri)"

    companion object {
        /**
         * Keeps the application's resolver, so the document never holds on to an activity.
         */
        fun fromContentUri(context: Context, uri: Uri): AttachmentDocument =
            AttachmentDocument(uri, null, (context.applicationContext ?: context).contentResolver)

        /**
         * A file-backed document never queries a provider; its name, size and type come from the
         * file.
         */
        fun fromFile(file: File): AttachmentDocument =
            AttachmentDocument(Uri.fromFile(file), file, null)
    }
}
