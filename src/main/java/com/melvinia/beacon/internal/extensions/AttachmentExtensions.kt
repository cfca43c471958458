/*
 * Vets and imports an attachment the user picked: it must not exceed the size limit and its
 * extension must not be on the block list, and then it is copied into the app's private beacon
 * folder. validateAndMakeLocalCopyOfAttachment builds an AttachmentDocument for the Uri, runs
 * validateAttachment, then makeLocalCopy. The outcome goes to onHandled with the copy's Uri, or to
 * onError with a message from BeaconStrings. An extension is resolved from the document's own
 * extension, then its MIME type, then its display name. cleanUpBeaconFolder empties the folder
 * that holds the copies.
 */
package com.melvinia.beacon.internal.extensions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.melvinia.beacon.core.storage.AttachmentDocument
import com.melvinia.beacon.apiadapter.FileIntentFactory
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconStrings
import java.io.File
import java.io.IOException
import timber.log.Timber

// Extensions that are rejected as attachments
private val invalidExtensions = arrayOf(
    "gzquar",
    "zix",
    "swf",
    "sys",
    "lnk",
    "js",
    "com",
    "ozd",
    "ws",
    "aru",
    "bat",
    "drv",
    "pif",
    "bin",
    "dev",
    "vexe",
    "386",
    "php3",
    "vb",
    "vxd",
    "pcx",
    "dxz",
    "sop",
    "boo",
    "cla",
    "cih",
    "s7p",
    "exe_renamed",
    "smtmp",
    "hlw",
    "dyz",
    "fag",
    "dlb",
    "mfu",
    "lik",
    "dyv",
    "bxz",
    "wsc",
    "ska",
    "dllx",
    "fjl",
    "txs",
    "cfxxe",
    "xdu",
    "spam",
    "iws",
    "nls",
    "cxq",
    "dbd",
    "xlv",
    "tko",
    "bhx",
    "atm",
    "vzr",
    "lkh",
    "hsq",
    "bmw",
    "ssy",
    "aepl",
    "dx",
    "lok",
    "plc",
    "bqf",
    "pr",
    "aut",
    "capxml",
    "exe",
    "dmg"
)

/**
 * Content Uris are read through the content resolver; any other scheme is treated as a plain file
 * path.
 */
private fun buildDocFileForUri(
    data: Uri,
    activity: Activity
): AttachmentDocument = when {
    data.isContentScheme() -> AttachmentDocument.fromContentUri(activity, data)
    else -> AttachmentDocument.fromFile(File(data.path))
}

/**
 * Makes sure the folder exists, deletes every entry inside it recursively, and returns the folder.
 */
internal fun File.cleanUpBeaconFolder() = this.createBeaconFolder().also { folder ->
    folder.listFiles().forEach { it.deleteRecursively() }
}

/**
 * mkdir() simply returns false when the folder already exists, so repeated calls are harmless.
 */
internal fun File.createBeaconFolder() = File(this, "beacon/").also { it.mkdir() }

/**
 * Falls back in order: the document's own extension, then the MIME type's extension, then the text
 * after the last dot of the display name. For example, an unknown MIME type with the name
 * "notes.v2.txt" gives "txt".
 */
internal fun AttachmentDocument.extension(): String = when {
    fileExtension().isNullOrEmpty() -> {
        val extensionFromMimeType =
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType())
        when {
            extensionFromMimeType.isNullOrEmpty() ->
                if (displayName().contains(".", ignoreCase = true)) {
                    displayName().substring(displayName().lastIndexOf(".") + 1)
                } else {
                    ""
                }
            else -> extensionFromMimeType
        }
    }
    else -> fileExtension()
}

internal fun Intent?.getDataUri(): Uri? = this?.data

internal fun Uri.isContentScheme() = this.scheme == "content"

internal fun Uri.isFileScheme() = this.scheme == "file"

internal fun String.isValidAttachmentExtension(): Boolean {
    // Lowercasing makes "EXE" rejected the same way as "exe".
    val extension = this.toLowerCase()
    return invalidExtensions.contains(extension) == false
}

internal fun AttachmentDocument.isValidExtension() =
    extension().isValidAttachmentExtension()

@Throws(IOException::class)
internal fun Activity.makeLocalCopy(document: Uri): Pair<Uri, String> {
    // The durable permission is requested before the document is read, and a refusal only logs a
    // warning.
    obtainDurablePermission(document, this)

    val attachment = buildDocFileForUri(document, this)

    // Without a display name the copy cannot be named, so the method fails before copying
    // anything.
    if (attachment.displayName() == null) {
        throw IOException("Exception copying content to file")
    }

    try {
        // The copy keeps the source's name in a folder of its own ("hs_123/report.pdf"), so a
        // draft restored from it still shows, and uploads, the name the user picked.
        val folder = File.createTempFile("hs_", "", filesDir.createBeaconFolder()).apply { delete(); mkdir() }
        val file = File(folder, attachment.nameWithExtension())
        attachment.copyTo(file)
        return Pair(Uri.fromFile(file), attachment.nameWithExtension())
    } catch (e: Exception) {
        // Any failure while creating or copying is reported as an IOException with the same
        // message.
        throw IOException("Exception copying content to file")
    }
}

/**
 * A name that already contains a dot is kept as it is; otherwise the resolved extension is
 * appended, so "scan" with extension "pdf" becomes "scan.pdf".
 */
internal fun AttachmentDocument.nameWithExtension() =
    when {
        displayName().contains(".", ignoreCase = true) -> displayName()
        else -> "${displayName()}.${extension()}"
    }

// Keeps read/write access to the document across restarts when the provider allows it
private fun obtainDurablePermission(document: Uri, activity: Activity) {
    try {
        activity.contentResolver.takePersistableUriPermission(
            document,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    } catch (e: SecurityException) {
        Timber.log(Log.WARN, e, "We were not offered any persistable permissions")
    }
}

/**
 * The limit is 10 MiB (10 × 1024 × 1024 bytes); the check uses greater-than, so a file of exactly
 * this size passes.
 */
internal const val MAX_ATTACHMENT_FILE_SIZE = 10485760L

/**
 * Failures go to ifFails instead of propagating, for example an ActivityNotFoundException when no
 * app can open the file.
 */
internal fun Activity.openFile(file: File, ifFails: ((Exception) -> Unit)) {
    try {
        startActivityForResult(
            FileIntentFactory.create(this.applicationContext, file),
            BeaconBaseActivity.FILE_INTENT_REQUEST_CODE
        )
    } catch (e: Exception) {
        ifFails(e)
    }
}

/**
 * An attachment that passed validation: originalUri is the file Uri of its local copy (the file
 * that is uploaded) and docFile the document it was copied from.
 */
data class HandledAttachment(
    val originalUri: Uri,
    val docFile: AttachmentDocument
)

/**
 * Only an attachment that passes validation is copied. A failed copy reports attachmentErrorText,
 * and onHandled receives the local copy's Uri together with the source document.
 */
internal fun Activity.validateAndMakeLocalCopyOfAttachment(
    originalUri: Uri,
    onHandled: (HandledAttachment) -> Unit,
    onError: (String) -> Unit,
    stringResolver: BeaconStrings
) {
    val attachment = buildDocFileForUri(originalUri, this)

    if (validateAttachment(attachment, onError, stringResolver)) {
        try {
            val pair = makeLocalCopy(originalUri)
            onHandled(HandledAttachment(pair.first, attachment))
        } catch (e: Exception) {
            onError(stringResolver.attachmentErrorText())
        }
    }
}

private fun validateAttachment(
    attachment: AttachmentDocument,
    onError: (String) -> Unit,
    stringResolver: BeaconStrings
) = when {
    // Size is checked before the extension, and only the first failure is reported; a 12 MB ".exe"
    // produces only the too-large message.
    attachment.size() > MAX_ATTACHMENT_FILE_SIZE -> {
        onError(stringResolver.attachmentTooLargeText())
        false
    }
    attachment.isValidExtension().not() -> {
        onError(stringResolver.invalidExtensionText(attachment.extension()))
        false
    }
    else -> true
}
