/*
 * Stands in for the remote data source by answering BeaconRemoteDataSource calls from JSON
 * fixtures held in a private companion object, or from fixed constants, and each suspend method
 * first or last waits through a shared 1.5 second suspending pause. Read methods build a Moshi
 * adapter for the response type, parse the matching fixture and return the result behind a
 * non-null assertion. Write methods only wait and then return a success flag, a constant
 * identifier or a fixed status. No argument changes any result, and the only state shared between
 * calls is one Moshi instance, so calls may come in any order and repeat with identical results.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconAgentsApi
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.model.BeaconUser
import com.squareup.moshi.Moshi
import kotlinx.coroutines.delay
import okhttp3.MultipartBody

/**
 * Holds no per-call state, so one instance can serve any number of callers; a created conversation
 * or uploaded attachment is never visible through the read methods afterwards.
 */
internal class MockBeaconApi : BeaconRemoteDataSource {

    /**
     * Built once with no adapters registered in this class and reused by every parse below; each
     * method still asks it for a fresh adapter per call.
     */
    private val moshi: Moshi = Moshi.Builder().build()

    /**
     * The page argument is ignored, so page 1 and page 3 both yield the same two items with paging
     * page 1 of 4 and count 75.
     */
    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        val adapter = moshi.adapter(BeaconConversationsApi::class.java)
        // Parsing runs before the delay, so a malformed fixture throws at once rather than after
        // the 1.5 second wait.
        val result = adapter.fromJson(conversationsJson)

        delayResponse()

        // fromJson returns a nullable value, null only when the JSON text is a literal null; the
        // assertion turns that case into a NullPointerException instead of a null result.
        return result!!
    }

    /**
     * Unlike getConversations, this waits before parsing, so even a parse failure surfaces only
     * after the pause.
     */
    override suspend fun getAgents(): List<BeaconAgent> {
        delayResponse()
        val api = moshi.adapter(BeaconAgentsApi::class.java).fromJson(agentsJson)
        // Throws NullPointerException if either the parsed wrapper or its items list is null; with
        // the fixture shown it yields five agents.
        return api?.items!!
    }

    /**
     * The multipart part is never read, so nothing is sent or buffered and every upload returns
     * the same identifier.
     */
    override suspend fun uploadAttachment(
        attachment: Attachment,
        part: MultipartBody.Part
    ): String {
        delayResponse()
        // Because the identifier is constant, several attachments on one draft all end up with the
        // same id.
        return "MOCK_ATTACHMENT_ID"
    }

    /**
     * The draft, custom field values and timeline events are all ignored; the returned id does not
     * affect getConversation, which always parses its own fixture.
     */
    override suspend fun createConversation(
        conversationDraft: ConversationDraft,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>
    ): String {
        delayResponse()
        return "MOCK_CONVO_ID"
    }

    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        delayResponse()
        // Always reports UPDATED, so any branch a caller takes for other BeaconCustomerStatus
        // values is never reached with this source.
        return BeaconCustomerStatus.UPDATED
    }

    /**
     * Both the conversation id and page are ignored; every request gets the three-message fixture
     * whose paging claims page 3 of 4 with pageSize 10 and count 32.
     */
    override suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi {
        val adapter = moshi.adapter(BeaconConversationThreadsApi::class.java)
        val result = adapter.fromJson(threadsJson)
        delayResponse()
        return result!!
    }

    /**
     * Declared without override, so it belongs to this class alone and is reachable only through a
     * MockBeaconApi reference, not through BeaconRemoteDataSource.
     */
    suspend fun submitFeedback(articleId: String, comment: String, answers: List<String>) {
        delayResponse()
    }

    /**
     * The articleId is ignored; every lookup returns the same article with two related entries.
     */
    override suspend fun getArticle(articleId: String): BeaconArticle {
        val adapter = moshi.adapter(BeaconArticle::class.java)
        val result = adapter.fromJson(articleJson)
        delayResponse()
        return result!!
    }

    /**
     * The parsed list mixes two kinds of entry, three tagged article and two tagged link, in
     * fixture order.
     */
    override suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
        val adapter = moshi.adapter(BeaconArticlesSuggestionsApi::class.java)
        val api = adapter.fromJson(articleSuggestionsJson)
        delayResponse()
        return api?.items!!
    }

    /**
     * The query and page are ignored, so an empty query or a page beyond 4 still returns the same
     * two results with paging page 1 of 4.
     */
    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        val adapter = moshi.adapter(BeaconArticleSearchApi::class.java)
        val result = adapter.fromJson(articleSearchJson)
        delayResponse()
        return result!!
    }

    /**
     * Also not an override; it reports success for any conversation id, including one that was
     * never created.
     */
    suspend fun deleteDraft(conversationId: String): Boolean {
        delayResponse()
        return true
    }

    /**
     * Waits before parsing, and the non-null assertion throws if the fixture ever parses to null.
     */
    override suspend fun getConfig(): BeaconConfig {
        delayResponse()
        return moshi.adapter(BeaconConfig::class.java).fromJson(beaconConfigJson)!!
    }

    /**
     * Not an override either; it always returns true, whether or not the attachment id came from
     * uploadAttachment.
     */
    suspend fun deleteAttachment(attachmentId: String): Boolean {
        delayResponse()
        return true
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        delayResponse()
        // Yields two fields, an optional single-line field and a required dropdown, which lets a
        // contact form exercise both the required and optional paths.
        val api = moshi.adapter(BeaconCustomFieldApi::class.java).fromJson(customFieldsJson)
        return api?.items!!
    }

    /**
     * The conversation id is ignored; the returned conversation always carries id 1234 from the
     * fixture.
     */
    override suspend fun getConversation(conversationId: String): BeaconConversation {
        val adapter = moshi.adapter(BeaconConversation::class.java)
        val result = adapter.fromJson(conversationJson)

        delayResponse()

        return result!!
    }

    /**
     * Returns 75, the same figure as the count in the paging block of conversationsJson, so a
     * badge and the list total agree.
     */
    override suspend fun getConversationsCount(): Int {
        val adapter = moshi.adapter(BeaconConversationsCountApi::class.java)
        val result = adapter.fromJson(conversationsCountJson)

        delayResponse()

        // The assertion applies to the parsed wrapper; only its count field is handed back.
        return result!!.count
    }

    /**
     * Unlike the other calls this is not a suspend function and runs no delay.
     */
    override fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
        callback: AttachmentCallback
    ) {
        // not implemented
    }

    /**
     * The reply is not recorded; the call completes normally after the delay.
     */
    override suspend fun sendReply(conversationId: String, body: String, attachmentIds: List<String>) {
        delayResponse()
    }

    /**
     * Every conversation is reported as subscribed, as deletions report success.
     */
    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        delayResponse()
        // Returns true for any conversation id, including an empty one.
        return true
    }

    /**
     * The token is neither stored nor validated, so registering the same token twice reports
     * success both times.
     */
    override suspend fun registerPushToken(token: String): Boolean {
        delayResponse()
        return true
    }

    // Simulates network latency for every mock response
    private suspend fun delayResponse() {
        // delay is cancellable, so cancelling the calling coroutine ends the wait with a
        // CancellationException and the mock result is never returned; two sequential calls
        // therefore take about three seconds.
        delay(1500L)
    }

    /**
     * Private to MockBeaconApi, so these fixtures can be changed only here and are shared by all
     * instances.
     */
    private companion object {
        /**
         * Raw strings keep their indentation and line breaks because trimIndent is not called;
         * JSON allows that whitespace, so parsing is unaffected.
         */
        val beaconConfigJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true,
                    "showGetInTouch":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * The article body is an HTML document stored as a string, and each related entry carries
         * id, name and url.
         */
        val articleJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.vendor.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Acme Desk",
                        "url":"http://docs.vendor.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.vendor.example/article/229-multiple-docs-sites"
            }
        """

        /**
         * Article suggestions carry id, name and url inside suggestion, while link suggestions
         * carry only url and text, so the suggestion model must accept both shapes.
         */
        val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.demo-company.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.demo-company.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.demo-company.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://www.vendor.example","text":"Acme Desk"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * Two results are listed while paging reports 75 matches over 4 pages of 20, so code
         * reading paging sees more pages than items.
         */
        val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Acme Desk conversations via your email client...",
                 "url":"http://docs.vendor.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Acme Desk",
                 "preview":"A mailbox in Acme Desk is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.vendor.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Both conversations report threadCount 5 and give firstThread and lastThread previews
         * with a createdBy block whose type is customer or user.
         */
        val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Hugo Hale",
                        "initials": "HH",
                        "image": "https://images.vendor.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://images.vendor.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.vendor.example/users/120359.49685.png"
                    },
                    {
                      "name":"Nora Finch",
                      "initials":"NF",
                      "image":"https://cdn.vendor.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Hugo Hale",
                        "initials": "HH",
                        "image": "https://images.vendor.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://images.vendor.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.vendor.example/users/120359.49685.png"
                    },
                    {
                      "name":"Nora Finch",
                      "initials":"NF",
                      "image":"https://cdn.vendor.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Each thread has type message, customerViewed false, an empty attachments list and a
         * createdBy type of self, and the items are ordered newest first by createdAt.
         */
        val threadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.vendor.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.vendor.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.vendor.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * Threads are nested in a paged threads object, and each thread lists its attachment
         * metadata under uploadAttachmentStates.
         */
        val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Dana Stone",
              "initials":"DS",
              "image":"https://cdn-alt.vendor.example/users/1.1.jpg"
            },
            {
              "name":"Nora Finch",
              "initials":"NF",
              "image":"https://cdn-alt.vendor.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Dana Stone",
                      "initials": "DS",
                      "image": "https://images.vendor.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Derek Grant",
                      "initials": "DG",
                      "image": "https://cdn.vendor.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Each agent has only name, initials and image; there are no ids.
         */
        val agentsJson = """
        {
            "items": [
                {
                    "name": "Alma Frost",
                    "initials": "AF",
                    "image": "https://images.vendor.example/users/4338.494.jpg"
                },
                {
                    "name": "Ben Shaw",
                    "initials": "BS",
                    "image": "https://images.vendor.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://images.vendor.example/users/4351.538.jpg"
                },
                {
                    "name": "Cora Irving",
                    "initials": "CI",
                    "image": "https://1.gravatar.com/avatar/00000000000000000000000000000000"
                },
                {
                    "name": "Carl Bishop",
                    "initials": "CB",
                    "image": "https://images.vendor.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * Field ids and option ids are separate: field 5 and option 5 are different things, and
         * the dropdown's options use ids 1 and 5.
         */
        val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * Kept equal to the paging count in conversationsJson so that both sources give the same
         * total.
         */
        val conversationsCountJson = """
            {
                "count" : 75
            }
            """
    }
}
