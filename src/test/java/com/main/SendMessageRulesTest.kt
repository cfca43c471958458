/*
 * Checks the contact form's validation and attachment rules through its views, using
 * SendMessageTest's helpers to open the form, type, pick files and send. The first test fills the
 * form, breaks one field at a time, and expects that field's error and a disabled send button
 * until the field is restored. It then sends a message of blanks anyway. The second test checks
 * the size and type limits, the three-file cap and file removal. It also checks that a picked file
 * missing at send time fails its upload by name, and that nothing then reaches the server.
 */
package com.main

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.main.AppDriver.server
import com.main.AppDriver.texts
import com.main.AppDriver.waitFor
import com.main.SendMessageTest.Companion.chooseTopic
import com.main.SendMessageTest.Companion.click
import com.main.SendMessageTest.Companion.error
import com.main.SendMessageTest.Companion.file
import com.main.SendMessageTest.Companion.find
import com.main.SendMessageTest.Companion.openFromDocsHome
import com.main.SendMessageTest.Companion.pick
import com.main.SendMessageTest.Companion.send
import com.main.SendMessageTest.Companion.sendButton
import com.main.SendMessageTest.Companion.type
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact form's rules: field validation, attachment checks and limits, an upload failure. */
@RunWith(RobolectricTestRunner::class)
class SendMessageRulesTest {

    private val required = "This field is required"

    /**
     * Fills the name, email, subject and message fields and picks a topic, after which the send
     * button is enabled.
     */
    private fun fill(form: Activity, email: String) {
        type(form, R.id.message_name, "Rita Rules")
        type(form, R.id.message_email, email)
        type(form, R.id.message_subject, "Rules")
        type(form, R.id.message_message, "Checking the rules")
        chooseTopic(form, "Billing")
    }

    @Test
    fun eachMissingOrInvalidFieldShowsItsMessageAndBlocksSendingUntilFixed() {
        val form = openFromDocsHome()
        assertFalse("empty form", sendButton(form).isEnabled)
        fill(form, "rita.rules@example.org")
        assertTrue(sendButton(form).isEnabled)

        // The email is broken twice: a malformed address and an empty one give different messages.
        val cases = listOf(
            Triple(R.id.message_name, R.id.message_name_input_layout, "" to required),
            Triple(R.id.message_subject, R.id.message_subject_input_layout, "" to required),
            Triple(R.id.message_message, R.id.message_message_input_layout, "" to required),
            Triple(R.id.message_email, R.id.message_email_input_layout, "rita@" to "Please use a valid email address"),
            Triple(R.id.message_email, R.id.message_email_input_layout, "" to required)
        )
        // Each case restores the field's good text before the next one starts, so only one field
        // is invalid at a time and the send button's state follows that field alone.
        for ((field, layout, bad) in cases) {
            val good = SendMessageTest.text(form, field)
            type(form, field, bad.first)
            assertEquals("field $field", bad.second, error(form, layout))
            assertFalse("send blocked by $field", sendButton(form).isEnabled)
            type(form, field, good)
            assertNull(error(form, layout))
            assertTrue(sendButton(form).isEnabled)
        }

        // A message of blanks is caught as well, on the field and when sending.
        type(form, R.id.message_message, "   ")
        assertEquals(required, error(form, R.id.message_message_input_layout))
        // Sending anyway must still be refused, leaving the form in place and the error on the
        // message field.
        send(form)
        waitFor("form back") { sendButton(form).isShown }
        assertEquals(required, error(form, R.id.message_message_input_layout))
        // No conversation was created for this address.
        assertTrue(server.conversations("rita.rules@example.org").isEmpty())
    }

    @Test
    fun attachmentsAreCheckedLimitedToThreeRemovableAndAFailedUploadNamesTheFile() {
        val form = openFromDocsHome()
        // 10485761 bytes is one byte over the 10485760 that is accepted below.
        pick(form, file("huge.txt", 10485761))
        waitFor("size refused") { texts(form).contains("Attachments may be no larger than 10MB") }
        pick(form, file("setup.exe", 10))
        waitFor("type refused") { texts(form).contains("Files of type \"exe\" can't be attached.") }

        pick(form, file("a.txt", 10485760)) // exactly 10 MB is allowed
        pick(form, file("b.txt", 20))
        pick(form, file("c.txt", 30))
        waitFor("three rows") { texts(form).containsAll(listOf("a.txt", "b.txt", "c.txt")) }
        val paperclip = form.findViewById<View>(R.id.beacon_message_attachment)
        // With three files listed, the paperclip is disabled.
        assertFalse("no fourth file", paperclip.isEnabled)

        // The row is found through its file name's TextView two parents up, so the delete button
        // of that row can be clicked.
        val rowA = find(form.window.decorView) { it is TextView && it.text.toString() == "a.txt" }!!.parent.parent as View
        click(rowA.findViewById(R.id.compose_attachments_delete))
        // Removing a file frees a slot and re-enables the paperclip.
        waitFor("a.txt removed") { !texts(form).contains("a.txt") && paperclip.isEnabled }
        pick(form, file("d.txt", 40))
        waitFor("d.txt added") { texts(form).containsAll(listOf("b.txt", "c.txt", "d.txt")) }
        assertFalse(texts(form).contains("a.txt"))

        // The copy of c.txt is gone by the time the message is sent: its upload fails by name.
        form.filesDir.resolve("beacon").walk().first { it.name == "c.txt" }.delete()
        fill(form, "rita.files@example.org")
        send(form)
        // The error names the file, the form stays open, and no conversation reaches the server.
        waitFor("upload error") { texts(form).contains("There was a problem uploading c.txt. Please try again.") }
        assertTrue(sendButton(form).isShown)
        assertTrue(server.conversations("rita.files@example.org").isEmpty())
    }
}
