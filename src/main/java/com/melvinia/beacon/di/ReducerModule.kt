/*
 * Registers reducers and interactors as Koin factories under ReducerKey names. Most are paired
 * with a BeaconViewModel registered under the matching QualifierType name, which pulls its reducer
 * by that name. Because the reducers are factories, each view model creation gets a fresh reducer
 * instance. The conversation interactor also takes an AttachmentDispatcher from its own named
 * factory.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentDispatcher
import com.melvinia.beacon.internal.domain.article.ArticleReducer
import com.melvinia.beacon.internal.domain.config.ConfigInteractor
import com.melvinia.beacon.internal.domain.conversation.ConversationInteractor
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyFormReducer
import com.melvinia.beacon.internal.domain.conversations.ConversationsInteractor
import com.melvinia.beacon.internal.domain.message.SendMessageReducer
import com.melvinia.beacon.internal.domain.search.SearchReducer
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsReducer
import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal val ReducerModule: Module.() -> Unit = {
  factory<ConfigInteractor>(named(ReducerKey.CONFIG_REDUCER.name)) {
    ConfigInteractor(get(), get())
  }

  viewModel<BeaconViewModel>(named(QualifierType.CONFIG.name)) {
    // The qualifier string must equal the name used by the factory above; a mismatch only shows up
    // as a failure when this view model is resolved.
    BeaconViewModel(reducer = get(named(ReducerKey.CONFIG_REDUCER.name)))
  }

  factory<SuggestionsReducer>(named(ReducerKey.SUGGESTIONS_REDUCER.name)) {
    // The positional get() is resolved by the parameter type of the constructor.
    SuggestionsReducer(get())
  }

  viewModel<BeaconViewModel>(named(QualifierType.SUGGESTIONS.name)) {
    BeaconViewModel(reducer = get(named(ReducerKey.SUGGESTIONS_REDUCER.name)))
  }

  factory<SearchReducer>(named(ReducerKey.SEARCH_REDUCER.name)) {
    SearchReducer(get(), get())
  }

  viewModel<BeaconViewModel>(named(QualifierType.SEARCH.name)) {
    BeaconViewModel(reducer = get(named(ReducerKey.SEARCH_REDUCER.name)))
  }

  factory<SendMessageReducer>(
    named(ReducerKey.SEND_MESSAGE_REDUCER.name)
  ) {
    SendMessageReducer(
      datastore = get(),
      loadMessageFormUseCase = get(),
      sendMessageUseCase = get()
    )
  }

  viewModel<BeaconViewModel>(named(QualifierType.SEND_MESSAGE.name)) {
    BeaconViewModel(
      reducer = get(named(ReducerKey.SEND_MESSAGE_REDUCER.name))
    )
  }

  factory<ArticleReducer>(named(ReducerKey.ARTICLE_REDUCER.name)) {
    ArticleReducer(
      repository = get(),
      datastore = get()
    )
  }

  viewModel<BeaconViewModel>(named(QualifierType.ARTICLE.name)) {
    BeaconViewModel(reducer = get(named(ReducerKey.ARTICLE_REDUCER.name)))
  }

  factory<ConversationsInteractor>(named(ReducerKey.CONVERSATIONS_REDUCER.name)) {
    ConversationsInteractor(get(), get())
  }

  viewModel<BeaconViewModel>(named(QualifierType.CONVERSATIONS.name)) {
    BeaconViewModel(reducer = get(named(ReducerKey.CONVERSATIONS_REDUCER.name)))
  }

  factory<AttachmentDispatcher>(named(ReducerKey.ATTACHMENT_REDUCER.name)) {
    // AttachmentDispatcher has no view model; within this module its only named consumer is
    // ConversationInteractor below.
    AttachmentDispatcher(
      service = get()
    )
  }

  factory<ConversationInteractor>(named(ReducerKey.CONVERSATION_REDUCER.name)) {
    // attachmentDispatcher must pass the ATTACHMENT_REDUCER qualifier, since AttachmentDispatcher
    // is registered only under that name and an unqualified get() would not match it.
    ConversationInteractor(
      repository = get(),
      attachmentDispatcher = get(named(ReducerKey.ATTACHMENT_REDUCER.name)),
      storage = get()
    )
  }

  viewModel<BeaconViewModel>(named(QualifierType.CONVERSATION.name)) {
    BeaconViewModel(reducer = get(named(ReducerKey.CONVERSATION_REDUCER.name)))
  }

  factory<ReplyFormReducer>(named(ReducerKey.COMPOSE_REPLY_REDUCER.name)) {
    ReplyFormReducer(
      sendReplyUseCase = get(),
      datastore = get(),
      draftsProvider = get()
    )
  }

  viewModel<BeaconViewModel>(named(QualifierType.COMPOSE_REPLY.name)) {
    // All these view models share the BeaconViewModel type, so the QualifierType name is the only
    // thing separating the definitions, and a request without a qualifier cannot select one.
    BeaconViewModel(reducer = get(named(ReducerKey.COMPOSE_REPLY_REDUCER.name)))
  }
}
