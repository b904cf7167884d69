package com.belnoro.chat.enity;

/**
 * One business type of the tenant, as the server lists them: its id and its shown name.
 */
public class BizTypeBean {

    /**
     * Both fields are null until their setters run.
     */
    private String bizId;
    private String bizName;

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }
}
