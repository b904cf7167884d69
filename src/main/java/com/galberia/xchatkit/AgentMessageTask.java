/*
 * Handles one text message from the agent connection by parsing the JSON, forwarding the raw text
 * to the call event listener, then dispatching on msgtype to SDLActivity's static handlers or the
 * live instance. Registration is handled even with no instance. Ringing and release also update
 * pendingCall while no TURN server is set. Any parse or handler exception is caught and logged, so
 * a bad message ends only this task.
 */
package com.galberia.xchatkit;

import org.json.JSONObject;

final class AgentMessageTask implements Runnable {
    final String message;

    AgentMessageTask(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        try {
            KitLogger.logError(SDLActivity.logTag, "OnMsgFromAgent " + message);
            // A malformed message throws here, before the listener sees it, and lands in the catch
            // below.
            JSONObject msg = new JSONObject(message);
            // optString yields an empty string when msgtype is absent, which matches no case and
            // falls to processAgentMsg when an instance exists.
            String type = msg.optString("msgtype");

            if(SDLActivity.callEventListener != null) {
                SDLActivity.callEventListener.onMessage(message);
            }

            if("EventRegistered".equals(type))
            {
                SDLActivity.AgentRegistered(msg);
                return;
            }
            else if("EventRinging".equals(type) && SDLActivity.turnServer == null){
                // With no TURN server yet, the ringing event is stored as a copy rebuilt from its
                // text and not passed on; the later EventRinging branch runs only once turnServer
                // is set.
                SDLActivity.pendingCall = new JSONObject(msg.toString());
                return;
            }
            else if("EventReleased".equals(type) && SDLActivity.turnServer == null){
                // Unlike ringing, release clears pendingCall and still falls through, so a live
                // instance also gets onCallEnded.
                SDLActivity.pendingCall = null;
            }

            if(SDLActivity.instance == null) {
                return;
            }

            if("EventJoinSucc".equals(type))
            {
                SDLActivity.SetupIceServer(SDLActivity.instance, msg);
            }
            else if("EventPartyAdded".equals(type))
            {
                SDLActivity.instance.onUserJoined(msg);
            }
            else if("EventPartyRemoved".equals(type))
            {
                SDLActivity.instance.onUserLeft(msg);
            }
            else if("EventRinging".equals(type))
            {
                SDLActivity.instance.onRinging(msg);
            }
            else if("EventEstablished".equals(type))
            {
                SDLActivity.instance.onRemoteAnswer(msg);
            }
            else if("EventReleased".equals(type))
            {
                SDLActivity.instance.onCallEnded(msg);
            }
            else if("EventStartAssistance".equals(type))
            {
                SDLActivity.StartAssistance(SDLActivity.instance, msg);
            }
            else if("EventStopAssistance".equals(type))
            {
                SDLActivity.StopAssistance(SDLActivity.instance, msg);
            }
            //15. 呼叫保持
            else if("RequestHoldCall".equals(type))
            {
                SDLActivity.instance.onUserMediaDisabled(msg);
            }
            //16. 呼叫取回
            else if("RequestRetrieveCall".equals(type))
            {
                SDLActivity.instance.onUserMediaEnabled(msg);
            }
            //17. 开始录制
            else if("RequestStartVideoRecording".equals(type))
            {
                SDLActivity.instance.createMixSession();
            }
            //18. 停止录制
            else if("RequestStopVideoRecording".equals(type))
            {
                SDLActivity.instance.releaseMixSession();
            }
            else {
                SDLActivity.instance.processAgentMsg(msg);
            }
        } catch (Exception ex) {
            KitLogger.logError(SDLActivity.logTag, ex.toString());
        }
    }
}
