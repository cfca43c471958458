/*
 * Pairs a file's storage document with the URI it was picked from, and sorts the file into kinds
 * such as image, audio or spreadsheet by its extension. Each is* check rebuilds the name with its
 * extension from the document and tests it against one fixed list in the companion object. The
 * lists can overlap, so one file may match more than one kind. create builds an instance from a
 * HandledAttachment, storing its URI as a string.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.core.storage.AttachmentDocument
import com.melvinia.beacon.internal.extensions.HandledAttachment
import com.melvinia.beacon.internal.extensions.isExtensionValid
import com.melvinia.beacon.internal.extensions.nameWithExtension

data class Attachment(
    val originalUri: String,
    val document: AttachmentDocument,
) {
    /**
     * Delegates to the document's extension function and is called again on every is* check, so a
     * result is never cached.
     */
    fun nameWithExtension(): String = document.nameWithExtension()

    /**
     * The web list also holds source-code and script extensions, so a file such as one ending in
     * py or swift counts as web.
     */
    fun isWeb() = nameWithExtension().isExtensionValid(webExtensions)

    /**
     * The audio and video lists both hold ogg, so a .ogg file returns true from both isAudio and
     * isVideo, and the caller's order of checks decides how it is shown.
     */
    fun isAudio() = nameWithExtension().isExtensionValid(audioExtensions)

    fun isArchive() = nameWithExtension().isExtensionValid(archiveExtensions)

    fun isSpreadsheet() = nameWithExtension().isExtensionValid(spreadsheetExtensions)

    fun isImage() = nameWithExtension().isExtensionValid(imageExtensions)

    fun isPdf() = nameWithExtension().isExtensionValid(pdfExtensions)

    fun isText() = nameWithExtension().isExtensionValid(textExtensions)

    fun isVideo() = nameWithExtension().isExtensionValid(videoExtensions)

    fun isWord() = nameWithExtension().isExtensionValid(wordExtensions)

    fun isPresentation() = nameWithExtension().isExtensionValid(presentationExtensions)

    companion object {
        private val spreadsheetExtensions = listOf("xls", "xlsm", "xlsx")
        private val pdfExtensions = listOf("pdf")
        private val imageExtensions = listOf("png", "jpeg", "jpg", "bmp")
        private val webExtensions = listOf(
            "asp",
            "aspx",
            "axd",
            "asx",
            "asmx",
            "ashx",
            "c",
            "cpp",
            "css",
            "cfm",
            "yaws",
            "swf",
            "h",
            "html",
            "htm",
            "xhtml",
            "jhtml",
            "jsp",
            "jspx",
            "wss",
            "do",
            "action",
            "js",
            "pl",
            "php",
            "php4",
            "php4",
            "phtml",
            "py",
            "rb",
            "rhtml",
            "shtml",
            "xml",
            "rss",
            "svg",
            "cgi",
            "dll",
            "sh",
            "swift",
            "vb",
            "cs",
            "class",
            "kava"
        )
        private val audioExtensions = listOf(
            "aif",
            "cda",
            "mid",
            "midi",
            "mp3",
            "mpa",
            "ogg",
            "wav",
            "wma",
            "wpl"
        )
        private val archiveExtensions = listOf("zip", "tgz", "rar", "7z")
        private val wordExtensions = listOf("doc", "docx")
        private val textExtensions = listOf("txt")
        private val presentationExtensions = listOf("ppt", "pptx")
        // gif is in this list and not in the image list, so a .gif file answers true to isVideo
        // and false to isImage.
        private val videoExtensions = listOf(
            "flv",
            "mov",
            "ogg",
            "ogv",
            "gif",
            "avi",
            "wmv",
            "mp4",
            "mpg",
            "mpeg",
            "3gp"
        )

        // The URI is kept only as its toString text, and the docFile is taken as it is, with no
        // copy.
        fun create(handledAttachment: HandledAttachment): Attachment = Attachment(
            originalUri = handledAttachment.originalUri.toString(),
            document = handledAttachment.docFile
        )
    }
}
