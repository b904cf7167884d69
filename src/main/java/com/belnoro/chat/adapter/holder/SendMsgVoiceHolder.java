/*
 * Binds one outgoing voice message into a reused list row: the date header, the multi-select
 * checkbox, the speaker animation, the duration text, a default avatar, the sending spinner or
 * failure icon, and a fixed-size bubble. Every bind reassigns the click handlers, so each one
 * captures the current message and position. Bubble taps go to the VoicePlayer instance, while
 * selection, long press and retry go to the OnItemClickListener passed in, when it is not null.
 * Because rows are reused, most views are set in both directions on each bind instead of relying
 * on layout defaults.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import com.belnoro.chat.util.DurationFormat;
import com.belnoro.chat.util.VoicePlayer;
import com.belnoro.chat.widget.BubbleLinearLayout;
import com.belnoro.sdk.entiy.ChatMessage;

/**
 * 已录音消息
 */

public class SendMsgVoiceHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private final TextView dateView;
    private final ImageView headerView;
    private final View rootView;
    private final CheckBox checkBox;
    private final BubbleLinearLayout contentLayout;
    /**
     * Fetched once in the constructor and changed on every bind; the cast requires the bubble's
     * parent to be a RelativeLayout, otherwise construction throws ClassCastException.
     */
    private final RelativeLayout.LayoutParams contentLayoutParams;
    private final ImageView failView;
    private final ProgressBar progressBar;
    private final ImageView voiceView;  //扬声器（语音控件）
    private final TextView voiceTimeView;


    public SendMsgVoiceHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        voiceTimeView = itemView.findViewById(R.id.chat_item_voice_time);    //语音的时间
        dateView = itemView.findViewById(R.id.chat_item_date);   //消息的日期和时间
        headerView = itemView.findViewById(R.id.chat_item_header);   //头像
        voiceView = itemView.findViewById(R.id.chat_item_voice);    //语音ICON(扬声器)
        failView = itemView.findViewById(R.id.chat_item_fail);  //发送失败时的图标
        progressBar = itemView.findViewById(R.id.chat_item_progress); //加载时的菊花

        contentLayout = itemView.findViewById(R.id.chat_item_layout_content);
        contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {

        if (message.isShowTime) {   //是否展示时间
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
            // The text is cleared too, so a reused row holds no stale timestamp.
            dateView.setText("");
        }

        // isCheck only controls whether the checkbox is shown, while isDelete below sets its
        // ticked state; both are applied on every bind because the row may have shown another
        // message before.
        if (message.isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (message.isDelete) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // The icon is animated only if its drawable is an AnimationDrawable. For any
        // voicePlayState other than 536 the animation is stopped and rewound to its first frame,
        // so a reused row never shows a half-played speaker.
        if (message.voicePlayState == 536) {  //播放中
            Drawable drawable = voiceView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.start();
            }
        } else {
            Drawable drawable = voiceView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
        }
        voiceTimeView.setText(DurationFormat.format(message.getVoiceTime()));
        headerView.setImageResource(R.mipmap.chat_client);  //访客默认头像
        // Each status check changes a view only when it is in the opposite state; a status other
        // than 199, 200 or 201 leaves the spinner and failure icon as the reused row had them.
        int status = message.getMsgState();
        // 199: 发送中, 200: 发送成功, 201: 发送失败
        if (status == 199) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (failView.getVisibility() == View.VISIBLE) {
                failView.setVisibility(View.GONE);
            }
        }
        if (status == 201) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (status == 201) {
            if (failView.getVisibility() == View.GONE) {
                failView.setVisibility(View.VISIBLE);
            }
        }
        if (status == 200) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        if (status == 200) {
            if (failView.getVisibility() == View.VISIBLE) {
                failView.setVisibility(View.GONE);
            }
        }

        // A 120 by 48 dp size is converted to pixels for the screen density, written into the
        // cached params, and reapplied with setLayoutParams so the bubble is measured again.
        int width = DensityUtil.dpToPx(context, 120.0F);   //语音气泡固定尺寸
        int height = DensityUtil.dpToPx(context, 48.0F);
        contentLayoutParams.width = width;
        contentLayoutParams.height = height;
        contentLayout.setLayoutParams(contentLayoutParams);

        // A CheckBox toggles before its click listener runs, so isChecked() here reports the new
        // state; position is the value captured at this bind.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });


        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoicePlayer.getInstance().play(voiceView, message);
            }
        });
        // Returning true consumes the long press, so the bubble's click listener does not also
        // start playback.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });

        // Both indicators are hidden before the retry callback, and the row shows neither until a
        // later bind applies the new status; with no listener the tap only hides them.
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onFailClick(position, message);
                }
            }
        });
    }

}
