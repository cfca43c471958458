/*
 * Keeps a collapsible list of attachment rows in step with AttachmentState events: Added creates
 * or rebinds a row keyed by its name with extension, and Deleted removes that row. The map and the
 * root container's children change together, and the title shows the map's size. onFinishInflate
 * must run before any render, because the lazy lookups need the children it inflates.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.ui.R

internal class BeaconAttachmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {

    private val inflater by lazy {
        LayoutInflater.from(context)
    }

    private val root by lazy {
        findViewById<LinearLayout>(R.id.attachments_root)
    }

    private val expandablePanel by lazy {
        findViewById<View>(R.id.attachments_header)
    }

    private val expandableIcon by lazy {
        findViewById<View>(R.id.attachments_expand_icon)
    }

    private val attachmentsTitle by lazy {
        findViewById<TextView>(R.id.attachments_title)
    }

    /**
     * The map is keyed by name with extension, so two attachments with the same name share one
     * row, and the later one replaces the earlier binding.
     */
    var attachments: MutableMap<String, BeaconAttachmentsItemView> = HashMap()

    private val stringResolver: BeaconStrings by currentScope().inject()

    private fun addAttachment(
        attachment: Attachment,
        deleteClick: (String) -> Unit,
        itemClick: (Attachment) -> Unit
    ) {
        var attachmentItemView = attachments[attachment.nameWithExtension()]

        if (attachmentItemView == null) {
            attachmentItemView = inflater.inflate(
                R.layout.hs_beacon_view_attachment_item,
                this,
                false
            ) as BeaconAttachmentsItemView

            // The map entry is added before the view, so the updateTitle call inside
            // addAttachmentView already counts the new row.
            attachments[attachment.nameWithExtension()] = attachmentItemView
            addAttachmentView(attachmentItemView)
        }

        attachmentItemView.bind(
            attachment = attachment,
            deleteClick = deleteClick,
            itemClick = itemClick
        )
    }

    private fun addAttachmentView(view: View) {
        updateTitle()

        // This is checked before addView: a child count of zero means this is the first row, so
        // the panel is made visible.
        if (root.childCount == 0) {
            show()
        }

        root.addView(view)
    }

    private fun deleteAttachment(deleted: AttachmentState.Deleted) {
        val fileName = deleted.fileName
        val attachmentView = attachments[fileName]

        // A Deleted event for an unknown name removes nothing but still refreshes the title.
        if (attachmentView != null) {
            removeAttachmentView(attachmentView)
            attachments.remove(fileName)
        }

        // removeAttachmentView updates the title while the map still holds the entry, so this
        // second refresh makes the count match. For example, going from 3 rows to 2 ends with the
        // title showing 2.
        updateTitle()
    }

    private fun removeAttachmentView(view: View) {
        root.removeView(view)
        if (root.childCount == 0) {
            hide()
        } else {
            updateTitle()
        }
    }

    private fun renderAttachment(
        attachmentState: AttachmentState,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        when (attachmentState) {
            is AttachmentState.Deleted -> {
                deleteAttachment(attachmentState)
            }

            is AttachmentState.Added -> {
                addAttachment(attachmentState.attachment, deleteClick, itemClick)
            }
        }
    }

    private fun updateTitle() {
        attachmentsTitle.text = stringResolver.attachmentsCountText(attachments.size)
    }

    fun getAttachments(): List<Attachment> {
        return attachments.map { it.value.attachment }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflates the panel contents into this view. The lazy lookups above depend on these
        // children existing.
        inflate(context, R.layout.hs_beacon_view_beacon_attachments, this)
        expandablePanel.setOnClickListener {
            if (root.visibility == View.VISIBLE) {
                root.hide()
            } else {
                root.show()
            }
            // Each tap rotates the icon by another half turn, so it switches between two
            // orientations in step with the list being shown or hidden.
            val rotationAngle = 180f
            expandableIcon.animate().rotationBy(rotationAngle).apply {
                duration = 200L
            }
        }
    }

    fun render(
        attachmentState: AttachmentState,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        renderAttachment(attachmentState, itemClick, deleteClick)
    }

    fun totalAttachments(): Int {
        return attachments.keys.size
    }
}
