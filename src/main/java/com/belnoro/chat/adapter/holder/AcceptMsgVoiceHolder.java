/*
 * Binds a received voice message as a fixed-size bubble with an animated speaker icon and a
 * duration label. setData syncs the icon animation with the message's play state. When the message
 * state is 200, it reads the clip length with a throwaway MediaPlayer, then sizes the bubble.
 * Tapping the bubble hands the icon view and the message to the shared VoicePlayer, while check
 * box taps and long presses go to the item listener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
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

import java.io.IOException;

public class AcceptMsgVoiceHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView agentNameText;
    private ImageView headerImage;
    private ImageView voiceImage;
    private TextView voiceTimeText;

    private BubbleLinearLayout contentLayout;
    /**
     * Taken once from the bubble in the constructor and reused on every bind to apply the fixed
     * size.
     */
    private RelativeLayout.LayoutParams layoutParams;

    private View rootView;
    private TextView dateText;
    private CheckBox checkBox;


    public AcceptMsgVoiceHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        voiceTimeText = itemView.findViewById(R.id.chat_item_voice_time);

        dateText = itemView.findViewById(R.id.chat_item_date);

        headerImage = itemView.findViewById(R.id.chat_item_header);
        voiceImage = itemView.findViewById(R.id.chat_item_voice);

        contentLayout = itemView.findViewById(R.id.chat_item_layout_content);
        agentNameText = itemView.findViewById(R.id.chat_item_agent_name);
        layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(Context context, final ChatMessage message, final int position, OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        if (message.isShowTime){
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else {
            dateText.setVisibility(View.GONE);
            dateText.setText("");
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

        int state = message.getMsgState();
        // Play state 536 starts the icon's frame animation. Any other value stops it and rewinds
        // to frame 0, so a recycled holder does not keep animating for a message that is not
        // playing. Nothing happens if the icon's drawable is not an AnimationDrawable.
        if (message.voicePlayState == 536) {
            Drawable drawable = voiceImage.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        } else {
            Drawable drawable = voiceImage.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
                ((AnimationDrawable) drawable).selectDrawable(0);
            }
        }

        // Only state 200 updates the duration label; for any other state it keeps whatever text it
        // had. prepare() is synchronous, so the bind waits until the source at the content path or
        // URL is ready.
        if (state == 200) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(message.getContent());
                mediaPlayer.prepare();
                // getDuration returns milliseconds, which DurationFormat turns into the label
                // text.
                int duration = mediaPlayer.getDuration();
                // the player only serves to read the duration
                mediaPlayer.release();
                voiceTimeText.setText(DurationFormat.format(duration));
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                voiceTimeText.setText("");
            }
        }

        int headerRes = R.mipmap.chat_agent;
        if (message.isSilentAgent) headerRes = R.mipmap.chat_robot;

        headerImage.setImageResource(headerRes);

        agentNameText.setText(message.getToUserName());

        // Every voice bubble gets the same 120x48 dp size regardless of clip length, converted to
        // pixels by DensityUtil.dpToPx.
        layoutParams.width = DensityUtil.dpToPx(context, 120.0F);
        layoutParams.height = DensityUtil.dpToPx(context, 48.0F);
        contentLayout.setLayoutParams(layoutParams);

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
                // The tap goes straight to the VoicePlayer singleton with the icon view and the
                // message, bypassing the item listener.
                VoicePlayer.getInstance().play(voiceImage, message);
            }
        });

        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                // Returning true consumes the long press, so no tap, and with it no playback,
                // follows.
                return true;
            }
        });
    }

}
