/*
 * Binds a received robot answer into a chat row. setData renders the content as HTML and builds
 * tappable related questions from the relateQues JSON array. It also decides which feedback
 * buttons to show from the message's label, isevaluate and isZrgClickable fields. The button
 * handlers write those fields back onto the message and hide the buttons at once, so a later bind
 * of the same message shows the same state. Each tap is reported to the listener.
 * addRelateQuestion and markEvaluated are helpers that work only on this holder's views.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.ui.helper.LinkClickHandler;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMsgRebootHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView dateView;
    private ImageView headerView;
    private CheckBox checkBox;
    private EmojiconTextView contentText;
    private TextView agentNameView;
    private LinearLayout relateQuestionContainer;
    private AppCompatTextView unresolveButton;
    private AppCompatTextView resolveButton;
    private AppCompatTextView zrgButton;
    private LinearLayout resolveContainer;

    public AcceptMsgRebootHolder(View view){
        super(view);
        checkBox = view.findViewById(R.id.chat_item_check);
        rootView = view.findViewById(R.id.chat_item_rootview);
        dateView = view.findViewById(R.id.chat_item_date);
        headerView = view.findViewById(R.id.chat_item_header);
        contentText = view.findViewById(R.id.chat_item_content_text);
        agentNameView = view.findViewById(R.id.chat_item_agent_name);

        resolveButton = view.findViewById(R.id.chat_item_resolve_btn);
        unresolveButton = view.findViewById(R.id.chat_item_unresolve_btn);
        zrgButton = view.findViewById(R.id.chat_item_zrg_btn);
        relateQuestionContainer = view.findViewById(R.id.chat_item_relate_question_container);
        resolveContainer = view.findViewById(R.id.chat_item_resolve_container);
    }

    @Override
    public void setData(final Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // The method returns only when both the answer text and the related questions are empty;
        // either one alone is enough to bind the row.
        if (TextUtils.isEmpty(message.getContent()) && TextUtils.isEmpty(message.relateQues))
            return;
        if (message.isShowTime) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(ChatTimeFormatter.formatChatTime(message.getCreateTime()));
        }else
            dateView.setVisibility(View.GONE);
        if (message.isCheck())
            checkBox.setVisibility(View.VISIBLE);
        else
            checkBox.setVisibility(View.GONE);
        if (message.isDelete())
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);
        if (!AppUtil.checkNull(message.relateQues) && !AppUtil.isEmpty(message.relateQues)){
            // The container is cleared first because a recycled row may still hold question views
            // from another message.
            relateQuestionContainer.removeAllViews();
            try {
                // relateQues is read as an array of objects, each with a qt string. For example,
                // [{"qt":"A"},{"qt":"B"}] gives a heading plus two question rows, three children
                // in all. If the array fails to parse, nothing is added and the container is
                // hidden below. A non-object element ends the loop and keeps the rows added before
                // it.
                JSONArray relateQuestionJsonArray = new JSONArray(message.relateQues);
                // The heading is added only for a non-empty array, so [] leaves zero children and
                // the container is hidden.
                if (relateQuestionJsonArray.length() > 0){
                    final AppCompatTextView tips = new AppCompatTextView(context);
                    tips.setTextAppearance(context, R.style.RebootRelateQuestion);
                    tips.setTextColor(Color.parseColor("#000000"));
                    tips.setText("您可能还想问:");
                    relateQuestionContainer.addView(tips, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                try {
                    for (int i = 0; i < relateQuestionJsonArray.length(); i++){
                        JSONObject jsonObject = relateQuestionJsonArray.getJSONObject(i);
                        if (!AppUtil.checkNull(relateQuestionJsonArray))
                            addRelateQuestion(context, jsonObject.optString("qt"), listener);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (relateQuestionContainer.getChildCount() > 0)
                relateQuestionContainer.setVisibility(View.VISIBLE);
            else
                relateQuestionContainer.setVisibility(View.GONE);
        }else {
            relateQuestionContainer.setVisibility(View.GONE);
        }
        // A message labelled zrg shows only the zrg button, and only until it is tapped, since the
        // tap sets isZrgClickable. Any other message shows the resolve and unresolve pair until
        // isevaluate is set.
        if (TextUtils.equals(message.label, "zrg")){
            unresolveButton.setVisibility(View.GONE);
            resolveButton.setVisibility(View.GONE);
            if (message.isZrgClickable)
                zrgButton.setVisibility(View.GONE);
            else
                zrgButton.setVisibility(View.VISIBLE);
        }else {
            if (message.isevaluate){
                unresolveButton.setVisibility(View.GONE);
                resolveButton.setVisibility(View.GONE);
                zrgButton.setVisibility(View.GONE);
            }else {
                unresolveButton.setVisibility(View.VISIBLE);
                resolveButton.setVisibility(View.VISIBLE);
                zrgButton.setVisibility(View.GONE);
            }
        }
        // The robot avatar is used for every message here, whatever its isSilentAgent value.
        headerView.setImageResource(R.mipmap.chat_robot);
        // One fixed sender name is replaced with a fixed label; any other name is shown unchanged.
        if (message.getToUserName().equals("号客服"))
            agentNameView.setText("系统消息");
        else
            agentNameView.setText(message.getToUserName());

        // Without text, the text view and the feedback button container are both hidden, so a
        // message with only related questions shows just the list.
        if (TextUtils.isEmpty(message.getContent())){
            contentText.setVisibility(View.GONE);
            resolveContainer.setVisibility(View.GONE);
        }
        else {
            contentText.setVisibility(View.VISIBLE);
            resolveContainer.setVisibility(View.VISIBLE);
            String html = message.getContent().trim();
            contentText.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
                @Override
                public void onLinkClick(String url) {
                    LinkClickHandler.getInstance().handleLink(context, url);
                }
            });

            // Backslashes are removed and "< " is closed up before parsing. For example, <\/b>
            // becomes </b> and "< br>" becomes "<br>", which Html.fromHtml can recognise as tags.
            String htmlStr = html.replaceAll("\\\\", "");
            if (htmlStr.contains("< ")) {
                htmlStr = htmlStr.replaceAll("< ", "<");
            }
            contentText.setText(Html.fromHtml(htmlStr));
            // LinkMovementMethod makes the URL spans produced by Html.fromHtml respond to taps.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelect(message, checkBox.isChecked(), position);
            }
        });
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onLongClick(message, v, position);
                return true;
            }
        });

        unresolveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    // The message is marked before the listener is told. If the listener triggers
                    // a rebind, isevaluate is already true and the buttons stay hidden.
                    markEvaluated(message);
                    listener.onRebootEvl(message, false, position);
                }
            }
        });
        resolveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    markEvaluated(message);
                    listener.onRebootEvl(message, true, position);
                }
            }
        });
        zrgButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    // Setting this flag is what keeps the zrg button hidden on later binds,
                    // through the label check above.
                    message.isZrgClickable = true;
                    zrgButton.setVisibility(View.GONE);
                    listener.onRebootZrg(message, position);
                }
            }
        });
    }

    /**
     * Appends one question row to relateQuestionContainer, styled like the heading, without
     * clearing the container first. A tap sends only the question text to the listener, not the
     * message or position.
     */
    private void addRelateQuestion(final Context context, final String text, final OnItemClickListener listener) {
        final AppCompatTextView textView = new AppCompatTextView(context);
        textView.setText(text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("AcceptMsgRebootHolder", "qt:" + text);
                if (!AppUtil.checkNull(listener))
                    listener.onRebootRelateQuestionClick(text);
            }
        });
        textView.setTextAppearance(context, R.style.RebootRelateQuestion);
        relateQuestionContainer.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Records the evaluation on the message and hides both feedback buttons at once; the zrg
     * button is left as it was.
     */
    private void markEvaluated(ChatMessage message) {
        message.isevaluate = true;
        unresolveButton.setVisibility(View.GONE);
        resolveButton.setVisibility(View.GONE);
    }
}
