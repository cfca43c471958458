/*
 * Starts the app's Koin graph and checks each screen's wiring. For every screen qualifier, the
 * BeaconViewModel bound under that qualifier's name must hold the expected reducer or interactor.
 * The remote data source binding must resolve to its concrete implementation.
 */
package com.main

import com.melvinia.beacon.di.KoinBootstrap
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.api.BeaconRemoteDataSourceImpl
import com.melvinia.beacon.internal.domain.article.ArticleReducer
import com.melvinia.beacon.internal.domain.config.ConfigInteractor
import com.melvinia.beacon.internal.domain.conversation.ConversationInteractor
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyFormReducer
import com.melvinia.beacon.internal.domain.conversations.ConversationsInteractor
import com.melvinia.beacon.internal.domain.message.SendMessageReducer
import com.melvinia.beacon.internal.domain.search.SearchReducer
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsReducer
import com.melvinia.beacon.internal.store.BeaconViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own Koin graph, started as the app's entry points start it. */
@RunWith(RobolectricTestRunner::class)
class KoinGraphTest {

    /**
     * This one test covers every screen qualifier, by checking the map against the whole enum.
     */
    @Test
    fun everyScreenViewModelGetsItsReducerAndTheApiIsTheRemoteDataSource() {
        AppDriver.server // the API hosts are read once per JVM: point them at the stand-in first
        KoinBootstrap.start(RuntimeEnvironment.getApplication())
        // The !! fails the test if start left no application in place.
        val koin = KoinBootstrap.application!!.koin
        val reducers = mapOf(
            QualifierType.CONFIG to ConfigInteractor::class, QualifierType.SUGGESTIONS to SuggestionsReducer::class,
            QualifierType.SEARCH to SearchReducer::class, QualifierType.SEND_MESSAGE to SendMessageReducer::class,
            QualifierType.ARTICLE to ArticleReducer::class, QualifierType.CONVERSATIONS to ConversationsInteractor::class,
            QualifierType.CONVERSATION to ConversationInteractor::class, QualifierType.COMPOSE_REPLY to ReplyFormReducer::class
        )
        // The map has to name every QualifierType, so a new screen type fails here until its
        // reducer is added to the map.
        assertEquals(QualifierType.values().toSet(), reducers.keys)
        // The reducer is read through reflection from the field declared on BeaconViewModel, with
        // access checks turned off.
        val reducerField = BeaconViewModel::class.java.getDeclaredField("reducer").apply { isAccessible = true }
        for ((screen, reducer) in reducers) {
            // Each view model is looked up by a qualifier made from the enum constant's name.
            val viewModel = koin.get<BeaconViewModel>(named(screen.name))
            // isInstance lets a subclass of the expected reducer pass as well.
            assertTrue(screen.name, reducer.isInstance(reducerField.get(viewModel)))
        }
        assertTrue(koin.get<BeaconRemoteDataSource>() is BeaconRemoteDataSourceImpl)
    }
}
