/*
 * Shows one attachment row: bind fills in the name, the formatted size, a delete button and a row
 * click, then picks a type icon and tint as its last step. The child views are looked up lazily,
 * so the row's layout must be inflated before bind runs. The attachment property must be bound
 * before anything reads it.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvinia.beacon.core.common.util.FileSizeFormatter
import com.melvinia.beacon.internal.extensions.setThumbnailFromURI
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.ui.R

internal class BeaconAttachmentsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the most recently bound attachment. It is lateinit, so reading it before the first
     * bind throws, and the parent's getAttachments reads it from every stored row.
     */
    lateinit var attachment: Attachment

    /**
     * Child views are found on first use and cached after that, so the lookups only work once the
     * item layout's children exist.
     */
    private val fileName by lazy {
        findViewById<TextView>(R.id.compose_attachments_file_name)
    }

    private val fileSize by lazy {
        findViewById<TextView>(R.id.compose_attachments_file_size)
    }

    private val mediaType by lazy {
        findViewById<ImageView>(R.id.compose_attachments_media_type_icon)
    }

    private val delete by lazy {
        findViewById<ImageView>(R.id.compose_attachments_delete)
    }

    private fun setupMediaTypeIcon(attachment: Attachment) {
        // The checks run in order and the first matching type wins, so a file that is both a PDF
        // and another type gets the PDF icon.
        val typeThumbnailIcon =
            if (attachment.isPdf()) {
                R.drawable.hs_beacon_ic_media_type_pdf
            } else if (attachment.isImage()) {
                // set preview image
                mediaType.setThumbnailFromURI(
                    Uri.parse(attachment.originalUri),
                    context
                )
                // An image shows its own preview, so a transparent filter replaces any tint left
                // from an earlier bind of this row. Returning here skips the generic icon and tint
                // below.
                mediaType.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.hs_beacon_transparent
                    )
                )
                return
            } else if (attachment.isSpreadsheet()) {
                R.drawable.hs_beacon_ic_media_type_excel
            } else if (attachment.isVideo()) {
                R.drawable.hs_beacon_ic_media_type_video
            } else if (attachment.isAudio()) {
                R.drawable.hs_beacon_ic_media_type_audio
            } else if (attachment.isPresentation()) {
                R.drawable.hs_beacon_ic_media_type_ppt
            } else if (attachment.isWeb()) {
                R.drawable.hs_beacon_ic_media_type_code
            } else if (attachment.isWord()) {
                R.drawable.hs_beacon_ic_media_type_word
            } else if (attachment.isArchive()) {
                R.drawable.hs_beacon_ic_media_type_zip
            } else if (attachment.isText()) {
                R.drawable.hs_beacon_ic_media_type_text
            } else {
                R.drawable.hs_beacon_ic_media_type_attachment
            }

        mediaType.setImageResource(typeThumbnailIcon)

        // Only PDF, spreadsheet, presentation and Word files get their own tint. Video, audio,
        // web, archive, text and unknown files share the generic icon colour.
        val typeIconColor =
            when {
                attachment.isPdf() -> R.color.hs_beacon_pdf_attachment
                attachment.isSpreadsheet() -> R.color.hs_beacon_excel_attachment
                attachment.isPresentation() -> R.color.hs_beacon_ppt_attachment
                attachment.isWord() -> R.color.hs_beacon_word_attachment
                else -> R.color.hs_beacon_attachment_icon
            }

        mediaType.setColorFilter(ContextCompat.getColor(context, typeIconColor))
    }

    fun bind(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        this.attachment = attachment

        fileName.text = attachment.nameWithExtension()
        fileSize.text = FileSizeFormatter.format(attachment.document.size())
        // The delete callback receives the name with extension, which is the same key the parent
        // map uses for this row.
        delete.show()
        delete.setOnClickListener {
            deleteClick(attachment.nameWithExtension())
        }
        setOnClickListener {
            itemClick(attachment)
        }

        setupMediaTypeIcon(attachment)
    }
}
