/*
 * Binds a received video message as a thumbnail with a play button. The message's integer state
 * picks the view: 199 shows a loading image, 201 an error image, and 200 shows the play button and
 * asks VideoLoader for a frame. That frame comes back asynchronously to this holder's Handler.
 * Because holders are recycled, the content view is tagged with the message content at bind time,
 * and the Handler drops frames whose tag no longer matches. Taps on the thumbnail or the play
 * button choose between reload, play and a loading toast using the same state, as read at bind
 * time.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.util.VideoLoader;
import com.belnoro.chat.widget.BubbleImageView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;

public class AcceptMsgVideoHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private ImageView headerImage;
    private BubbleImageView contentImage;
    private ImageButton playButton;

    private CheckBox checkBox;
    private View rootView;
    private TextView dateText;
    private TextView agentNameText;
    private Context context;

    /**
     * Built with the constructing thread's looper, so frames posted by VideoLoader are applied on
     * that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // A frame for a message this reused holder no longer shows has another tag and is dropped.
            if (msg.what == 598 && contentImage.getTag(R.id.chat_item_content_image).equals(msg.getData().getString("tag"))) {
                final Bitmap bitmap = (Bitmap) msg.obj;
                // When AppUtil.checkNull reports the frame missing, the thumbnail shows the error
                // image and the play button is hidden.
                if (AppUtil.checkNull(bitmap)) {
                    playButton.setVisibility(View.GONE);
                    contentImage.setImageResource(R.mipmap.chat_img_load_error);
                } else {
                    // The image view is resized to the frame's pixel size, so a 320x180 frame
                    // gives a 320x180 view, and it is drawn with CENTER_CROP.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    contentImage.setLayoutParams(layoutParams);
                    contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    contentImage.setImageBitmap(bitmap);
                }
            }
            // Returning false lets Handler go on to its own handleMessage after this callback.
            return false;
        }
    });

    public AcceptMsgVideoHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateText = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        contentImage = itemView.findViewById(R.id.chat_item_content_image);
        playButton = itemView.findViewById(R.id.chat_item_video_play);
        agentNameText = itemView.findViewById(R.id.chat_item_agent_name);
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        this.context = context;
        if (message.isShowTime()) {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        } else {
            dateText.setVisibility(View.GONE);
        }
        if (message.isCheck) {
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
        final int msgState = message.getMsgState();
        // The tag is set before any load starts, so the Handler can compare a frame arriving later
        // with the message this holder currently shows.
        contentImage.setTag(R.id.chat_item_content_image, message.getContent());

        // Any state other than 199, 200 or 201 changes neither the image nor the play button,
        // leaving what the previous bind set.
        if (msgState == 199) {
            playButton.setVisibility(View.GONE);
            contentImage.setImageResource(R.mipmap.chat_video_loading);
        }
        if (msgState == 200) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackgroundResource(R.drawable.chat_pv_click_play_selector);

            // Only state 200 starts a load; its frame arrives later through handler.
            VideoLoader.loadVideo(message.getContent(), handler, context);
        }
        if (msgState == 201) {
            playButton.setVisibility(View.GONE);
            contentImage.setImageResource(R.mipmap.chat_img_load_error);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                // msgState is the value read at bind time, so a change to the message's state
                // affects taps only after the holder is bound again.
                if (msgState == 201) {
                    listener.onVideoReload(position, message);
                }
                if (msgState == 200) {
                    listener.onVideoClick(position, message);
                }
                if (msgState == 199) {
                    Toast.makeText(context, "正在努力加载中", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Dispatches the same way as a thumbnail tap, with debug logging of the message and its
        // state.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                if (msgState == 201) {
                    listener.onVideoReload(position, message);
                }
                Log.e("setOnClickListener", message.toString());
                Log.e("setOnClickListener", msgState + "");
                if (msgState == 200) {
                    Log.e("setOnClickListener", "setOnClickListener");
                    listener.onVideoClick(position, message);
                }
                if (msgState == 199) {
                    Toast.makeText(context, "正在努力加载中", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
