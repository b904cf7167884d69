/*
 * Binds one received file message into a chat row, with setData called on every bind with the
 * message, its adapter position and a listener that may be null. It sets the timestamp, the
 * selection checkbox, the sender name, a type icon and a fixed-height bubble. The click handlers
 * are rebuilt on each bind, so each one captures that bind's message, position and download state.
 * A tap on the bubble shows a toast while the file is downloading or after the download failed,
 * and passes the message to the listener for preview once the file is downloaded.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.base.util.DensityUtil;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.BubbleLinearLayout;
import com.belnoro.sdk.entiy.ChatMessage;

public class AcceptMsgFileHolder extends RecyclerView.ViewHolder implements IViewHolder{
    private View rootView;
    private TextView fileNameView; //文件名称
    private TextView dateView;
    private ImageView headerView;
    private CheckBox checkBox;
    private BubbleLinearLayout contentLayout;
    private TextView agentNameView;
    private final ImageView iconView;//文件图标
    private RelativeLayout.LayoutParams contentLayoutParams;
    public AcceptMsgFileHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        fileNameView = itemView.findViewById(R.id.chat_item_filename);
        dateView = itemView.findViewById(R.id.chat_item_date);
        headerView = itemView.findViewById(R.id.chat_item_header);
        contentLayout = itemView.findViewById(R.id.chat_item_layout_content);
        agentNameView = itemView.findViewById(R.id.chat_item_agent_name);
        iconView = itemView.findViewById(R.id.chat_item_icon);
        // The bubble's layout params are fetched once here and changed on every bind. The cast
        // requires the bubble's parent to be a RelativeLayout, or the constructor throws
        // ClassCastException.
        contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // Both branches set visibility because rows are recycled, so a hidden date must be hidden
        // again explicitly.
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else
            dateView.setVisibility(View.GONE);

        // isCheck controls whether the checkbox is visible, and isDelete controls whether it is
        // ticked. Each is written on every bind so a recycled row does not keep the previous
        // message's selection.
        if (message.isCheck()){
            checkBox.setVisibility(View.VISIBLE);
        }else
            checkBox.setVisibility(View.GONE);

        if (message.isDelete()){
            checkBox.setChecked(true);
        }else
            checkBox.setChecked(false);

        agentNameView.setText(message.getToUserName());

        // These values are copied into locals, so the bubble click handler acts on the state as it
        // was at bind time. A later change to the message takes effect only after the row is bound
        // again.
        final int msgState = message.getMsgState();
        final String source = message.getSource();

        String msgType = message.getMsgType();
        // idRes stays 0 for any type other than the five listed. For example "zip" leads to
        // setImageResource(0), which leaves the icon empty. msgType is dereferenced by each equals
        // call, so a null type throws NullPointerException.
        int idRes = 0;
        if (msgType.equals("ppt"))
            idRes = R.mipmap.chat_ppt_icon;
        if (msgType.equals("word"))
            idRes = R.mipmap.chat_word_icon;
        if (msgType.equals("excel"))
            idRes = R.mipmap.chat_excel_icon;
        if (msgType.equals("pdf"))
            idRes = R.mipmap.chat_pdf_icon;
        if (msgType.equals("txt"))
            idRes = R.mipmap.chat_text_icon;
        iconView.setImageResource(idRes);
        if (message.isSilentAgent)
            headerView.setImageResource(R.mipmap.chat_robot);
        else
            headerView.setImageResource(R.mipmap.chat_agent);
        // The source string, not the content, is what appears as the file name.
        fileNameView.setText(source);
        // The width wraps the name, and the height is fixed at 48 dp, converted to pixels for this
        // context by DensityUtil.
        contentLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        contentLayoutParams.height = DensityUtil.dpToPx(context, 48.0F);
        contentLayout.setLayoutParams(contentLayoutParams);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelect(message, checkBox.isChecked(), position);
            }
        });
        // Returning true consumes the long press, so the bubble's click listener does not also
        // fire.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onLongClick(message, v, position);
                return true;
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener even the toasts are skipped. Any state other than 199, 200 or
                // 201 makes a tap do nothing.
                if (listener == null) return;

                // 199: downloading
                if (msgState == 199){
                    Toast.makeText(context, "文件正在下载请稍等", Toast.LENGTH_SHORT).show();
                }
                // 201: download failed
                if (msgState == 201){
                    Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
                }
                // 200: downloaded
                if (msgState == 200){
                    listener.onDocPreviewClick(message);
                }
            }
        });
    }
}
