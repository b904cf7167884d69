/*
 * A serializable holder of user fields, handed to the WebRTC engine by VideoManager.init. Each
 * field is public and also has a getter and setter that read or write it without checks. Because
 * the class is Serializable, renaming or retyping a field changes its serialized form.
 */
package com.lc.commonlib;

import java.io.Serializable;

public class User  implements Serializable {
    public String SilentGroup;
    public String ToUserName;

    public String getWebrtcId() {
        return webrtcId;
    }

    public void setWebrtcId(String webrtcId) {
        this.webrtcId = webrtcId;
    }

    public String webrtcId;
    public String FromUserName;
    public String userName;
    public String TenantId;
    public String Phone;
    public String BizType;
    public String SkillGroup;
    public String Email;
    /**
     * These defaults hold when a caller leaves the fields unset: client level 1, status 0, an
     * empty source and the channel type "appchat".
     */
    public int ClientLevel = 1;
    public int UserStatus = 0;
    public String Source = "";
    public String ChannelType = "appchat";

    public String getToUserName() {
        return ToUserName;
    }

    public void setToUserName(String toUserName) {
        ToUserName = toUserName;
    }

    public String getFromUserName() {
        return FromUserName;
    }

    public void setFromUserName(String fromUserName) {
        FromUserName = fromUserName;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getTenantId() {
        return TenantId;
    }

    public void setTenantId(String tenantId) {
        TenantId = tenantId;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getUserStatus() {
        return UserStatus;
    }

    public void setUserStatus(int userStatus) {
        UserStatus = userStatus;
    }

    public String getBizType() {
        return BizType;
    }

    public void setBizType(String bizType) {
        BizType = bizType;
    }

    public String getChannelType() {
        return ChannelType;
    }

    public void setChannelType(String channelType) {
        ChannelType = channelType;
    }

    public int getClientLevel() {
        return ClientLevel;
    }

    public void setClientLevel(int clientLevel) {
        ClientLevel = clientLevel;
    }

    public String getSilentGroup() {
        return SilentGroup;
    }

    public void setSilentGroup(String silentGroup) {
        SilentGroup = silentGroup;
    }

    public String getSkillGroup() {
        return SkillGroup;
    }

    public void setSkillGroup(String skillGroup) {
        SkillGroup = skillGroup;
    }
}
