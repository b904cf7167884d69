/*
 * Binds a received text message whose body is treated as light HTML. setData sets the date, the
 * check box and the avatar, then cleans the body and renders it with Html.fromHtml in an
 * emoji-capable text view. Link taps from that view are routed to LinkClickHandler. Long presses
 * on the text and check box taps are forwarded to the item listener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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

public class AcceptMsgTextHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView agentNameText;
    private ImageView headerImage;
    private EmojiconTextView contentText;

    private View rootView;
    private TextView dateText;
    private CheckBox checkBox;

    public AcceptMsgTextHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);

        dateText = itemView.findViewById(R.id.chat_item_date);

        headerImage = itemView.findViewById(R.id.chat_item_header);

        contentText = itemView.findViewById(R.id.chat_item_content_text);

        agentNameText = itemView.findViewById(R.id.chat_item_agent_name);
    }

    @Override
    public void setData(Context context,ChatMessage message, final int position, OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // An empty body returns before anything is set, so the views and listeners keep the state
        // from whatever this holder last showed.
        if (message.getContent().equals("")) return;
        if (message.isShowTime){
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else {
            dateText.setVisibility(View.GONE);
        }
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        int headerRes = R.mipmap.chat_agent;
        if (message.isSilentAgent) headerRes = R.mipmap.chat_robot;
        headerImage.setImageResource(headerRes);

        agentNameText.setText(message.getToUserName());

        String msg = message.getContent().trim();

        // Links reported by the emoji view go to the shared LinkClickHandler together with the
        // context passed to this bind.
        contentText.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                LinkClickHandler.getInstance().handleLink(context,url);
            }
        });

        // The pattern matches a single backslash, so every backslash is removed: "\<b\>hi" becomes
        // "<b>hi".
        msg = msg.replaceAll("\\\\", "");

        // A space after "<" is removed so that "< br>" parses as a tag; "< " contains no regex
        // metacharacters, so replaceAll treats it literally.
        if (msg.contains("< "))
            msg = msg.replaceAll("< ", "<");

        Log.e("AcceptMsgTextHolder", "msg:" + msg);

        contentText.setText(Html.fromHtml(msg));

        // LinkMovementMethod lets the link spans produced by fromHtml receive taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener !=null){
                    listener.onSelect(message,checkBox.isChecked(),position);
                }
            }
        });

        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener !=null){
                    listener.onLongClick(message,v,position);
                }
                // Returning true consumes the long press whether or not a listener exists, so no
                // click is delivered after it.
                return true;
            }
        });
    }
}
