/*
 * Turns chat actions into JSON frames for the chat session, uploading media first when needed.
 * dispatch parses an action into a ChatMessage and routes it by its numeric type. Text and
 * location are framed at once. Image, video, voice and file go through FileApi, whose SendCallback
 * writes the upload result into Content and then builds the matching frame. Most builders read the
 * shared ChatSession.user and return without sending when it is null. Most frames pass through
 * sendRawMessage, which reports a failure when the session cannot take them and otherwise attaches
 * UserData; three builders call ChatSession.send directly.
 */
package com.belnoro.sdk.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONValidator;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.sdk.http.FileApi;
import okhttp3.Call;
import com.belnoro.sdk.task.HttpUtils;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送消息
 */
public class MessageSender {

    /**
     * 收到发送消息的请求，调用其他接口上传数据
     */
    public static void dispatch(String actionData) {
        // A type outside 247 to 252 matches no branch, so the action is dropped with no frame and
        // no failure report.
        ChatMessage chatMessage = JSON.parseObject(actionData, ChatMessage.class);
        int msgType = chatMessage.getType();
        // Each branch stamps the MsgType string before routing, for example 247 becomes "text" and
        // goes to sendChatMessage, 248 becomes "image" and goes to uploadImage.
        if (msgType == 247) {
            chatMessage.setMsgType("text");
            sendChatMessage(chatMessage);
        } else if (msgType == 248) {
            chatMessage.setMsgType("image");
            uploadImage(chatMessage);
        } else if (msgType == 250) {
            chatMessage.setMsgType("video");
            uploadVideo(chatMessage);
        } else if (msgType == 249) {
            chatMessage.setMsgType("voice");
            uploadVoice(chatMessage);
        } else if (msgType == 251) {  //定位信息
            chatMessage.setMsgType("location");
            sendLocation(chatMessage);
        } else if (msgType == 252) {
            // File messages keep whatever MsgType arrived in the action data; sendFileMessage
            // later copies that value into the frame unchanged.
            sendFile(chatMessage);
        }
    }

    /**
     * Picks a FileApi.FileType from the file extension, records the bare file name in Source for
     * the later FileName field, and uploads the local path held in Content.
     */
    private static void sendFile(ChatMessage message) {
        String path = message.getContent();
        File file = new File(path);
        String fileName = file.getName();
        // lastIndexOf gives -1 when the name has no dot, so substring(0) keeps the whole name:
        // "README" becomes "readme" and stays on the DOC default, while "Report.PDF" becomes
        // "pdf".
        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        FileApi.FileType type = FileApi.FileType.DOC;
        if (fileType.equals("") || fileType.equals("")) {
            if ("".equals(fileType)) {
                type = FileApi.FileType.XLSX;
            }
            if ("".equals(fileType)) {
                type = FileApi.FileType.XLS;
            }
        }
        // These checks are separate ifs, not else-ifs, so a later matching block overwrites an
        // earlier choice; "doc", "pdf" and "txt" each select their own type.
        if (fileType.equals("doc") || fileType.equals("")) {
            if ("doc".equals(fileType)) {
                type = FileApi.FileType.DOC;
            }
            if ("".equals(fileType)) {
                type = FileApi.FileType.DOCX;
            }
        }
        if (fileType.equals("pdf") || fileType.equals("")) {
            if ("pdf".equals(fileType)) {
                type = FileApi.FileType.PDF;
            }
        }if (fileType.equals("") || fileType.equals("")) {
            if ("".equals(fileType)) {
                type = FileApi.FileType.PPTX;
            }
            if ("".equals(fileType)) {
                type = FileApi.FileType.PPT;
            }
        }
        if (fileType.equals("txt") || fileType.equals("")) {
            if ("txt".equals(fileType)) {
                type = FileApi.FileType.TXT;
            }
        }
        // Source is overwritten with the bare name here, and sendFileMessage later reads it back
        // as FileName.
        message.setSource(fileName);
        // SendCallback holds this same message object, so the upload result later replaces the
        // path in its Content before the file frame is built.
        FileApi.uploadFile(type, message.getContent(), new SendCallback(message));
    }

    /**
     * When there is no user, nothing is sent but the generated id is still returned, so callers
     * always receive an id.
     */
    public static String requestChat() {
        UUID uuid = UUID.randomUUID();
        User user = ChatSession.user;
        if (user == null) {
            return uuid.toString();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FromUserName", user.getFromUserName());
            jsonObject.put("ToUserName", user.getToUserName());
            jsonObject.put("MsgType", "requestchat");
            jsonObject.put("ChannelType", user.getChannelType());
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("UserName", user.getUserName());
            jsonObject.put("UserStatus", 1);
            // The same UUID is both the frame's MsgId and the return value, letting the caller
            // match later traffic to this request.
            jsonObject.put("MsgId", uuid.toString());
            jsonObject.put("TenantId", user.getTenantId());
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
            sendRawMessage(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uuid.toString();
    }

    /**
     * 请求空闲坐席
     */
    public static void sendIdleAgents() {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        // If a put throws, the trace is printed and the fields added before it still go out in the
        // frame.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "idleagents");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", "");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // sendIdleAgents, sendEndIdleAgents and sendScan call ChatSession.send directly, so they
        // skip the connection and state checks, the failure report and the UserData attachment
        // done in sendRawMessage.
        ChatSession.send(jsonObject.toString());
    }


    /**
     * 结束空闲坐席请求
     */
    public static void sendEndIdleAgents() {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "endidleagents");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", "");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent directly like sendIdleAgents, so a disconnected session produces no failure report
        // for this frame.
        ChatSession.send(jsonObject.toString());
    }

    /**
     * 发送查找坐席消息
     *
     * @param agentId 作为 AgentId 发送
     */
    public static void sendFindAgent(String agentId) {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "text");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", "");
            // The target agent goes in AgentId and the EventKey marks the request, while MsgType
            // stays "text" like an ordinary message.
            jsonObject.put("AgentId", agentId);
            jsonObject.put("EventKey", "EGOONET_FIND_AGENT");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送文本消息
     *
     * @param sendText    发送的文本
     * @param enableVideo EnableVideo 字段的值
     */
    public static void sendText(String sendText, String enableVideo) {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "text");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", sendText);
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
            // JSONObject.put replaces an existing key, so this second EnableVideo put leaves the
            // caller's enableVideo value in the frame.
            jsonObject.put("EnableVideo", enableVideo);
            // ToUserName is added here, which the other text builders in this class do not do.
            jsonObject.put("ToUserName", user.getToUserName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 按给定的消息id、收发方和租户发送消息
     */
    @SneakyThrows
    public static void sendAutoReply(String msgId, String toUserName, String fromUserName, String tenantId) {
        // Only ChannelType comes from the session user; id, parties and tenant are all taken from
        // the arguments, yet the user must still be present.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        // There is no try block here: @SneakyThrows lets a JSONException from put reach the caller
        // unchecked.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("", "text");
        jsonObject.put("Content", "");
        jsonObject.put("ToUserName", toUserName);
        jsonObject.put("TenantId", tenantId);  //商户id
        jsonObject.put("FromUserName", fromUserName);
        jsonObject.put("ChannelType", user.getChannelType());
        jsonObject.put("MsgId", msgId);
        jsonObject.put("Createtime", getServerTime());
        sendRawMessage(jsonObject.toString());
    }


    /**
     * 发送文本消息
     *
     * @param userData 附加的用户数据
     */
    public static void sendTextWithData(String userData) {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "text");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", "");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
            jsonObject.put("EnableVideo", "");
            // TextUtils.isEmpty also covers null, so UserData is added only for a non-empty
            // string; sendRawMessage later decides whether that string is used as an object.
            if (userData != null && !TextUtils.isEmpty(userData)) {
                jsonObject.put("UserData", userData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送结束会话消息
     *
     * @param msgId 消息id
     */
    public static void sendCompleteChat(String msgId) {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.getFromUserName());
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.getChannelType());
            // The caller's msgId is reused as MsgId rather than a fresh UUID, and UserStatus is
            // fixed at 2 instead of the user's own status.
            jsonObject.put("MsgId", msgId);
            jsonObject.put("MsgType", "completechat");
            jsonObject.put("UserStatus", 2);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送坐标
     *
     * @param msg 包含坐标，地址信息
     */
    private static void sendLocation(ChatMessage msg) {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            // MsgId and Content come from the incoming message, so the frame keeps the id assigned
            // in the action data.
            jsonObject.put("MsgId", msg.MsgId);
            jsonObject.put("MsgType", "location");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", msg.Content);
            jsonObject.put("Format", "");
            // Latitude goes in Location_X and longitude in Location_Y; Scale is fixed at 18.
            jsonObject.put("Location_X", msg.latitude);
            jsonObject.put("Location_Y", msg.longitude);
            jsonObject.put("Scale", 18);
            jsonObject.put("Lable", msg.label);
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送文本消息，内容为空时发送结束会话消息
     */
    private static void sendChatMessage(ChatMessage chatMessage) {

        String chatMessageText = chatMessage.getContent();
        // When the content matches the literal compared here, the message ends the chat through
        // sendCompleteChat with the same id; any other content goes out as a text frame carrying
        // that id.
        if ("".equals(chatMessageText)) {
            sendCompleteChat(chatMessage.getMsgId());
        } else {
            sendMessage(chatMessageText, "text", chatMessage.getMsgId());
        }
    }

    /**
     * 发送协同浏览会话id
     */
    public static void sendCobrowseSessionId(String sessionId) {
        // Passing the same literal that sendMessage checks for means every cobrowse frame gets a
        // fresh UUID as its MsgId.
        sendMessage(sessionId, "cobrowsesessionid", "");
    }

    /**
     * 上传图片
     *
     * @param msg 上传图片
     */
    private static void uploadImage(final ChatMessage msg) {
        // Content holds the local path at this point; SendCallback replaces it with the upload
        // result and then calls sendImageMessage.
        FileApi.uploadFile(FileApi.FileType.IMAGE, msg.getContent(), new SendCallback(msg));
    }

    /**
     * 上传语音
     *
     * @param msg 上传语音
     */
    private static void uploadVoice(final ChatMessage msg) {
        //延时0.5s上传语音
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                // Runs on the shared timer pool 500 ms after dispatch, so the upload and its
                // callback happen off the calling thread and after that delay.
                FileApi.uploadFile(FileApi.FileType.VOICE, msg.getContent(), new SendCallback(msg));
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * 上传视频
     *
     * @param msg 上传视频
     */
    private static void uploadVideo(final ChatMessage msg) {
        FileApi.uploadFile(FileApi.FileType.VIDEO, msg.getContent(), new SendCallback(msg));
    }

    /**
     * 发送语音消息
     *
     * @param msg 上传
     */
    private static void sendVoiceMessage(ChatMessage msg) {
        // Reached only from SendCallback after a voice upload succeeds, so Content already holds
        // the upload result and MsgId is the id from the original action.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", msg.MsgId);
            jsonObject.put("MsgType", "voice");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", msg.Content);
            jsonObject.put("Format", "");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送消息
     *
     * @param content 文本内容
     * @param type    消息类型
     * @param msgId   消息id
     */
    private static void sendMessage(String content, String type, String msgId) {
        // Shared builder for plain frames whose Content is given directly, used by sendChatMessage
        // and sendCobrowseSessionId.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            // A msgId equal to the literal checked here is swapped for a fresh UUID; any other id,
            // such as the one sendChatMessage passes, is kept as is.
            jsonObject.put("MsgId", "".equals(msgId) ? UUID.randomUUID().toString() : msgId);
            jsonObject.put("MsgType", type);
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", content);
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送视频消息
     *
     * @param msg 上传视频
     */
    private static void sendVideoMessage(ChatMessage msg) {
        // Reached only from SendCallback after a video upload succeeds, so Content is the upload
        // result rather than the local path.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", msg.MsgId);
            jsonObject.put("MsgType", "video");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", msg.Content);
            jsonObject.put("Format", "");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送文件消息
     */
    private static void sendFileMessage(ChatMessage message) throws JSONException {
        // Unlike the other builders this one lets JSONException propagate; SendCallback catches
        // and prints it, and no failure state is reported then.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("FromUserName", user.getFromUserName());
        jsonObject.put("CreateTime", getServerTime());
        jsonObject.put("ChannelType", user.getChannelType());
        jsonObject.put("MsgType", message.getMsgType());
        jsonObject.put("MsgId", message.getMsgId());
        jsonObject.put("Content", message.getContent());
        jsonObject.put("Source", "");
        jsonObject.put("TenantId", user.getTenantId());
        jsonObject.put("", user.getBizType());
        jsonObject.put("UserName", user.getUserName());
        jsonObject.put("UserStatus", user.getUserStatus());
        jsonObject.put("EnableVideo", "");
        jsonObject.put("SkillGroup", user.getSkillGroup());
        jsonObject.put("SilentGroup", user.getSilentGroup());
        jsonObject.put("ClientLevel", user.getClientLevel());
        // FileName carries the bare name that sendFile stored in Source, while Content carries the
        // upload result.
        jsonObject.put("FileName", message.getSource());
        jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送图片消息
     *
     * @param msg 上传图片
     */
    private static void sendImageMessage(ChatMessage msg) {
        // Reached only from SendCallback after an image upload succeeds, with Content already
        // replaced by the upload result.
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", msg.MsgId);
            jsonObject.put("MsgType", "image");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            jsonObject.put("Content", msg.Content);
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }


    /**
     * Every frame is first parsed into a ChatMessage so that, if it cannot be sent, GlobalManager
     * receives it with MsgState set to 201.
     */
    private static void sendRawMessage(String msg) {
        ChatMessage chatMessage = JSON.parseObject(msg, ChatMessage.class);
        // Two gates stop the send: the session not being connected, then a state of FAILURE,
        // LOGINELSEWHERE, DISCONNECTED, CONNECTING or FINISH; either one reports the message
        // instead of sending.
        if (!ChatSession.isConnected()) {
            chatMessage.setMsgState(201);
            GlobalManager.getInstance().getUpSendFailBySender(chatMessage);
            return;
        }

        ChatSession.State status = ChatSession.getState();
        if (status == ChatSession.State.FAILURE ||
                status == ChatSession.State.LOGINELSEWHERE ||
                status == ChatSession.State.DISCONNECTED ||
                status == ChatSession.State.CONNECTING ||
                status == ChatSession.State.FINISH) {
            chatMessage.setMsgState(201);
            GlobalManager.getInstance().getUpSendFailBySender(chatMessage);
            return;
        }

        // The frame is parsed again as a fastjson object so UserData can be replaced before
        // sending.
        com.alibaba.fastjson.JSONObject frame = JSON.parseObject(msg);
        // 消息自带的用户数据(sendTextWithData)是JSON对象时，代替扩展数据
        String extData = frame.containsKey("UserData") && JSONValidator.from(frame.getString("UserData")).getType() == JSONValidator.Type.Object
                ? frame.getString("UserData") : GlobalManager.getInstance().getExtData();

        // Example: sendTextWithData("{\"vip\":true}") leaves a UserData string that validates as
        // an Object, so it is used; "hello" fails the check and the global ext data is used;
        // frames without UserData also take the global value.
        if (!TextUtils.isEmpty(extData)) {

            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(extData);

            // Whichever source was chosen, it gets a labels entry before being attached.
            jsonObject.put("labels", "");
            // Serialising and parsing again stores UserData as a nested JSON object, not as the
            // string sendTextWithData put there.
            frame.put("UserData", JSON.parse(jsonObject.toJSONString()));
        } else {
            // With no ext data, UserData becomes an object holding only the labels entry, so every
            // frame sent through here carries UserData.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("labels", "");
                frame.put("UserData", JSON.parse(jsonObject.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only frames that passed both gates reach the socket; the frame string differs from msg
        // by its UserData.
        ChatSession.send(frame.toJSONString());
    }


    /**
     * Upload callback for image, video, voice and file messages; it owns the message being sent
     * and changes its Content and MsgState.
     */
    static class SendCallback implements HttpUtils.StringCallBack {
        private ChatMessage message;

        public SendCallback(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // An upload failure is reported with the same 201 state that sendRawMessage uses for a
            // blocked send.
            message.setMsgState(201);
            GlobalManager.getInstance().getUpSendFailBySender(message);
        }

        @Override
        public void onSuccess(final Call call, String result) {
            // An empty result is treated like a failed upload, since there is no uploaded
            // reference to put in the frame.
            if (TextUtils.isEmpty(result)) {
                message.setMsgState(201);
                GlobalManager.getInstance().getUpSendFailBySender(message);
            } else {
                // Content switches from the local path to the server's result before the frame is
                // built, so the frame carries the upload result.
                message.setContent(result);
                int type = message.getType();
                // These are separate ifs on one type, so at most one matches; a type outside these
                // four sends nothing and reports nothing.
                if (type == 248) {
                    sendImageMessage(message);
                }
                if (type == 250) {
                    sendVideoMessage(message);
                }
                if (type == 249) {
                    sendVoiceMessage(message);
                }
                try {
                    // sendFileMessage declares JSONException, so it alone is wrapped; a failure
                    // there is printed only.
                    if (type == 252) {
                        sendFileMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取换算后的服务器时间
     */
    private static long getServerTime() {
        // Example: if the local clock reads 1,700,000 ms and the offset constant is 2,000, frames
        // carry 1,698,000.
        return System.currentTimeMillis() - ChatConstant.SERVICE_AND_CLIENT_TIME_DUR;
    }

    /**
     * 请求排队位置
     */
    public static void requestQueuePosition() {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ToUserName", user.getToUserName());
            jsonObject.put("FromUserName", user.getFromUserName());
            jsonObject.put("ChannelType", user.getChannelType());
            jsonObject.put("TargetVQ", ChatConstant.QUEUE_NAME);
            jsonObject.put("TenantId", user.getTenantId());
            jsonObject.put("Content", "");
            jsonObject.put("MsgType", "getposition");
            // ClientLevel is fixed at "1" here rather than taken from the user, the target queue
            // comes from ChatConstant.QUEUE_NAME, and the frame has no CreateTime.
            jsonObject.put("ClientLevel", "1");
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRawMessage(jsonObject.toString());
    }

    /**
     * 发送扫描二维码消息
     */
    public static void sendScan() {
        User user = ChatSession.user;
        if (user == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("", user.BizType);
            jsonObject.put("TenantId", user.TenantId);
            jsonObject.put("FromUserName", user.FromUserName);
            jsonObject.put("CreateTime", getServerTime());
            jsonObject.put("ChannelType", user.ChannelType);
            jsonObject.put("MsgId", UUID.randomUUID().toString());
            jsonObject.put("MsgType", "scan");
            jsonObject.put("UserStatus", user.UserStatus);
            jsonObject.put("UserName", user.userName);
            jsonObject.put("EnableVideo", "");
            jsonObject.put("SkillGroup", user.SkillGroup);
            jsonObject.put("SilentGroup", user.SilentGroup);
            jsonObject.put("ClientLevel", user.ClientLevel);
            // Content is the fixed word "scan", and the frame goes out directly, bypassing the
            // checks in sendRawMessage.
            jsonObject.put("Content", "scan");
            jsonObject.put("Phone", TextUtils.isEmpty(user.getPhone()) ? "" : user.getPhone());
            jsonObject.put("EnableVideo", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChatSession.send(jsonObject.toString());
    }



    /**
     * 在主线程中将消息标记为发送失败
     */
    public static void markSendFailed(final String data) {
        // Parsing and reporting run on the main executor, so GlobalManager sees the failure on
        // that thread whatever thread called this.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ChatMessage chatMessage = JSON.parseObject(data, ChatMessage.class);
                // A parse that yields null is skipped, so nothing is reported for it.
                if (chatMessage != null) {
                    chatMessage.setMsgState(201);
                    GlobalManager.getInstance().getUpSendFailBySender(chatMessage);
                }
            }
        });
    }
}
