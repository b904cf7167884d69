/*
 * Plain data holder for an evaluation record with seven string fields, covering agent, caller,
 * channel, evaluation item, session, skill group and tenant, each with a getter and setter and no
 * validation.
 */
package com.belnoro.chat.enity;

/**
 * Fields start null and stay null until set, since no constructor or check requires any of them to
 * be filled.
 */
public class Eval {

    private String agentId;
    private String caller;
    private String channelType;
    private String evaluationItem;
    private String sessionId;
    private String skillgroup;
    private String tenantId;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getEvaluationItem() {
        return evaluationItem;
    }

    public void setEvaluationItem(String evaluationItem) {
        this.evaluationItem = evaluationItem;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSkillgroup() {
        return skillgroup;
    }

    public void setSkillgroup(String skillgroup) {
        this.skillgroup = skillgroup;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Lists all seven fields in declaration order for debugging; a field never set prints as the
     * text null, e.g. tenantId='null'.
     */
    @Override
    public String toString() {
        return "Eval{" +
                "agentId='" + agentId + '\'' +
                ", caller='" + caller + '\'' +
                ", channelType='" + channelType + '\'' +
                ", evaluationItem='" + evaluationItem + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", skillgroup='" + skillgroup + '\'' +
                ", tenantId='" + tenantId + '\'' +
                '}';
    }
}
