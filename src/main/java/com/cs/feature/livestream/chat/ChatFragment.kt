/*
 * Shows either one chat's messages with an input box, or a list of channels of one type, depending
 * on whether a chatId argument is present. Both chat view models come from one
 * MessageListViewModelFactory built for the channel id "type:chatId". They are reached only in
 * chat mode, so they are created only when a chat id exists. In list mode, a channel tap opens
 * that chat through the app router. The header's clicks navigate up.
 */
package com.cs.feature.livestream.chat

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cs.feature.livestream.R
import com.cs.feature.livestream.databinding.FragmentChatBinding
import com.cs.ui.CSFragment
import com.cs.ui.route.AppRouter
import com.getstream.sdk.chat.viewmodel.MessageInputViewModel
import com.getstream.sdk.chat.viewmodel.messages.MessageListViewModel
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import io.getstream.chat.android.ui.message.input.viewmodel.MessageInputViewModelBinding
import io.getstream.chat.android.ui.message.list.viewmodel.MessageListViewModelBinding
import io.getstream.chat.android.ui.message.list.viewmodel.factory.MessageListViewModelFactory
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Chat (arguments channel, a channel type, and chatId): the chat [chatId] of that type, or without
 * one the list of the type's chats, a tap opening one.
 */
@AndroidEntryPoint(CSFragment::class)
class ChatFragment : Hilt_ChatFragment(R.layout.fragment_chat) {

    @Inject
    lateinit var appRouter: AppRouter

    /**
     * Defaults to messaging when the channel argument is missing.
     */
    private val channel by lazy { requireArguments().getString("channel") ?: "messaging" }
    private val chatId by lazy { requireArguments().getString("chatId") }
    /**
     * The combined id, such as messaging:abc, is used only in chat mode, so a missing chatId never
     * reaches the factory.
     */
    private val chatFactory by lazy { MessageListViewModelFactory("$channel:$chatId") }
    private val messageListViewModel by viewModels<MessageListViewModel> { chatFactory }
    private val messageInputViewModel by viewModels<MessageInputViewModel> { chatFactory }
    private val binding by viewBinding(FragmentChatBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collected in the view's lifecycle scope, so header clicks stop being handled once the
        // view is destroyed.
        binding.chatHeader.clicks.onEach { findNavController().navigateUp() }.launchIn(viewLifecycleOwner.lifecycleScope)
        val isChat = chatId != null
        binding.chatChannels.isVisible = !isChat
        binding.chatMessages.isVisible = isChat
        binding.chatInput.isVisible = isChat
        if (isChat) {
            MessageListViewModelBinding.bind(messageListViewModel, binding.chatMessages, viewLifecycleOwner)
            MessageInputViewModelBinding.bind(messageInputViewModel, binding.chatInput, viewLifecycleOwner)
        } else {
            binding.chatChannels.setChannels(channel)
            // Keeps the part after the first colon, so messaging:abc opens abc. A string without a
            // colon is passed on whole.
            binding.chatChannels.setChannelItemClickListener { appRouter.launchChat(it.substringAfter(':')) }
        }
    }
}
