/*
 * Keeps per-conversation reply drafts as one JSON object that maps conversation ID to text, stored
 * in a private SharedPreferences file. Every public method decodes the whole map with Moshi, and
 * the setters change it and encode it back. As a result, each operation parses all drafts, and
 * each update rewrites all of them.
 */
package com.melvinia.beacon.internal.core.data

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class BeaconDraftsProvider(
    context: Context
) {

    private val PREFS_FILENAME = "com.melvinia.beacon.prefs.draft"

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    fun setConversationDraft(conversationId: String, draft: String) {
        val drafts = getDrafts()
        drafts[conversationId] = draft
        setDrafts(drafts)
    }

    /**
     * Removing an ID that has no draft still writes the unchanged map back.
     */
    fun resetConversationDraft(conversationId: String) {
        val drafts = getDrafts()
        drafts.remove(conversationId)
        setDrafts(drafts)
    }

    /**
     * Returns an empty string when there is no entry, so callers can't tell a missing draft from a
     * saved empty one.
     */
    fun conversationDraft(conversationId: String): String {
        val drafts = getDrafts()
        return if (drafts.containsKey(conversationId)) {
            drafts[conversationId]!!
        } else {
            ""
        }
    }

    /**
     * A stored blank string counts as no draft, as the reply sheet reports it on closing.
     */
    fun conversationHasDraft(conversationId: String): Boolean {
        val drafts = getDrafts()
        return if (drafts.containsKey(conversationId)) {
            drafts[conversationId]!!.isNotBlank()
        } else {
            false
        }
    }

    private fun getDrafts(): MutableMap<String, String> {
        // The preference key is the same string as the file name, and an empty stored value yields
        // a new empty map without parsing.
        val drafts = prefs.getStringOrEmpty(PREFS_FILENAME)
        return if (drafts.isEmpty()) {
            mutableMapOf()
        } else {
            Moshi.Builder().build().adapter<MutableMap<String, String>>(
                Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java)
            ).fromJson(drafts)!!
        }
    }

    private fun setDrafts(value: Map<String, String>) {
        val json = Moshi.Builder().build().adapter<Map<String, String>>(
            Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java)
        ).toJson(value)
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so the next getDrafts() already sees this map.
        prefs.edit().putString(PREFS_FILENAME, json).apply()
    }

}
