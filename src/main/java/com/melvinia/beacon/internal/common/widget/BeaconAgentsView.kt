/*
 * Header view that shows up to five agent avatars, or a tinted placeholder image when no agent has
 * an image. Its layout is inflated into itself once its own inflation finishes. The avatar views
 * are looked up lazily on first use, so rendering has to come after onFinishInflate. The last list
 * rendered as avatars is kept in agents so that an equal list is not drawn again.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.extensions.fadeIn
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.ui.R

internal class BeaconAgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), KoinAccess {

    /**
     * The list order sets which slot each agent fills: the first agent goes into the view with id
     * beaconAvatarThree, the second into beaconAvatarTwo, and so on.
     */
    private val avatarsViews by lazy {
        listOf(
            findViewById<BeaconAvatarView>(R.id.beaconAvatarThree),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarTwo),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarFour),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarOne),
            findViewById<BeaconAvatarView>(R.id.beaconAvatarFive)
        )
    }

    private val colours: BeaconColours by inject()

    var agents: List<BeaconAgent>? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_agents, this)
    }

    fun renderAgentsOrPlaceholder(agents: List<BeaconAgent>) {
        // List equality compares elements with equals, so an equal list from a new fetch is
        // skipped. Only avatar renders are remembered, so the placeholder is drawn again on every
        // call.
        if (isContentAlreadyRendered(agents)) return

        if (!areAnyAvatarsAvailable(agents)) {
            renderPlaceholder()
        } else {
            renderAgents(agents)
        }
    }

    private fun areAnyAvatarsAvailable(agents: List<BeaconAgent>): Boolean = agents.any { it.image != null }

    private fun isContentAlreadyRendered(agents: List<BeaconAgent>): Boolean {
        return this.agents == agents
    }

    private fun renderAgents(agents: List<BeaconAgent>) {
        findViewById<ImageView>(R.id.beaconHeaderPlaceholder).hide()
        this.agents = agents

        for ((index, agent) in agents.withIndex()) {
            // Agents past the fifth are dropped. Slots beyond the list's end keep whatever they
            // showed before.
            if (index < avatarsViews.size) {
                avatarsViews[index].apply {
                    renderOrHide(agent.image)
                    if (agent.image != null) {
                        fadeIn()
                    }
                }
            }
        }
    }

    private fun renderPlaceholder() {
        // The placeholder is tinted with the primary colour over its own pixels (SRC_ATOP). If the
        // drawable lookup returns null, nothing changes.
        ContextCompat.getDrawable(context, R.drawable.hs_beacon_plane)?.let { drawable ->

            drawable.setColorFilter(colours.primaryColour(), PorterDuff.Mode.SRC_ATOP)
            findViewById<ImageView>(R.id.beaconHeaderPlaceholder).apply {
                setImageDrawable(drawable)
                fadeIn()
            }
        }
    }
}
