/*
 * Binds a received link message into a chat row. The message content is a JSON object, and its
 * desc field is shown as underlined text. A tap on the text passes the position and message to the
 * listener. Each bind also sets the timestamp, selection checkbox, avatar and sender name, and
 * parses the content again into the linkJson field.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatTimeFormatter;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.AppUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptMsgLinkHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView dateView;
    private ImageView headerView;
    private CheckBox checkBox;
    private EmojiconTextView contentText;
    private TextView agentNameView;
    /**
     * This holds the parsed content of the last bound message only, because it is replaced on
     * every bind.
     */
    private JSONObject linkJson;
    private Pattern urlPattern;
    public AcceptMsgLinkHolder(View view){
        super(view);
        urlPattern = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?");
        checkBox = view.findViewById(R.id.chat_item_check);
        rootView = view.findViewById(R.id.chat_item_rootview);
        dateView = view.findViewById(R.id.chat_item_date);
        headerView = view.findViewById(R.id.chat_item_header);
        contentText = view.findViewById(R.id.chat_item_content_text);
        agentNameView = view.findViewById(R.id.chat_item_agent_name);
    }

    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // Empty content returns before any view is touched or listener is set.
        if (message.getContent().equals(""))
            return;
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

        // Content that is not a JSON object falls back to an empty object, so optString below
        // yields an empty string and the row shows no text. For example, the content
        // {"desc":"Help"} shows Help underlined.
        try {
            linkJson = new JSONObject(message.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
            linkJson = new JSONObject();
        }
        // setFlags replaces all paint flags with the underline flag, which also clears
        // anti-aliasing, so the next line turns it back on.
        contentText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contentText.getPaint().setAntiAlias(true);
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.checkNull(listener))
                    listener.onWeblinkClick(position, message);
            }
        });
        contentText.setText(linkJson.optString("desc"));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSelect(message, checkBox.isChecked(), position);
            }
        });
        // Returning true consumes the long press, so the text's click listener does not also fire.
        contentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null)
                    listener.onLongClick(message, v, position);
                return true;
            }
        });

    }
}
