/*
 * Binds a received message that carries a title and a list of suggested answers. setData splits
 * the message body on "&": the first piece becomes the title and the rest become rows in a nested
 * list driven by AnswerAdapter. Tapping a row sends that row's text, reduced to its CJK
 * ideographs, to the item listener's onMoreAnswerClick, while check box taps report selection
 * through onSelect. The holder keeps one answers list for its whole lifetime and refills it on
 * every bind.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.BubbleLinearLayout;
import com.belnoro.sdk.entiy.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class AcceptMsgTextAnswerHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private TextView agentNameText;
    private ImageView headerImage;

    private View rootView;
    private BubbleLinearLayout contentLayout;
    private TextView dateText;
    private CheckBox checkBox;

    private TextView titleText;//标题

    private RecyclerView contentRecycler;
    /**
     * Shows one tappable text row per string. It keeps the list it was given rather than building
     * its own, and a null list counts as empty.
     */
    static class AnswerAdapter extends RecyclerView.Adapter{
        private List<String> items;

        private final LayoutInflater inflater;

        /**
         * Set by the owning holder after construction; while it is null, row taps are ignored.
         */
        private AnswerClickListener listener;

        public AnswerAdapter(Context context,List<String> items){
            inflater =LayoutInflater.from(context);
            this.items = items;
        }

        public void setClickListener(AnswerClickListener listener){
            this.listener = listener;
        }

        @NonNull
        @Override
        public AnswerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((AnswerViewHolder) holder,position);
        }

        @Override
        public int getItemCount() {
            return items==null?0:items.size();
        }

        public AnswerViewHolder inflateHolder(ViewGroup parent, int viewType){
            return new AnswerViewHolder(inflater.inflate(R.layout.chat_recycle_item_more_answer,parent,false));
        }

        /**
         * Each bind installs a fresh click listener that captures that row's string, so a recycled
         * row view reports its current text.
         */
        public void bindHolder(AnswerViewHolder holder, int position){
            final String answer = items.get(position);
            holder.answerText.setText(answer);
            holder.answerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) return;
                    listener.onAnswerClick(answer);
                }
            });
        }

        interface AnswerClickListener{
            void onAnswerClick(String question);
        }

        class AnswerViewHolder extends RecyclerView.ViewHolder{
            private final TextView answerText;

            public AnswerViewHolder(@NonNull View itemView) {
                super(itemView);
                answerText = itemView.findViewById(R.id.item_more_answer);

            }
        }

    }

    /**
     * Reused across binds: it is cleared at the start of setData and refilled, and each new
     * adapter is built on this same list.
     */
    List<String> answers;
    AnswerAdapter adapter;
    public AcceptMsgTextAnswerHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);

        dateText = itemView.findViewById(R.id.chat_item_date);

        headerImage = itemView.findViewById(R.id.chat_item_header);

        agentNameText = itemView.findViewById(R.id.chat_item_agent_name);
        titleText = itemView.findViewById(R.id.chat_item_title_tv);

        contentRecycler = itemView.findViewById(R.id.chat_item_content_rv);
        contentLayout = itemView.findViewById(R.id.chat_item_layout_content);

        answers = new ArrayList<>();
    }

    @Override
    public void setData(Context context, ChatMessage message, final int position, OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // Clearing first keeps answers from the previously bound message out of this one.
        answers.clear();
        if (message.isShowTime()){
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else {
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

        // The agent avatar is the default; the robot avatar replaces it for messages flagged
        // isSilentAgent.
        int headerRes = R.mipmap.chat_agent;
        if (message.isSilentAgent) headerRes = R.mipmap.chat_robot;

        headerImage.setImageResource(headerRes);

        agentNameText.setText(message.getToUserName());


        // Example: "Question&Yes&No" gives the title "Question:" and the rows "Yes" and "No".
        // String.split drops trailing empty pieces, so "Q&A&" yields one row, while "Q&&A" keeps
        // an empty row between the two.
        String[] datas = message.getContent().split("&");
        for (int i=0;i<datas.length;i++){
            if (i == 0){
                titleText.setText(datas[i]+":");
            }else {
                answers.add(datas[i]);
            }
        }

        Log.e("AcceptMsgTextAnswerHold","datas:"+answers);

        // A new adapter and layout manager are created on every bind, replacing whatever the inner
        // recycler showed for the previous message.
        adapter = new AnswerAdapter(context, answers);
        contentRecycler.setAdapter(adapter);
        contentRecycler.setLayoutManager(new LinearLayoutManager(context));

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener !=null){
                    listener.onSelect(message,checkBox.isChecked(),position);
                }
            }
        });
        adapter.setClickListener(new AnswerAdapter.AnswerClickListener() {
            @Override
            public void onAnswerClick(String question) {
                if (listener == null) return;
                // The regex deletes every character outside U+4E00–U+9FA5, so "1. 退款?" reaches the
                // listener as "退款". A row with none of those characters sends an empty string.
                listener.onMoreAnswerClick(question.replaceAll("[^\u4E00-\u9FA5]", ""));
            }
        });
    }


}
