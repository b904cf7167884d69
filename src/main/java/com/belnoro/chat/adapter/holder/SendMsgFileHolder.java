/*
 * Binds one outgoing file message into a reused chat row. It fills in the date, the selection box
 * and the avatar, picks a type icon from the message type string, and sets the file name and the
 * sending or failure indicators. The constructor looks up each child view once. The adapter then
 * calls setData on each bind, which rewrites the row from the ChatMessage and installs fresh click
 * handlers that capture that bind's message and position. Selection, preview, long-press and
 * resend taps are all forwarded to the OnItemClickListener, and each is ignored when it is null.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.base.util.DensityUtil;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.BubbleLinearLayout;
import com.belnoro.sdk.entiy.ChatMessage;

public class SendMsgFileHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private CheckBox checkBox;

    private TextView dateView, fileName;

    private ImageView headerImage, failImage, fileIcon;

    private ProgressBar progressBar;

    private View rootView;

    /**
     * Layout params of the content bubble, fetched once in the constructor and changed in place on
     * every bind; the cast requires the bubble's parent to be a RelativeLayout.
     */
    private RelativeLayout.LayoutParams contentParams;
    private BubbleLinearLayout contentLayout;


    public SendMsgFileHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        fileIcon = itemView.findViewById(R.id.chat_item_icon);
        fileName = itemView.findViewById(R.id.chat_item_filename);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        failImage = itemView.findViewById(R.id.chat_item_fail);
        progressBar = itemView.findViewById(R.id.chat_item_progress);
        contentLayout = itemView.findViewById(R.id.chat_item_layout_content);
        contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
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
        // The checked state mirrors the message's delete flag on every bind, so a recycled row
        // never keeps the previous message's tick.
        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        headerImage.setImageResource(R.mipmap.chat_client);
        String msgType = message.getMsgType();
        fileName.setText(message.getSource());
        int state = message.getMsgState();

        // Starts at 0, so a type other than the five strings below passes 0 to setImageResource;
        // the strings are distinct, so at most one of the independent checks matches.
        int fileIconRes = 0;
        if (msgType.equals("ppt")) {
            fileIconRes = R.mipmap.chat_ppt_icon;
        }
        if (msgType.equals("word")) {
            fileIconRes = R.mipmap.chat_word_icon;
        }
        if (msgType.equals("excel")) {
            fileIconRes = R.mipmap.chat_excel_icon;
        }
        if (msgType.equals("pdf")) {
            fileIconRes = R.mipmap.chat_pdf_icon;
        }
        if (msgType.equals("txt")) {
            fileIconRes = R.mipmap.chat_text_icon;
        }
        fileIcon.setImageResource(fileIconRes);


        headerImage.setImageResource(R.mipmap.chat_client);
        // Logs the raw state at error level on every bind.
        Log.e("SendMsgFileHolder", "messageState:" + state);
        //发送中 显示加载动画 隐藏失败图标
        if (state == 199) {
            progressBar.setVisibility(View.VISIBLE);
            failImage.setVisibility(View.GONE);
        }

        //发送失败 显示失败图标 隐藏加载动画
        if (state == 201) {
            failImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        //发送成功 隐藏失败图标 隐藏加载动画
        if (state == 200) {
            progressBar.setVisibility(View.GONE);
            failImage.setVisibility(View.GONE);
        }
        // A state other than 199, 200 or 201 leaves both indicators as the last bind set them. The
        // bubble is then set to wrap its width, with a height from DensityUtil.dpToPx for 48, and
        // setLayoutParams applies the changed params.
        contentParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        contentParams.height = DensityUtil.dpToPx(context, 48.0f);
        contentLayout.setLayoutParams(contentParams);


        // Handlers are replaced on each bind so they report this bind's message and position; by
        // the time onClick runs the box has already toggled, so isChecked() gives the new state.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });
        // Tapping the bubble hands the message to onDocPreviewClick.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }

                listener.onDocPreviewClick(message);
            }
        });


        // Returning true consumes the long press even with no listener, so the bubble's click does
        // not also fire afterwards.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });


        // A resend tap hides both indicators before passing position and message to onFailClick;
        // with no listener nothing changes.
        failImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }

                failImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                listener.onFailClick(position, message);
            }
        });
    }


}
