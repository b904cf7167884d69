/*
 * Shows a divider row in the chat list whose label is the message content, unchanged. The
 * listener, position and image loader passed to setData are ignored, so the row reacts to no taps
 * and does no formatting of its own.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;

/**
 * 历史记录分割线
 */
public class SystemHistoryNoticeHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private final TextView textView;

    public SystemHistoryNoticeHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.item_history_tv);
    }

    @Override
    public void setData(Context context, ChatMessage chatMessage, int itemPosition, OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        textView.setText(chatMessage.getContent());
    }
}
