/*
 * Binds one outgoing text message into a reused chat row: date, selection box, avatar, sending or
 * failure indicator, and the message body in an EmojiconTextView with tappable links. setData
 * refreshes those views from the ChatMessage and routes link taps to the shared LinkClickHandler
 * with the bind's Context. It also replaces the selection, resend and long-press handlers so they
 * report this bind's message and position to the OnItemClickListener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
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
import com.belnoro.chat.ui.helper.LinkClickHandler;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;

public class SendMsgTextHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private CheckBox checkBox;
    private EmojiconTextView contentView;

    private TextView dateView;

    private ImageView headerImage, failImage;

    private ProgressBar progressBar;

    private View rootView;


    public SendMsgTextHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        contentView = itemView.findViewById(R.id.tv_content);
        failImage = itemView.findViewById(R.id.chat_item_fail);
        progressBar = itemView.findViewById(R.id.chat_item_progress);

    }


    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, final ImageLoadManager imageLoadManager) {

        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }

        //控制显示选择按钮
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);

        } else {
            checkBox.setVisibility(View.GONE);
        }
        // The tick mirrors the delete flag on every bind, so a reused row drops the previous
        // message's selection.
        if (message.isDelete) {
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

        // Leading and trailing whitespace is removed before display, so "  hi " shows as "hi".
        String content = message.getContent().trim();

        // Each bind installs a new link listener that passes the tapped link and this bind's
        // context to the LinkClickHandler singleton.
        contentView.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(String link) {
                LinkClickHandler.getInstance().handleLink(context, link);
            }
        });
        contentView.setText(content);
        //处理超链接
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        // Replaced per bind so the report carries this message and position; the box has already
        // toggled when onClick runs.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        // Unlike the other holders, the indicators are cleared only when a listener exists; then
        // position and message go to onFailClick.
        failImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    failImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    listener.onFailClick(position, message);
                }
            }
        });
        // Returning true consumes the long press, so it does not also count as a tap on a link or
        // the text.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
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
