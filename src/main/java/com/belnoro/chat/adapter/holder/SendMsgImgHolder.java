/*
 * Binds one outgoing image message into a reused chat row: selection box, failure icon, upload
 * progress drawn on the image bubble, date, avatar and the picture itself. setData tags the bubble
 * with the message content and asks Glide for a center-cropped bitmap. When the bitmap arrives, it
 * is scaled on the disk IO pool and posted to the holder's Handler with what 19 and the same tag.
 * The Handler runs on the looper of the thread that built the holder. It applies the bitmap and
 * resizes the bubble only if the tag still matches, so a row rebound to another message during
 * loading is not overwritten.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.BitmapUtils;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.BubbleImageView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.PoolThreads;

public class SendMsgImgHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private CheckBox checkBox;
    private ImageView headerImage, failImage;

    private BubbleImageView contentImage;

    private TextView dateView;

    private View rootView;


    /**
     * Created in the constructor with no Looper argument, so it uses the constructing thread's
     * looper; it receives the scaled bitmaps from the background task in setData.
     */
    private Handler handler;


    public SendMsgImgHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerImage = itemView.findViewById(R.id.chat_item_header);
        contentImage = itemView.findViewById(R.id.chat_item_content_image);
        failImage = itemView.findViewById(R.id.chat_item_fail);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 19) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        return false;
                    }

                    // The tag travels in the message's data bundle. The bubble is sized to the
                    // bitmap's pixel width and height only when the tag still equals the content
                    // of the latest bind; for example, a 240x320 bitmap gives a 240x320 px bubble.
                    String tag = bundle.getString("tag");
                    if (contentImage.getTag(R.id.chat_item_content_image).equals(tag)) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();
                        params.width = bitmap.getWidth();
                        params.height = bitmap.getHeight();
                        contentImage.setLayoutParams(params);
                        contentImage.setImageBitmap(bitmap);
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well.
                return false;
            }
        });

    }


    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, final ImageLoadManager imageLoadManager) {

        //控制显示选择按钮
        if (message.isCheck) {
            checkBox.setVisibility(View.VISIBLE);

        } else {
            checkBox.setVisibility(View.GONE);
        }
        // Ticked state follows the delete flag on each bind, so a recycled row does not keep an
        // old selection.
        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        // State 201 touches only the failure icon; the progress drawn on the bubble is left as it
        // was.
        if (message.getMsgState() == 201 && failImage.getVisibility() == View.GONE) {
            failImage.setVisibility(View.VISIBLE);
        }
        //发送中 隐藏失败图标 更新进度
        if (message.getMsgState() == 199) {
            if (failImage.getVisibility() == View.VISIBLE) {
                failImage.setVisibility(View.GONE);
            }
            // Progress is the percentage of bytes sent, truncated by integer division: 1,000 of
            // 3,000 gives 33. The zero check keeps an unknown total from dividing by zero.
            if (0L != message.getTotalLength()) {
                contentImage.setProgress((int) (message.getCurrentlength() * 100 / message.getTotalLength()));

            }
        }
        //如果消息发送成功则 隐藏发送失败 进度设为100
        if (message.getMsgState() == 200) {
            if (failImage.getVisibility() == View.VISIBLE) {
                failImage.setVisibility(View.GONE);
            }
            contentImage.setProgress(100);
        }
        if (message.isShowTime()) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }

        headerImage.setImageResource(R.mipmap.chat_client);

        // The content string is both the Glide source and the tag naming which message the bubble
        // currently shows. It is set before loading so a late result can be compared against it.
        final String content = message.getContent();
        contentImage.setTag(R.id.chat_item_content_image, content);
        // setResource is overridden without calling super, so Glide never puts the bitmap in the
        // view itself; the base target still shows the placeholder and, on failure, the error
        // image. With thumbnail(0.1f) the callback can run for the small thumbnail before the full
        // image, so the bubble may be sized twice.
        Glide.with(context).load(content).asBitmap().centerCrop().dontAnimate().dontTransform().thumbnail(0.1f).error(R.mipmap.chat_img_load_error).placeholder(R.drawable.chat_image_placeholder).into(new BitmapImageViewTarget(contentImage) {
            @Override
            protected void setResource(final Bitmap resource) {
                final String contentTag = (String) contentImage.getTag(R.id.chat_item_content_image);
                if (resource == null)
                    return;

                // Skips the work when the holder has been rebound to other content since the load
                // began; this comparison ignores case, while the Handler's later check does not.
                if (contentTag.equalsIgnoreCase(content)) {
                    // Scaling runs off the main thread on the disk IO pool, and the result comes
                    // back through handler because views may only be touched on the UI thread.
                    PoolThreads.getDiskIOExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap scaleBitmap = BitmapUtils.scaleToThumbnail(BitmapUtils.scaleToFit(resource, context),context);
                            Message msg = Message.obtain();
                            msg.obj = scaleBitmap;
                            msg.what = 19;
                            //传值 告知图片状态 防止图片状态错乱导致UI界面重新刷新
                            Bundle bundle = new Bundle();
                            bundle.putString("tag", content);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    });
                }
            }
        });

        // Replaced on every bind so the report carries this bind's message and position; the box
        // has already toggled when onClick runs.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });


        // Returning true consumes the long press, so the image click does not fire after it.
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(message, v, position);
                }
                return true;
            }
        });

        // The image tap passes the tapped view along with position and message, for example to
        // anchor a preview.
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener == null) {
                    return;
                }
                listener.onImageClick(view, position, message);
            }
        });


        // Hides the failure icon before handing position and message to onFailClick; with no
        // listener the tap does nothing.
        failImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }

                failImage.setVisibility(View.GONE);
                listener.onFailClick(position, message);
            }
        });
    }
}
