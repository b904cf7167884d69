/*
 * These callbacks are what the chat row holders call when the user acts on a message. Most of them
 * pass the row's position with the message, so the screen can find and refresh that row.
 */
package com.belnoro.chat.listener;

import android.view.View;

import com.belnoro.sdk.entiy.ChatMessage;

/**
 * What the chat rows report to the screen.
 */
public interface OnItemClickListener {

    void onImageClick(View view, int position, ChatMessage message);

    void onFailClick(int position, ChatMessage message);

    void onVideoClick(int position, ChatMessage message);

    void onVideoReload(int position, ChatMessage message);

    void onLocationClick(int position, ChatMessage message);

    void onSubmitSatisfaction(ChatMessage message, int index, int state);

    void onWeblinkClick(int position, ChatMessage message);

    /**
     * This callback and onRebootRelateQuestionClick receive only a piece of text, with no message
     * or row.
     */
    void onMoreAnswerClick(String content);

    void onDocPreviewClick(ChatMessage message);

    void onLongClick(ChatMessage message, View view, int position);

    void onSelect(ChatMessage message, boolean selected, int position);

    void onRebootEvl(ChatMessage message, boolean acceptZrg, int position);

    void onRebootZrg(ChatMessage message, int position);

    void onRebootRelateQuestionClick(String content);
}
