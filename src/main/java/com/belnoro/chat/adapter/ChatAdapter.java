package com.belnoro.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.adapter.holder.AcceptMsgFileHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgImgHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgLinkHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgRebootHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTextAnswerHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgTextHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgSatisfactionHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgVideoHolder;
import com.belnoro.chat.adapter.holder.AcceptMsgVoiceHolder;
import com.belnoro.chat.adapter.holder.SendMsgFileHolder;
import com.belnoro.chat.adapter.holder.SendMsgImgHolder;
import com.belnoro.chat.adapter.holder.SendMsgLocationHolder;
import com.belnoro.chat.adapter.holder.SendMsgTextHolder;
import com.belnoro.chat.adapter.holder.SendMsgVideoHolder;
import com.belnoro.chat.adapter.holder.SendMsgVoiceHolder;
import com.belnoro.chat.adapter.holder.SystemHistoryNoticeHolder;
import com.belnoro.chat.adapter.holder.SystemNoticeHolder;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 消息 适配器
 *
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<ChatMessage> messages;

    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    private HashMap<String, Integer> msgIdIndex;//用来记录消息ID和消息的index

    private ImageLoadManager imageLoader;

    public ChatAdapter(Context context, ImageLoadManager imageLoader) {
        messages = new Vector<>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        msgIdIndex = new HashMap<>();
        this.imageLoader = imageLoader;
    }


    /**
     * 判断是否已经被添加，避免重复添加消息
     */
    private boolean isAlreadyAdded(List<ChatMessage> content) {
        if (content == null || content.size() == 0) {
            return false;
        }
        if (this.messages == null || this.messages.size() == 0) {
            return false;
        }
        if (this.msgIdIndex == null || this.msgIdIndex.size() == 0) {
            return false;
        }
        String msgId = content.get(0).getMsgId();
        if (this.msgIdIndex.containsKey(msgId)) {
            return true;
        }
        return false;
    }


    /**
     * 添加消息集合
     */
    public void prependMessages(List<ChatMessage> content) {
        if (isAlreadyAdded(content)) {
            return;
        }

        if (content == null || content.size() <= 0) {
            return;
        }

        List<ChatMessage> list = new ArrayList<>();
        boolean isShow = true;

        for (int i = 0; i < content.size(); ++i) {
            if (isShowableType(content.get(i).getType())) {
                list.add(content.get(i));
            }
        }


        for (int i = 0; i < list.size(); ++i) {
            ChatMessage message = list.get(i);

            String messageContent = message.getContent();
            if (messageContent != null && messageContent.startsWith("\u0004")) {
                //以控制字符开头的消息不处理
                continue;
            }

            isShow = true;
            if (i > 0) {
                long time = list.get(i - 1).getCreateTime();
                if ((message.getCreateTime() - time) <= 5 * 60 * 1000) {//两条消息时间离得很近，就不显示
                    isShow = false;
                } else {
                    isShow = true;
                }
            }
            message.isShowTime = isShow;
            message.isCheck = ChattingResolvedActivity.deleteMode;
            list.set(i, message);
        }
        this.messages.addAll(0, list);
        rebuildIndex();
        notifyDataSetChanged();
    }

    /**
     * 添加消息。非历史消息
     */
    public void appendMessage(ChatMessage message) {

        if (TextUtils.isEmpty(message.getContent()) && TextUtils.isEmpty(message.relateQues)) {
            return;
        }

        boolean isShow = true;
        if (this.messages.size() > 0) {
            long time = this.messages.get(this.messages.size() - 1).getCreateTime();
            if ((message.getCreateTime() - time) <= 5 * 60 * 1000) {//两条消息时间离得很近，就不显示
                isShow = false;
            } else {
                isShow = true;
            }
        }
        message.isCheck = ChattingResolvedActivity.deleteMode;
        message.isDelete = false;
        message.isShowTime = isShow;
        this.messages.add(message);
        msgIdIndex.put(message.getMsgId(), this.messages.size() - 1);
        notifyItemInserted(this.messages.size() - 1);
    }


    /**
     * 插入消息
     */
    public void insertMessageAfter(ChatMessage message, int index) {

        if (TextUtils.isEmpty(message.getContent()))
            return;

        boolean isShow = false;
        if (this.messages.size() > 0) {
            long time = this.messages.get(index).getCreateTime();
            if ((message.getCreateTime() - time) <= 5 * 60 * 1000) {
                isShow = false;
            } else {
                isShow = true;
            }
        } else {
            isShow = true;
        }
        message.isCheck = ChattingResolvedActivity.deleteMode;
        message.isShowTime = isShow;
        this.messages.add(index + 1, message);
        rebuildIndex();
        notifyItemInserted(index + 1);
    }


    /**
     * 更新状态
     */
    public void updateMessage(ChatMessage updateMsg) {

        int position = 0;
        if (updateMsg.getType() == 357) {
            position = 0;
        } else if (!msgIdIndex.containsKey(updateMsg.getMsgId())) {
            return;
        } else {
            position = msgIdIndex.get(updateMsg.getMsgId());
        }

        ChatMessage message = messages.get(position);
        message.setMsgState(updateMsg.getMsgState());
        if (message.getType() == 356 || updateMsg.getType() == 357) {
            message.setContent(updateMsg.getContent());
        }
        notifyItemChanged(position);
    }


    public void replaceMessage(ChatMessage message) {
        if (AppUtil.checkNull(message)) {
            return;
        }

        if (AppUtil.isEmpty(message.MsgId)) {
            return;
        }
        if (!msgIdIndex.containsKey(message.MsgId)) {
            return;
        }

        Integer position = msgIdIndex.get(message.MsgId);
        if (position >= messages.size()) {
            return;
        }
        messages.set(position, message);
        notifyItemChanged(position);
    }

    /**
     * 删除消息
     */
    public void removeMessage(ChatMessage message) {
        if (!msgIdIndex.containsKey(message.getMsgId())) {
            return;
        }
        int position = msgIdIndex.get(message.getMsgId());
        messages.remove(position);
        msgIdIndex.remove(message.getMsgId());
        rebuildIndex();
        notifyItemRemoved(position);
    }

    private void rebuildIndex() {
        if (msgIdIndex != null) {
            msgIdIndex.clear();
            for (int i = 0; i < messages.size(); i++) {
                msgIdIndex.put(messages.get(i).getMsgId(), i);
            }
        }
    }

    public void removeMessages(List<ChatMessage> selectItems) {

        for (int i = 0; i < selectItems.size(); i++) {
            ChatMessage chatMessage = selectItems.get(i);
            if (!msgIdIndex.containsKey(chatMessage.getMsgId())) {
                continue;
            }
            messages.remove(chatMessage);
        }

        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            message.isCheck = ChattingResolvedActivity.deleteMode;
            message.isDelete = false;
            messages.set(i, message);
        }
        rebuildIndex();
        notifyDataSetChanged();
    }


    public void insertMessageAt(ChatMessage message, int position) {
        if (msgIdIndex.containsKey(message.MsgId)) {
            return;
        }
        this.messages.add(position, message);
        rebuildIndex();
        notifyItemInserted(position);
    }

    /*
     * 设置所有消息的选中状态
     */
    public void setAllChecked(boolean isCheck) {
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            message.isCheck = isCheck;
            message.isDelete = false;
            messages.set(i, message);
        }
        notifyItemRangeChanged(0, messages.size());
    }

    public void setMessageDelete(ChatMessage chatMessage, int position, boolean isDelete) {
        chatMessage.isDelete = isDelete;
        messages.set(position, chatMessage);
    }


    public void addItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            // 发送消息
            case 247:
                holder = new SendMsgTextHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_text, parent, false));
                break;
            case 248:
                holder = new SendMsgImgHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_img, parent, false));
                break;
            case 251:
                holder = new SendMsgLocationHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_location, parent, false));
                break;
            case 250:
                holder = new SendMsgVideoHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_video, parent, false));
                break;
            case 249:
                holder = new SendMsgVoiceHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_voice, parent, false));
                break;
            case 252:
                holder = new SendMsgFileHolder(inflater.inflate(R.layout.chat_recycle_item_send_msg_file, parent, false));
                break;


            // 接收到的消息
            case 347:
                holder = new AcceptMsgTextHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_text, parent, false));
                break;
            case 348:
                holder = new AcceptMsgImgHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_img, parent, false));
                break;
            case 350:
                holder = new AcceptMsgVideoHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_video, parent, false));
                break;
            case 349:
                holder = new AcceptMsgVoiceHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_voice, parent, false));
                break;
            case 358:
                holder = new AcceptMsgRebootHolder(inflater.inflate(R.layout.chat_recycle_item_accept_reboot_msg_text, parent, false));
                break;
            case 352:
                holder = new AcceptMsgSatisfactionHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_satifaction, parent, false));
                break;
            case 353:
                holder = new AcceptMsgTextAnswerHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_text_answer, parent, false));
                break;
            case 354:
                holder = new AcceptMsgLinkHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_link, parent, false));
                break;
            case 355:
                holder = new AcceptMsgFileHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_file, parent, false));
                break;

            case 356:
                holder = new SystemNoticeHolder(inflater.inflate(R.layout.chat_recycle_item_system_notice, parent, false));
                break;
            case 357:
                holder = new SystemHistoryNoticeHolder(inflater.inflate(R.layout.chat_recycle_item_history_divider, parent, false));
                break;
            default:
                holder = new AcceptMsgTextHolder(inflater.inflate(R.layout.chat_recycle_item_accept_msg_text, parent, false));
                break;

        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {

        ChatMessage message = messages.get(position);
        if (message == null) {
            return;
        }

        switch (message.getType()) {
            case 248:
                ((SendMsgImgHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 251:
                ((SendMsgLocationHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 247:
                ((SendMsgTextHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 252:
                ((SendMsgFileHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 250:
                ((SendMsgVideoHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 249:
                ((SendMsgVoiceHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 347:
                ((AcceptMsgTextHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 348:
                ((AcceptMsgImgHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 350:
                ((AcceptMsgVideoHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 349:
                ((AcceptMsgVoiceHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 358:
                ((AcceptMsgRebootHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 352:
                ((AcceptMsgSatisfactionHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 353:
                ((AcceptMsgTextAnswerHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 354:
                ((AcceptMsgLinkHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 355:
                ((AcceptMsgFileHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 356:
                ((SystemNoticeHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            case 357:
                ((SystemHistoryNoticeHolder) baseHolder).setData(context, message, position, itemClickListener, imageLoader);
                break;
            default:
                break;
        }
    }

    /**
     * 获取数据集长度
     *
     * @return length of current messages list
     */
    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.size() == 0 ? 247 : messages.get(position).getType();
    }

    /**
     * 是否为可显示的消息类型
     */
    public boolean isShowableType(int type) {
        return type == 247
                || type == 248
                || type == 249
                || type == 251
                || type == 250
                || type == 252
                || type == 347
                || type == 348
                || type == 349
                || type == 350
                || type == 354
                || type == 352
                || type == 353
                || type == 355
                || type == 356
                || type == 357
                || type == 358;
    }
}
