/*
 * Binds one outgoing location message into a reused chat row, showing the date, selection box,
 * avatar, sending or failure indicator, and the address text taken from the message content.
 * setData refreshes the row from the ChatMessage on each bind. It replaces the click handlers so
 * they carry this bind's message and position, and forwards selection, address taps and long
 * presses to the OnItemClickListener when one is given.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.sdk.entiy.ChatMessage;

public class SendMsgLocationHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private CheckBox checkBox;

    private TextView dateView, addressView;

    private ImageView headerImage, failImage;

    private ProgressBar progressBar;

    private View rootView;


    public SendMsgLocationHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        failImage = itemView.findViewById(R.id.chat_item_fail);
        progressBar = itemView.findViewById(R.id.chat_item_progress);
        addressView = itemView.findViewById(R.id.chat_item_content_address);
    }


    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, final ImageLoadManager imageLoadManager) {

        if (message.isShowTime()) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }

        //控制显示选择按钮
        if (message.isCheck) {
            checkBox.setVisibility(View.VISIBLE);

        } else {
            checkBox.setVisibility(View.GONE);
        }
        // The tick follows the delete flag on every bind, so a recycled row shows this message's
        // selection.
        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        headerImage.setImageResource(R.mipmap.chat_client);
        int state = message.getMsgState();

        //发送中 显示加载动画
        if (state == 199 && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (state == 199 && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }
        //如果消息发送失败则 隐藏发送加载动画 显示失败按钮
        if (state == 201 && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == 201 && failImage.getVisibility() == View.GONE) {
            failImage.setVisibility(View.VISIBLE);
        }

        //如果消息发送成功则 隐藏发送失败 隐藏加载动画
        if (state == 200 && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == 200 && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }


        // The address is the raw content string; tapping it calls onLocationClick with position
        // and message.
        addressView.setText(message.getContent());

        // Replaced on each bind so selection reports this message and position; isChecked() is
        // read after the box has toggled.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLocationClick(position, message);
                }
            }
        });
        // Returning true consumes the long press even without a listener, so the address click
        // does not follow it.
        addressView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });
    }


}
