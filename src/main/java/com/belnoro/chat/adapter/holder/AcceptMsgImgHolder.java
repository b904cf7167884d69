/*
 * Binds a received image message into a chat row. setData stores the message content as a tag on
 * the image view and asks Glide to load that content as a bitmap. When a bitmap arrives, it is
 * scaled on the disk IO executor. The scaled copy comes back through messageHandler, which resizes
 * the view to the bitmap and shows it. The tag, rewritten on each bind, is the state the Glide
 * callback and the handler share: both compare against it so results meant for an earlier message
 * are dropped after the row is recycled.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class AcceptMsgImgHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView dateView;
    private ImageView headerView;
    private CheckBox checkBox;
    private BubbleImageView contentImage;
    private TextView agentNameView;
    private Handler messageHandler;


    public AcceptMsgImgHolder(View view){
        super(view);
        checkBox = view.findViewById(R.id.chat_item_check);
        this.rootView = view.findViewById(R.id.chat_item_rootview);
        dateView = view.findViewById(R.id.chat_item_date);
        headerView = view.findViewById(R.id.chat_item_header);
        contentImage = view.findViewById(R.id.chat_item_content_image);
        agentNameView = view.findViewById(R.id.chat_item_agent_name);

        // A Handler built without a Looper uses the looper of the thread that constructs it, so
        // results from the disk IO executor are applied there. what == 20 marks a scaled bitmap,
        // applied only while the tag still holds the content it was scaled for.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 20 && contentImage.getTag(R.id.chat_item_content_image).equals(msg.getData().getString("tag"))){
                    Bitmap bitmap = (Bitmap) msg.obj;
                    RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentImage.getLayoutParams();
                    // The view is sized to the scaled bitmap's exact pixel dimensions, so the
                    // bubble size is decided by the BitmapUtils scaling and not by the layout
                    // file.
                    contentLayoutParams.width = bitmap.getWidth();
                    contentLayoutParams.height = bitmap.getHeight();
                    contentImage.setLayoutParams(contentLayoutParams);
                    contentImage.setImageBitmap(bitmap);
                }
                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing for a plain Handler.
                return false;
            }
        });
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager){

        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else
            dateView.setVisibility(View.GONE);
        if (message.isCheck()){
            checkBox.setVisibility(View.VISIBLE);
        }else
            checkBox.setVisibility(View.GONE);
        if (message.isDelete()){
            checkBox.setChecked(true);
        }else
            checkBox.setChecked(false);

        if (message.isSilentAgent)
            headerView.setImageResource(R.mipmap.chat_robot);
        else
            headerView.setImageResource(R.mipmap.chat_agent);

        agentNameView.setText(message.getToUserName());

        // The content string is both the Glide load source and the key kept in the tag. Setting
        // the tag before the load starts means every later callback compares against this bind.
        final String content = message.getContent();
        contentImage.setTag(R.id.chat_item_content_image, content);
        // thumbnail(0.1f) requests a copy at one tenth of the size as an early result. The
        // placeholder shows while loading, and the error image shows if the load fails.
        Glide
                .with(context)
                .load(content)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .fitCenter()
                .dontAnimate()
                .dontTransform()
                .thumbnail(0.1f)
                .error(R.mipmap.chat_img_load_error)
                .placeholder(R.drawable.chat_image_placeholder)
                .into(new BitmapImageViewTarget(contentImage) {
                    @Override
                    protected void setResource(final Bitmap bitmap) {
                        String tag = (String) contentImage.getTag(R.id.chat_item_content_image);
                        if (bitmap == null)
                            return;
                        // Scaling is skipped when the row has since been bound to different
                        // content. The comparison ignores case.
                        if (tag.equalsIgnoreCase(content)){
                            PoolThreads.getDiskIOExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Scaling runs off the main thread in two steps, scaleToFit
                                    // and then scaleToThumbnail. The result is posted back in a
                                    // pooled Message with what set to 20 and the content as its
                                    // tag, so the handler can check it is still current.
                                    Bitmap scaleBitmap = BitmapUtils.scaleToThumbnail(BitmapUtils.scaleToFit(bitmap, context), context);
                                    Message msg = Message.obtain();
                                    msg.obj = scaleBitmap;
                                    msg.what = 20;
                                    msg.getData().putString("tag", content);
                                    messageHandler.sendMessage(msg);
                                }
                            });
                        }

                    }
                });
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelect(message, checkBox.isChecked(), position);
            }
        });
        // Returning true consumes the long press, so the image's click listener does not also
        // fire.
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onLongClick(message, v, position);
                return true;
            }
        });
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) return;
                // The tapped view is passed along with the position and message, so the listener
                // knows which view was pressed.
                listener.onImageClick(v, position, message);
            }
        });
    }


}
