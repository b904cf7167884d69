package com.belnoro.chat.listener;

import com.belnoro.sdk.entiy.ChatMessage;

/**
 * Takes a message the user composed (text, emoji, picture, voice...) to be sent.
 */
public interface IChatMessage {

    /**
     * The message arrives already built. The implementer decides how and when it is sent.
     */
    void chatMessage(ChatMessage msg);
}
