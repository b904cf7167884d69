/*
 * Shows a system row about queue waiting: the message content is inserted as the number of minutes
 * into a fixed Chinese sentence telling the user they still have to wait that many minutes.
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
 * 排队等待时间提示
 */

public class SystemNoticeHolder extends RecyclerView.ViewHolder implements IViewHolder {


    private final TextView textView;

    public SystemNoticeHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.item_system_notice_tv);
    }

    @Override
    public void setData(Context context, ChatMessage chatMessage, int itemPosition, OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // Content is concatenated as it is, so content 5 yields the sentence with 5 minutes, and a
        // null content is printed as the word null.
        textView.setText("当前咨询人数过多，预计您还需要等待" + chatMessage.getContent() + "分钟");
    }
}
