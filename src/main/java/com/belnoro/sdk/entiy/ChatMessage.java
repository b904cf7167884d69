/*
 * Holds one message's fields. DBHelper turns each DBField into a column with that name, typed from
 * the Java type, and DBManager reads and writes rows through these fields. Lombok makes getters
 * and setters only where annotated, although every field is public.
 */
package com.belnoro.sdk.entiy;

import com.belnoro.sdk.sqllite.annotation.DBField;
import com.belnoro.sdk.sqllite.annotation.DBTable;

import lombok.Getter;
import lombok.Setter;

/**
 * One chat message, as sent, received and stored. The fields with a DBField are the table's
 * columns (see DBHelper); the others only live in the chat screen. The type codes are the chat
 * screen's row types (247-252 sent, 347-358 received), msgState is 199 sending, 200 done, 201
 * failed.
 */
@DBTable(table = "chat_message")
public class ChatMessage {
    @Getter @Setter
    @DBField(column = "chat_msgid")
    public String MsgId;
    @Getter @Setter
    @DBField(column = "chat_fromuser")
    public String FromUserName;
    @Getter @Setter
    @DBField(column = "chat_touser")
    public String ToUserName;
    @Getter @Setter
    @DBField(column = "chat_content")
    public String Content;
    @Getter @Setter
    @DBField(column = "chat_msgtype")
    public String MsgType;
    /**
     * Stored as an INTEGER column, since DBHelper maps every type other than String, double and
     * float to INTEGER.
     */
    @Getter @Setter
    @DBField(column = "chat_createtime")
    public long CreateTime;
    @Getter @Setter
    @DBField(column = "chat_msgstate")
    public int msgState;
    @Getter @Setter
    @DBField(column = "chat_type")
    public int type;
    @Getter @Setter
    @DBField(column = "chat_source")
    public String Source;
    /**
     * No getter is generated for this field or the next two, so reading them goes through the
     * public field.
     */
    @Setter
    @DBField(column = "chat_conversationid")
    public String conversationId;
    @Setter
    @DBField(column = "chat_tenantid")
    public String TenantId;
    @Setter
    @DBField(column = "chat_biztype")
    public String BizType;
    @DBField(column = "chat_userdata")
    public String userdata;
    @DBField(column = "chat_relateques")
    public String relateQues;
    @Getter @Setter
    @DBField(column = "chat_label")
    public String label;
    /**
     * Latitude and longitude are the only REAL columns, following DBHelper.columnType.
     */
    @DBField(column = "chat_latitude")
    public double latitude;
    @DBField(column = "chat_longitude")
    public double longitude;
    @Getter @Setter
    @DBField(column = "chat_voicetime")
    public long voiceTime;
    @DBField(column = "chat_voiceplaystate")
    public int voicePlayState;
    @DBField(column = "chat_silentrole")
    public String silentRole;
    /**
     * Booleans such as this one and isevaluate fall into INTEGER columns in DBHelper.
     */
    @DBField(column = "chat_issilentagent")
    public boolean isSilentAgent;
    /**
     * DBManager.updateEvaluateStateOfReboot sets this to true and then updates the row.
     */
    @DBField(column = "chat_isevaluate")
    public boolean isevaluate;

    /**
     * No field from here down has a DBField. These states are not written to the table and start
     * at their defaults when a message is built.
     */
    public boolean isShowSystemMessage;
    public boolean isZrgClickable;
    @Getter
    public boolean isCheck;
    @Getter
    public boolean isDelete;
    @Getter
    public boolean isShowTime;
    @Getter
    public long currentlength;
    @Getter
    public long totalLength;
}
