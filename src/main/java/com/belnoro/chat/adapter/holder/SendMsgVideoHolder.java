/*
 * Binds one outgoing video message into a reused chat row: date, selection box, avatar, sending or
 * failure indicator, a preview image bubble and a play button. setData tags the bubble with the
 * message content, then passes that content, the holder's Handler and the Context to
 * VideoLoader.loadVideo. The Handler later shows a bitmap only if its tag matches, so a rebound
 * row keeps showing the current message. Taps on the bubble and on the play button both go to
 * onVideoClick, and selection, long-press and resend taps go to the same OnItemClickListener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.util.VideoLoader;
import com.belnoro.chat.widget.BubbleImageView;
import com.belnoro.sdk.entiy.ChatMessage;

public class SendMsgVideoHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private CheckBox checkBox;
    private BubbleImageView contentImage;

    private ImageButton playButton;

    private TextView dateView;

    private ImageView headerImage, failImage;

    private ProgressBar progressBar;

    private View rootView;


    public SendMsgVideoHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        contentImage = itemView.findViewById(R.id.chat_item_content_image);
        failImage = itemView.findViewById(R.id.chat_item_fail);
        progressBar = itemView.findViewById(R.id.chat_item_progress);
        playButton = itemView.findViewById(R.id.chat_item_video_play);

    }


    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, final ImageLoadManager imageLoadManager) {

        if (message.isShowTime) {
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
        // The tick mirrors the delete flag each bind, so a recycled row shows only this message's
        // selection.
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

        // The tag is set before loading starts so the Handler can match a result against the
        // message bound last; the content string serves as both the video source and the tag.
        contentImage.setTag(R.id.chat_item_content_image, message.getContent());
        VideoLoader.loadVideo(message.getContent(), handler, context);


        // Replaced on each bind so selection reports this message and position; isChecked() is
        // read after the toggle.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });


        // The bubble and the play button lead to the same onVideoClick call with position and
        // message.
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onVideoClick(position, message);
            }
        });

        // Returning true consumes the long press, so the bubble's click does not open the video
        // afterwards.
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });


        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onVideoClick(position, message);
            }
        });


        // A resend tap hides both indicators before handing position and message to onFailClick;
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


    /**
     * The field initializer runs before the constructor body, so the Handler exists before any
     * setData call. Without a Looper argument it uses the looper of the thread that creates the
     * holder.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what 598 for the message bound last is handled: a frame for an earlier message
            // on this reused holder has another tag. Other messages fall through and return false.
            if (msg.what == 598 && contentImage.getTag(R.id.chat_item_content_image).equals(msg.getData().getString("tag"))) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // A null bitmap with a matching tag shows the load-error image instead of a frame.
                if (bitmap == null) {
                    contentImage.setImageResource(R.mipmap.chat_img_load_error);
                    return false;
                }

                // New params sized to the bitmap's pixels replace the bubble's params; for
                // example, a 320x180 bitmap gives a 320x180 px bubble, which CENTER_CROP then
                // fills.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                contentImage.setLayoutParams(params);
                contentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                contentImage.setImageBitmap(bitmap);
            }
            // Returning false lets the Handler's own handleMessage also run.
            return false;
        }
    });
}
