/*
 * A custom LinearLayout that forms a compose screen's bottom bar, with an attachment button and a
 * send button. Attributes read in the three-argument constructor fix composeType, which later
 * picks the send label. onFinishInflate inflates the child layout; only after that can the lazily
 * found views be used. Callers then call render with each new form state to update visibility,
 * enabled state and click handlers.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.setEnabledAndApplyBackgroundColor
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R

internal class BeaconComposerBottomBar : LinearLayout, KoinAccess {

    // Koin and the scope are captured at construction; resolution happens on first access
    private val colours: BeaconColours by currentScope().inject<BeaconColours>()
    private val stringResolver: BeaconStrings by currentScope().inject<BeaconStrings>()

    /**
     * The lookup runs only on first access and its result is cached, so touching these views
     * before onFinishInflate has inflated the children fails.
     */
    private val attachment: ImageView by lazy {
        findViewById<ImageView>(R.id.beacon_message_attachment)
    }
    private val send: Button by lazy {
        findViewById<Button>(R.id.beacon_message_send)
    }

    private var composeType: ComposeType = ComposeType.NEW_MESSAGE

    enum class ComposeType {
        NEW_MESSAGE, REPLY
    }

    /**
     * This constructor reads no attributes, so composeType stays NEW_MESSAGE.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_BeaconComposerBottomBar, defStyleAttr, 0)
        val composeTypeOrdinal = typedArray.getInt(
            R.styleable.hs_beacon_BeaconComposerBottomBar_hs_beacon_compose_type,
            ComposeType.NEW_MESSAGE.ordinal
        )
        // The attribute must hold 0 or 1; any other ordinal throws when it is used to index
        // values().
        composeType = ComposeType.values()[composeTypeOrdinal]
        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_composer_bottom_bar, this)

        with(send) {
            applyBeaconTextColour(colours)
            // The send button starts disabled until render reports a valid form.
            setEnabledAndApplyBackgroundColor(false, colours)
        }

        applyStrings()
    }

    private fun applyStrings() {

        // NEW_MESSAGE uses sendButtonText and REPLY uses sendMessageText.
        val sendText = when (composeType) {
            ComposeType.NEW_MESSAGE -> stringResolver.sendButtonText()
            ComposeType.REPLY -> stringResolver.sendMessageText()
        }

        send.text = sendText
    }

    private fun setListener(
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {
        with(attachment) {
            show()
            setOnClickListener { attachmentClick() }
        }

        with(send) {
            setOnClickListener { sendClick() }
        }
    }

    fun render(
        allowAttachments: Boolean,
        attachmentsReachedMax: Boolean,
        validForm: Boolean,
        attachmentClick: () -> Unit,
        sendClick: () -> Unit
    ) {

        if (allowAttachments) {
            attachment.show()
            setListener(attachmentClick, sendClick)
        } else {
            attachment.hide()
        }

        // This is set whether or not the button is shown. For example, attachmentsReachedMax=true
        // disables it even while it is hidden.
        attachment.isEnabled = !attachmentsReachedMax
        send.setOnClickListener { sendClick() }
        send.setEnabledAndApplyBackgroundColor(validForm, colours)
    }
}
