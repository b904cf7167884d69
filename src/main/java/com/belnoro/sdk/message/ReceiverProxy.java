/*
 * Turns each incoming chat JSON message, live or replayed from history, into session-state
 * changes, listener calls on the GlobalManager singleton, or a ChatMessage handed on for display.
 * receive reads the common fields and records a clock offset once. It lets handleSystemEvent
 * consume agent join and leave events and send receipts, then walks a chain of early-returning
 * checks before deliverMessage builds a typed message through buildTypedMessage, parseMessage and
 * resolveToUser. State is shared through static ChatConstant fields (SESSION_STATUS,
 * IS_SILENT_AGENT, SILENT_ROLE, AGENT_ID, ROOM_ID) and SPUtils keys prefixed with the current
 * user's FromUserName, so most paths need ChatSession.currentUser set before a message arrives.
 * Media messages start downloads whose FileDownloadCallback later swaps the content for a local
 * file path.
 */
package com.belnoro.sdk.message;

import android.text.TextUtils;
import android.util.Log;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.sdk.http.ChatHttpApi;
import com.belnoro.sdk.http.FileApi;
import okhttp3.Call;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverProxy {
    private static Pattern emptyPattern = Pattern.compile("");
    /**
     * Lookbehind and lookahead keep the braces out of the group, and the lazy quantifier ends each
     * match at the first closing brace after its opening one; loadHistoryMessages adds the braces
     * back around each match.
     */
    private static final Pattern bracePattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");

    /**
     * Lets the JSONException from parsing or put escape undeclared, so a malformed message aborts
     * the whole call and reaches the caller; in the history loop it ends the remaining items.
     */
    @SneakyThrows
    public static void receive(final String messageJSON) {
        Log.i("onReceiver",messageJSON);
        JSONObject message = new JSONObject(messageJSON);
        String messageType = message.optString("");
        // optString and optLong never return null: a missing field reads as an empty string and a
        // missing createtime as 0.
        String content = message.optString("content");
        String fromUser = message.optString("fromuser");
        String toUser = message.optString("touser");
        String messageId = message.optString("msgid");
        String interactionId = message.optString("interactionid");
        String event = message.optString("event");
        String tenantId = message.optString("tenantid");
        long createTime = message.optLong("createtime");
        // The offset is taken from the first message seen while the field is still 0. Example:
        // createtime 1000 received when the local clock reads 1500 gives 500; later
        // timeSinceMillis(500) at local 2000 yields 1500, the local clock shifted onto the
        // server's. A result of exactly 0 leaves it to be recomputed on the next message.
        if (ChatConstant.SERVICE_AND_CLIENT_TIME_DUR == 0) {
            ChatConstant.SERVICE_AND_CLIENT_TIME_DUR =  timeSinceMillis(createTime);
            Log.e("ReceiverProxy", "ChatConstant.SERVICE_AND_CLIENT_TIME_DUR:" + ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);
        }
        // A true result means the message was fully handled there, including any receipt, so
        // nothing below runs.
        if(handleSystemEvent(message,content,fromUser,toUser,messageId,interactionId,event,tenantId)){
            return;
        }
        // This branch does not return: it rewrites the message into a text transfer notice, marks
        // the session queued, persists that status and signals the start of queuing, then lets the
        // rewritten message continue through the checks below.
        if ("".equals(content)) {
            content = "系统正在为您转接业务专家，请耐心等待,感谢您的支持。";
            message.put("content", "系统正在为您转接业务专家，请耐心等待,感谢您的支持。");
            message.put("", "text");
            messageType = "text";
            GlobalManager.getInstance().getStartQueueByReceiver();
            ChatConstant.SESSION_STATUS = "queued";
            SPUtils.putString(ChatSession.currentUser.FromUserName + "_session_status_key", ChatConstant.SESSION_STATUS);
        }
        // Typing-start and typing-end events are passed on with their own type string so one
        // listener method can tell them apart.
        if ("EventInputStart".equals(messageType)) {
            GlobalManager.getInstance().getInputEventByReceiver(messageType);
            return;
        }
        if ("EventInputEnd".equals(messageType)) {
            GlobalManager.getInstance().getInputEventByReceiver(messageType);
            return;
        }
        // Triggers a fresh agent request using the stored extra data and shows nothing.
        if (messageType.equals("systemmsg") && content.equals("")) {
            GlobalManager.getInstance().requestAgent(GlobalManager.getInstance().getExtData());
            return;
        }
        // 有排队卡片信息
        if ("".equals(content)) {
            // optInt and optLong give 0 when the queue position or start time is missing.
            int pos = message.optInt("pos");
            long startTime = message.optLong("");
            GlobalManager.getInstance().getQueueUpInfoBYReceiver(pos, startTime);
            return;
        }
        if ("eventidleagents".equals(messageType)) {
            GlobalManager.getInstance().getLeisureAgentByReceiver(content);
            return;
        }
        //socket 启动完成事件
        if (TextUtils.equals("", content)) {
            String chat_status;
            if(message.has("status")) {
                chat_status = message.optString("status");
                String orgInteractionid = message.optString("interactionid");
                if(!TextUtils.isEmpty(chat_status)){
                    if(chat_status.equals("established")){
                        // The stored record is a JSON object with FromUser, SessionId and
                        // isSlientAgentEstablished, written on every session start or agent join.
                        String localInfo = SPUtils.getString("FROM_SESSIONID_ISSLIENTAGENT");
                        if (!TextUtils.isEmpty(localInfo)) {
                            JSONObject localJson = new JSONObject(localInfo);
                            if (localJson.optString("FromUser").equals(ChatSession.currentUser.FromUserName)) {
                                String localSessionId = localJson.optString("SessionId");
                                boolean localIsSilent = localJson.optBoolean("isSlientAgentEstablished");
                                // Same user and same session as the record: a record flagged
                                // silent restores as normal, otherwise as established.
                                if (localSessionId.equals(orgInteractionid)) {
                                    if (localIsSilent) {
                                        // 假人工场景
                                        ChatConstant.SESSION_STATUS = "normal";
                                    } else {
                                        ChatConstant.SESSION_STATUS = "established";
                                    }
                                } else {
                                    // Same user but a different session: a record flagged silent
                                    // takes the server status and is overwritten with the new
                                    // session and a false flag; an unflagged record sets normal
                                    // and is left as is.
                                    if (localIsSilent) {
                                        ChatConstant.SESSION_STATUS = chat_status;
                                        //每次启动替换掉记录的sessionId和是否假人工的标志，默认是false
                                        try {
                                            JSONObject saveJson = new JSONObject();
                                            saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                                            saveJson.put("SessionId", orgInteractionid);
                                            saveJson.put("isSlientAgentEstablished", false);
                                            SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        ChatConstant.SESSION_STATUS = "normal";
                                    }
                                }
                            } else {
                                // The record belongs to another user, or below there is no record
                                // at all: the server status is taken and a fresh record with a
                                // false flag is written for this user and session.
                                ChatConstant.SESSION_STATUS = chat_status;
                                //每次启动替换掉记录的sessionId和是否假人工的标志，默认是false
                                try {
                                    JSONObject saveJson = new JSONObject();
                                    saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                                    saveJson.put("SessionId", orgInteractionid);
                                    saveJson.put("isSlientAgentEstablished", false);
                                    SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            ChatConstant.SESSION_STATUS = chat_status;
                            //每次启动替换掉记录的sessionId和是否假人工的标志，默认是false
                            try {
                                JSONObject saveJson = new JSONObject();
                                saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                                saveJson.put("SessionId", orgInteractionid);
                                saveJson.put("isSlientAgentEstablished", false);
                                SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Any status other than established is stored unchanged.
                        ChatConstant.SESSION_STATUS = chat_status;
                    }
                }
                // The room id is kept only when the event carries one, then ChatSession rebuilds
                // its session from the stored values.
                if (!TextUtils.isEmpty(orgInteractionid)) {
                    SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key",orgInteractionid);
                }
                ChatSession.restoreSession();
            } else {
                // Without a status field the session is reset to normal and the stored room id
                // cleared.
                ChatConstant.SESSION_STATUS = "normal";
                ChatSession.resetSession();
                SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key","");
                chat_status = "normal";
            }
            SPUtils.putString(ChatSession.currentUser.FromUserName+"_session_status_key" , ChatConstant.SESSION_STATUS);
            // socketOpen receives the raw server status, not the derived SESSION_STATUS; an
            // established event for a silent record reports established here while the stored
            // status is normal.
            GlobalManager.getInstance().socketOpen(chat_status);
            return;
        }
        // 发送成功的逻辑通知
        if ("".equals(content)) {
            ChatMessage sendMessage = new ChatMessage();
            sendMessage.MsgId = messageId;
            sendMessage.FromUserName = toUser;
            sendMessage.Content = content;
            sendMessage.MsgType = messageType;
            sendMessage.CreateTime = createTime;
            sendMessage.msgState = 200;
            GlobalManager.getInstance().getSendSuccessByReceiver(sendMessage);
            return;
        }
        deliverMessage(message);
    }

    /**
     * Delivers a message with no content only when it carries a related question, and one with
     * content only when it is not flagged as a hidden system message; anything else is dropped
     * after buildTypedMessage has already run, including any download it started.
     */
    private static void deliverMessage(JSONObject message) {
        ChatMessage receiverMessage = buildTypedMessage(message);
        if (TextUtils.isEmpty(receiverMessage.Content)&&!TextUtils.isEmpty(receiverMessage.relateQues)){
            GlobalManager.getInstance().getReceiverMessageByReceiver(receiverMessage);
        }else if (!TextUtils.isEmpty(receiverMessage.Content)&&!receiverMessage.isShowSystemMessage) {
            // 过滤排队/已接入系统消息
            GlobalManager.getInstance().getReceiverMessageByReceiver(receiverMessage);
        }
    }

    /**
     * Returns true when the message is consumed. The first three content checks return before the
     * receipt step, so those messages are never acknowledged.
     */
    private static boolean handleSystemEvent(JSONObject message,String content,String fromUser,String toUser,String messageId,String interactionId,String event,String tenantId) {
        if ("".equals(content)) {
            return true;
        }
        if ("".equals(content)) {
            return true;
        }
        if ("".equals(content)) {
            return true;
        }
        String toUserName = message.optString("partyname");
        // Keeps only the second underscore-separated part of the party name: "a_b" gives "b", and
        // "a_b_c" also gives "b".
        if (toUserName.contains("_")) {
            toUserName = toUserName.split("_")[1];
        }
        // Agent-joined event: skips supervisors, stores the room id, shows a greeting naming the
        // agent, writes a fresh session record with the silent flag false and marks the session
        // established.
        if ("ChatEstablished".equals(event)) {
            String partyType = message.optString("partytype");
            // 只处理坐席消息，跳过班长
            if(partyType.equals("Supervisor")){
                return true;
            }
            SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key",interactionId);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.ToUserName = toUserName+"";
            chatMessage.FromUserName = ChatSession.currentUser.FromUserName;
            chatMessage.MsgType = "text";
            chatMessage.type = 347;
            chatMessage.msgState = 200;
            // The displayed id is the local millisecond clock, not the server msgid.
            chatMessage.MsgId = String.valueOf(System.currentTimeMillis());
            // The timestamp is the offset-adjusted local clock, so it lines up with server
            // createtime values.
            chatMessage.CreateTime = timeSinceMillis(ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);
            chatMessage.Content = "您好，感谢您的耐心等待，系统已为您接入人工服务，"+chatMessage.ToUserName+"";
            GlobalManager.getInstance().getReceiverMessageByReceiver(chatMessage);
            try {
                JSONObject saveJson = new JSONObject();
                saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                saveJson.put("SessionId", interactionId);
                saveJson.put("isSlientAgentEstablished", false);
                SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ChatConstant.SESSION_STATUS = "established";
            // optBoolean defaults to true here, so the agent becomes the send target only when the
            // event explicitly says issilentagent is false.
            if(!message.optBoolean("issilentagent", true)){
                GlobalManager.getInstance().setTouser(message.optString("fromuser"));
            }
            return true;
        }
        // Agent-left event: skips supervisors, clears the send target, stores a local
        // end-of-session record, shows a satisfaction prompt and sets the in-memory status to
        // normal.
        if ("ChatReleased".equals(event)) {
            // 只处理坐席消息，跳过班长
            String partyType = message.optString("partytype");
            if(partyType.equals("Supervisor")){
                return true;
            }
            //标识不能向客服发消息
            GlobalManager.getInstance().setTouser("");
            saveSessionEndedMessage(interactionId);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.ToUserName = "";
            chatMessage.FromUserName = ChatSession.currentUser.FromUserName;
            chatMessage.setMsgType("satisfaction");
            chatMessage.type = 347;
            chatMessage.msgState = 200;
            chatMessage.CreateTime = timeSinceMillis(ChatConstant.SERVICE_AND_CLIENT_TIME_DUR);
            chatMessage.Content = "此次会话已经结束";
            chatMessage.MsgId = String.valueOf(System.currentTimeMillis());
            GlobalManager.getInstance().getReceiverMessageByReceiver(chatMessage);
            ChatConstant.SESSION_STATUS = "normal";
            //标识不能向客服发消息
            if(!message.optBoolean("issilentagent", true)){
                GlobalManager.getInstance().setTouser("");
            }
            return true;
        }
        // The receipt is sent for every message with content that reaches this point, except those
        // whose event is ChatMessage; join and leave events have already returned and get none.
        if (!"".equals(content) && !"ChatMessage".equals(event)) {
            MessageReceipt.send(messageId, fromUser, toUser,tenantId);
        }
        if (content.equals("")) {
            return true;
        }
        if (content.equals("")) {
            return true;
        }
        if (content.equals("")) {
            return true;
        }
        if (content.equals("")) {
            // These two checks report the agent-list request result to the listener; the other
            // checks here only consume the message.
            GlobalManager.getInstance().getReqestAgentlistSuccessByReceiver();
            return true;
        }
        if (content.equals("")) {
            GlobalManager.getInstance().getReqestAgentListFailByReceiver();
            return true;
        }
        if (content.equals("")) {
            return true;
        }
        if (content.equals("")) {
            return true;
        }
        // False hands the message back to receive for its remaining checks.
        return false;
    }

    /**
     * Clears the stored room id and saves a local end-of-session notice for the given conversation
     * to the database, with a random UUID as its id instead of the millisecond ids used for
     * displayed messages.
     */
    public static void saveSessionEndedMessage(String interactionId) {
        // 事件结束添加会话结束信息
        SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key","");
        ChatMessage localMessage = new ChatMessage();
        localMessage.setType(347);
        localMessage.setContent("此次会话已经结束");
        localMessage.setToUserName("");
        localMessage.setConversationId(interactionId);
        localMessage.setCreateTime(timeSinceMillis(ChatConstant.SERVICE_AND_CLIENT_TIME_DUR));
        localMessage.setMsgId(UUID.randomUUID().toString());
        DBManager.getInstance().insertOrUpdate(localMessage);
    }

    /**
     * 获取指定时间到现在的时间差
     */
    private static long timeSinceMillis(long timeMillis) {
        // Used in two ways: given a server timestamp it yields the clock offset, and given that
        // offset it yields the local clock shifted onto server time.
        long current = System.currentTimeMillis();//当前时间毫秒数
        return current - timeMillis;

    }

    /**
     * Maps the type string onto a numeric display type and a message state. The checks are
     * separate ifs, not an else-chain, and a type that matches none keeps whatever parseMessage
     * set.
     */
    private static ChatMessage buildTypedMessage(JSONObject message){
        ChatMessage receiverMessage = parseMessage(message);
        String messageType = receiverMessage.getMsgType();
        if ("".equals(messageType)) {
            messageType = "text"; // 默认type为text
        }
        if("satisfaction".equals(messageType)){
            receiverMessage.setType(347);
            receiverMessage.setMsgState(200);
        }
        if ("text".equals(messageType)) {
            // In silent-agent mode a text with userdata gets 347 when the sender role is
            // silentAgent and 358 otherwise; without userdata a robot publisher gets 358 and
            // anything else 347. Outside that mode every text gets 347.
            if (ChatConstant.IS_SILENT_AGENT) {
                if(message.has("userdata")){
                    if(TextUtils.equals(ChatConstant.SILENT_ROLE,"silentAgent")){
                        receiverMessage.setType(347);
                    }else {
                        receiverMessage.setType(358);
                    }
                }else {
                    if(message.has("publisher")){
                        if(message.optString("publisher").equals("robot")){
                            receiverMessage.setType(358);
                        }else {
                            receiverMessage.setType(347);
                        }
                    }else {
                        receiverMessage.setType(347);
                    }
                }
            }
            else {
                receiverMessage.setType(347);
            }
            receiverMessage.setMsgState(200);
        }
        if ("text_answer".equals(messageType)) {
            // 拟答 点评
            receiverMessage.setType(353);
            receiverMessage.setMsgState(200);
        }
        if ("image".equals(messageType)) {
            receiverMessage.setType(348);
            receiverMessage.setMsgState(200);
            String content = receiverMessage.getContent();
            // Content that already holds an http or https URL is kept as is.
            if (content.contains("https://") || content.contains("http://")) {
                receiverMessage.setContent(content);
            } else {
                receiverMessage.setContent("" + content);
            }
        }
        // Voice and video start in state 199 and start the download at once; the callback holds
        // this same object, so it later updates the message that was delivered.
        if ("voice".equals(messageType)) {
            receiverMessage.setType(349);
            receiverMessage.setMsgState(199);
            receiverMessage.voicePlayState = 356;
            FileApi.downloadFile(receiverMessage, new FileDownloadCallback(receiverMessage));
        }
        if ("video".equals(messageType)) {
            receiverMessage.setType(350);
            receiverMessage.setMsgState(199);
            FileApi.downloadFile(receiverMessage, new FileDownloadCallback(receiverMessage));
        }
        if ("link".equals(messageType)) {
            receiverMessage.setType(354);
            receiverMessage.setMsgState(199);
        }
        // Document types keep their type string and store the filename as the source before
        // downloading.
        if ("word".equals(messageType) || "excel".equals(messageType) || "pdf".equals(messageType) || "".equals(messageType)
            || "txt".equals(messageType)) {
            String fileName = message.optString("filename");
            receiverMessage.setType(355);
            receiverMessage.setMsgState(199);
            receiverMessage.setMsgType(messageType);
            receiverMessage.setSource(fileName);
            FileApi.downloadFile(receiverMessage,new FileDownloadCallback(receiverMessage));
        }
        return receiverMessage;
    }

    /**
     * Builds the base ChatMessage and applies every side effect the content implies: call events,
     * agent identity, room id, session status and the rewriting of system notices.
     */
    private static ChatMessage parseMessage(JSONObject message) {
        ChatMessage receiverMessage = new ChatMessage();
        long createTime = message.optLong("createtime");
        String isVideo = message.optString("enablevideo");
        String content = message.optString("content");
        String scantype = message.optString("scantype");
        String orgInteractionid = message.optString("interactionid");
        String messageType = message.optString("");
        String toUser = message.optString("touser");
        if(message.has("relatedQuestion")){
            receiverMessage.relateQues = message.optString("relatedQuestion");
        }
        receiverMessage.Content = content;
        // The id is the local millisecond clock, so two messages parsed within the same
        // millisecond share an id.
        receiverMessage.MsgId = String.valueOf(System.currentTimeMillis());
        receiverMessage.FromUserName = toUser;
        receiverMessage.MsgType = messageType;
        receiverMessage.CreateTime = createTime;
        // The enablevideo field drives call events; voicestart reports through the same start
        // callback as videostart.
        if (isVideo.equals("videostart")) {
            GlobalManager.getInstance().getVideoStartByReceiver();
        }
        if (isVideo.equals("voicestart")) {
            GlobalManager.getInstance().getVideoStartByReceiver();
        }
        if (isVideo.equals("hangup")) {
            GlobalManager.getInstance().getHangupByReceiver();
        }
        if (isVideo.equals("refuse")) {
            GlobalManager.getInstance().getRefuseByReceiver();
        }
        // resolveToUser has to run before the content checks below because it also sets
        // IS_SILENT_AGENT and SILENT_ROLE from this message, and those checks read them.
        ChatConstant.AGENT_ID = resolveToUser(message, receiverMessage);
        if (ChatConstant.AGENT_ID.equals("")) {
            receiverMessage.isSilentAgent = true;
        } else {
            receiverMessage.isSilentAgent = false;
        }
        receiverMessage.silentRole = ChatConstant.SILENT_ROLE;
        receiverMessage.conversationId = orgInteractionid;
        // Trimming ignores a whitespace-only interaction id, so only a real id replaces ROOM_ID
        // and the stored room key.
        if(!TextUtils.isEmpty(orgInteractionid.trim())) {
            ChatConstant.ROOM_ID = orgInteractionid;
            SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key",orgInteractionid);
        }
        if ("back".equals(scantype)) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            GlobalManager.getInstance().getScanEventByReceiver();
        }
        // Agent-joined notice inside a chat message: rewritten as a greeting, then the session
        // record and status follow this message's silent flag, normal and true for a silent agent,
        // established and false otherwise. Only a non-silent agent becomes the send target.
        if (content.contains("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            GlobalManager.getInstance().getEventEstablishedByReceiver();
            // 添加会话建立事件
            receiverMessage.setContent("您好，感谢您的耐心等待，系统已为您接入人工服务，"+receiverMessage.ToUserName+"");
            receiverMessage.setMsgType("text");
            if(ChatConstant.IS_SILENT_AGENT) {
                ChatConstant.SESSION_STATUS = "normal";
                try {
                    JSONObject saveJson = new JSONObject();
                    saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                    saveJson.put("SessionId", receiverMessage.conversationId);
                    saveJson.put("isSlientAgentEstablished", true);
                    SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                //每次启动替换掉记录的sessionId和是否假人工的标志，默认是false
                try {
                    JSONObject saveJson = new JSONObject();
                    saveJson.put("FromUser", ChatSession.currentUser.FromUserName);
                    saveJson.put("SessionId", receiverMessage.conversationId);
                    saveJson.put("isSlientAgentEstablished", false);
                    SPUtils.putString("FROM_SESSIONID_ISSLIENTAGENT", saveJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ChatConstant.SESSION_STATUS = "established";
            }
            SPUtils.putString(ChatSession.currentUser.FromUserName+"_session_status_key" , ChatConstant.SESSION_STATUS);
            if(!ChatConstant.IS_SILENT_AGENT) {
                //标识可以向客服发消息
                GlobalManager.getInstance().setTouser(message.optString("fromuser"));
            }
        }
        // Session-released notice: the hidden flag copies IS_SILENT_AGENT before it is reset to
        // false, and the shown text depends on the reason and on whether the session was
        // established.
        if (content.contains("")) {
            //设置标识不能向客服发消息
            if(!message.optBoolean("issilentagent", true)) {
                GlobalManager.getInstance().setTouser("");
            }
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            ChatConstant.IS_SILENT_AGENT = false;
            String reason = message.optString("reason");
            // With reason timeout, a silent-agent message shows a rephrase-or-ask-for-a-human hint
            // and any other shows a queue-timeout notice.
            if ("timeout".equals(reason)) {
                //如果是机器人,则不显示排队超时,如果是排队则显示排队超时
                if(message.optBoolean("issilentagent")){
                    receiverMessage.setMsgType("text");
                    receiverMessage.setContent("这个问题难住我了，您可以换个问法试试，或输入“转人工”由人工座席为您服务。");
                }else {
                    receiverMessage.setMsgType("text");
                    receiverMessage.setContent("排队超时,会话已结束");
                }
            } else if ("clientend".equals(reason)) {
                // 添加主动退出
                if(TextUtils.equals(ChatConstant.SESSION_STATUS,"established")){
                    Log.e("ReceiverProxy","您已经主动结束会话");
                    receiverMessage.setMsgType("satisfaction");
                    receiverMessage.setContent("您已经主动结束会话");
                }else {
                    Log.e("ReceiverProxy","你已经主动取消排队");
                    receiverMessage.setMsgType("text");
                    receiverMessage.setContent("你已经主动取消排队");
                }

            } else {
                // 添加坐席退出
                if(TextUtils.equals(ChatConstant.SESSION_STATUS,"established")){
                    receiverMessage.setMsgType("satisfaction");
                    receiverMessage.setContent("此次会话已经结束");
                }else {
                    receiverMessage.setMsgType("text");
                    receiverMessage.setContent("排队已经结束");
                }
            }
            SPUtils.putString(ChatSession.currentUser.FromUserName+"_chatroom_key","");
            GlobalManager.getInstance().getEventReleasedByReceiver();
            // Unlike the check above, this optBoolean defaults to false: with the flag missing the
            // send target is kept but the status still resets to normal.
            if(!message.optBoolean("issilentagent")) {
                ChatConstant.SESSION_STATUS = "normal";
            }
            SPUtils.putString(ChatSession.currentUser.FromUserName + "_session_status_key" , ChatConstant.SESSION_STATUS);
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            receiverMessage.setContent(receiverMessage.ToUserName+"");
            receiverMessage.setMsgType("text");
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            receiverMessage.setContent(receiverMessage.ToUserName+"");
            receiverMessage.setMsgType("text");
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            receiverMessage.setContent(receiverMessage.ToUserName+"");
            receiverMessage.setMsgType("text");
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            receiverMessage.setContent("您当前渠道正在与座席会话，请点击返回结束会话，再进行切换至手机操作。");
            receiverMessage.setMsgType("text");
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            // Records the queue name and signals queuing, then returns before the systemmsg
            // typing, tenant id and biz type steps below.
            ChatConstant.QUEUE_NAME = message.optString("");
            GlobalManager.getInstance().getStartQueueByReceiver();
            // 有排队卡片软信息
            receiverMessage.setContent("");
            return receiverMessage;
        }
        if (content.equals("")) {
            receiverMessage.isShowSystemMessage = ChatConstant.IS_SILENT_AGENT;
            return receiverMessage;
        }
        // System messages from the robot publisher get 358, all others 347.
        if ("systemmsg".equals(receiverMessage.getMsgType())) {
            if(message.has("publisher")&&message.optString("publisher").equals("robot")){
                receiverMessage.setType(358);
            }else {
                receiverMessage.setType(347);
            }
        }
        // The tenant id is read from the capitalised key TenantId, not the tenantid field used in
        // receive.
        receiverMessage.setTenantId(message.optString("TenantId"));
        receiverMessage.setBizType(message.optString(""));
        return receiverMessage;
    }

    /**
     * Returns the resolved sender id, which parseMessage stores as AGENT_ID, and sets ToUserName
     * to its display part. It also refreshes SILENT_ROLE and the raw userdata when userdata is
     * present and not the text null.
     */
    private static String resolveToUser(JSONObject message, ChatMessage receiverMessage) {
        String toUser = message.optString("fromuser");
        String publisher = message.optString("publisher");

        if (message.has("userdata")&&(!TextUtils.isEmpty(message.optString("userdata"))&&!message.optString("userdata").equals("null"))) {
            JSONObject userData = message.optJSONObject("userdata");
            ChatConstant.SILENT_ROLE = userData.optString("sendRole");
            receiverMessage.userdata = userData.toString();
        }
        // Overwritten on every parsed message; a missing flag reads as false.
        ChatConstant.IS_SILENT_AGENT = message.optBoolean("issilentagent");

        String messageType = message.optString("");
        String content = message.optString("content");
        // The publisher decides whether the fromuser id is kept: robot, system, and agent while in
        // silent mode replace it with fixed values.
        if ("robot".equals(publisher)) {
            toUser = "";
        }
        if ("system".equals(publisher) || "".equals(publisher)) {
            if(ChatConstant.IS_SILENT_AGENT) {
                toUser = "";
            }else {
                if ("systemmsg".equals(messageType)){
                    if(!content.contains("这个问题小海需要想一会")){
                        toUser = "";
                    } else {
                        toUser = "";
                    }
                }
            }
            if ("text".equals(messageType)) {
                if (toUser.equals("")) {
                    toUser = "";
                }
            }
        }
        if ("agent".equals(publisher)) {
            if (ChatConstant.IS_SILENT_AGENT) {
                toUser = "";
            }
        }
        if (TextUtils.isEmpty(toUser)) {
            toUser = "";
        }
        // As in handleSystemEvent, only the second underscore-separated part is shown: "t_agent7"
        // displays as "agent7" while the full id is returned.
        if (toUser.contains("_")) {
            receiverMessage.ToUserName = toUser.split("_")[1]+"";
        } else {
            receiverMessage.ToUserName = toUser;
        }
        return toUser;
    }

    /**
     * Requests this user's history and replays every item through receive, so history also updates
     * session state, can send receipts, and sets the clock offset if it is still 0. Returns at
     * once when no user is logged in.
     */
    public static void loadHistoryMessages() {
        User user = ChatSession.currentUser;
        if(user == null) return;
        String tenantId = user.getTenantId();
        // The history receiver id is tenant id, the literal _appchat_, then the user's
        // FromUserName.
        String receiver = user.getTenantId()+"_appchat_"+user.getFromUserName();

        ChatHttpApi.getHistory(tenantId,"agentid",receiver,new HttpUtils.StringCallBack() {

            @Override
            public void onSuccess(Call call, String responseBody) {
                Logger.getInstance().info(ChatSession.class,
                        "responseBody.contentType():" + responseBody);
                try {
                    JSONObject responseJSON = new JSONObject(responseBody);
                    String dataJson = responseJSON.optString("data");
                    if (dataJson == null) return;
                    if (TextUtils.isEmpty(dataJson)) return;
                    // The message list comes as a string inside the data object, so it is parsed
                    // in two steps.
                    String messageJsonListString = new JSONObject(dataJson).optString("");
                    if (TextUtils.isEmpty(messageJsonListString)) return;
                    // Drops the first and last characters, assumed to be the list's surrounding
                    // brackets; the list text must be at least two characters long.
                    messageJsonListString = messageJsonListString.substring(1, messageJsonListString.length() - 1);
                    Matcher matcher = bracePattern.matcher(messageJsonListString);
                    String s;
                    while (matcher.find()) {
                        s = "{" + matcher.group() + "}";
                        // Removes every backslash, undoing the escaping the list picks up from
                        // being sent as a JSON string.
                        s = s.replaceAll("\\\\", "");
                        Logger.getInstance().info(ChatSession.class, "item history:" + s);
                        receive(s + "}");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.getInstance().error(ChatSession.class,"get history message error:" + e);
            }

        });
    }

    /**
     * Holds the message being downloaded and reports its final state: 201 on failure, or 200 with
     * the content replaced by the saved file's path on success.
     */
    public static class FileDownloadCallback implements HttpUtils.StreamCallBack {

        private ChatMessage message;

        public FileDownloadCallback(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            message.setMsgState(201);
            GlobalManager.getInstance().getDownloadFailByReceiver(message);
        }

        @Override
        public void onSuccess(Call call, InputStream in) {
            String content = message.getContent();
            String extention = "";
            if(content.lastIndexOf(".") > content.lastIndexOf("/")) {
                extention = content.substring(content.lastIndexOf("."));
            }
            // The stream is written to a file named with that extension under the egoo folder, and
            // the remote address in the content is replaced by the local absolute path.
            File file = FileUtils.write2SDFromInput(App.getAppCtx(),extention, "egoo", in);
            message.setContent(file.getAbsolutePath());
            message.setMsgState(200);
            GlobalManager.getInstance().getDownloadSuccessByReceiver(message);
        }
    }
}
