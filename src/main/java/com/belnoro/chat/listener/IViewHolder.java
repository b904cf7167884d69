package com.belnoro.chat.listener;

import android.content.Context;

import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.sdk.entiy.ChatMessage;

/**
 * A chat row holder: ChatAdapter binds each message to its row through setData.
 */
public interface IViewHolder {

    /**
     * Holders are reused, so an implementation must reset every view it may have changed for an
     * earlier message.
     */
    void setData(Context context, ChatMessage message, int position, OnItemClickListener listener, ImageLoadManager imageLoadManager);
}
