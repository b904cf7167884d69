/*
 * Implements the wrapper by sending JSON requests to SDLActivity and reacting to its JSON events.
 * doInit builds a register request for the current user and doStartVideo builds a join request for
 * a chat room. The render hooks pass through to the shared renderHelper. The static inConference
 * flag makes start and leave idempotent: a second start while joined returns early, and so does a
 * leave when not joined. handleMessage decodes each event by its msgtype and forwards a few of
 * them to VideoManager. For network stats it uses notifyPoorCall so the poor-call callback fires
 * once per degraded stretch.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.Logger;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.VideoRenderHelper;
import com.lc.webrtcsdk.define.VideoRenderView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRtcVideoImpl extends WebRtcVideoBase {
    @Override
    void doInit(Activity activity, User user) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The webrtc id is copied from the from-user name here. doStartVideo later reads
            // getWebrtcId, so it relies on this having run.
            currentUser.setWebrtcId(currentUser.getFromUserName());
            jsonObject.put("mgw", VideoConfig.WEBRTC_URL);
            jsonObject.put("fromuser", currentUser.getWebrtcId());
            jsonObject.put("touser", currentUser.getToUserName());
            jsonObject.put("msgtype", "RequestRegister");
            jsonObject.put("mediatype", "video");
            jsonObject.put("autoRecording","false");
            // The same register JSON is passed to initXChatKit and then sent with SendMsg2Agent.
            SDLActivity.initXChatKit(activity,jsonObject.toString());
            SDLActivity.SendMsg2Agent(jsonObject.toString());
            Logger.getInstance().info(WebRtcVideoBase.class, "WebRtc Register:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    void doStartVideo(String userId, String chatRoom) {
        try {
            // Returns before the flag is touched, so a start before init leaves inConference
            // false.
            if (activity == null) {
                return;
            }
            if (inConference) {
                return;
            }
            // Set before the request is built, so a repeat call reaching this method meanwhile
            // returns at the check above.
            inConference = true;

            // Releasing the helper clears views left from any earlier conference before the new
            // join.
            if (renderHelper != null) {
                renderHelper.release();
            } else {
                renderHelper = new VideoRenderHelper();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mgw", VideoConfig.WEBRTC_URL);
            jsonObject.put("fromuser", currentUser.getWebrtcId());
            jsonObject.put("chatroom", chatRoom);
            jsonObject.put("touser", currentUser.getToUserName());
            jsonObject.put("msgtype", "RequestJoinConference");
            // The first parameter is sent as the mediatype field.
            jsonObject.put("mediatype", userId);
            jsonObject.put("autoLeave", false);
            jsonObject.put("isagent", 0);
            jsonObject.put("autoRecording","false");
            SDLActivity.initXChatKit(activity,jsonObject.toString());
            // The join request goes through initXChatKit, then JoinConference is called with no
            // arguments.
            SDLActivity.JoinConference();
            Logger.getInstance().info(WebRtcVideoBase.class, "WebRtc StartVideo:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    void doLeaveConference() {
        if (!inConference) {
            return;
        }
        // Cleared before leaving, so the frame listener drops any frames that still arrive.
        inConference = false;
        SDLActivity.LeaveConference();
    }

    // Hands the user and device IDs over to the render helper
    public void swapRenderViews(String userID , String deviceID){
        renderHelper.swapRenderViews(userID,deviceID);
    }

    @Override
    void doSetRenderView(String deviceID,VideoRenderView videoRenderView) {
        renderHelper.setRenderView(deviceID, videoRenderView);
    }

    @Override
    void doRemoveVideo(String deviceID) {
        renderHelper.removeVideo(deviceID);
    }

    @Override
    void doRenderFrame(String deviceID, Bitmap bitmap, boolean mirror, boolean screenSharing,int rotate) {
        Log.e("WebRTCImp","angle:"+rotate);
        Log.e("WebRTCImp","b:"+mirror);
        Log.e("WebRTCImp","b1:"+screenSharing);
        // A null or recycled bitmap is skipped silently.
        if (bitmap != null && !bitmap.isRecycled()) {
            renderHelper.renderFrame(deviceID, bitmap,mirror,screenSharing,rotate);
        }
    }

    @Override
    void addAgentEvent(String deviceID) {
        VideoManager.getInstance().agentAddEvent(deviceID);
    }

    @Override
    void handleMessage(String message) {
        Logger.getInstance().info(WebRtcVideoBase.class, "ONMESSAGE=====:" + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // A missing msgtype matches no case and the message is ignored.
            String msgType = jsonObject.optString("msgtype");
            String fromUser = jsonObject.optString("fromuser");
            switch (msgType) {
                case "EventWindowOpened":
                    VideoManager.getInstance().agentWindowStart();
                    break;
                case "EventWindowClosed":
                    // Closing the window re-arms the poor-call notice for the next session.
                    notifyPoorCall = true;
                    VideoManager.getInstance().agentWindowClose();
                    break;
                case "EventStatInfo":
                    // optInt yields 0 when a field is absent.
                    int up = jsonObject.optInt("up");
                    int down = jsonObject.optInt("down");
                    // Example: up=30, down=80 while rendering shows the toast on every such event,
                    // but calls agentVideoPoorCall only the first time until re-armed. A zero on
                    // either side skips both.
                    if ((up < 50 || down < 50) && renderHelper.isRendering()) {
                        if (up != 0 && down != 0) {
                            ToastUtils.getInsctance().show(activity.getApplicationContext().getString(R.string.webrtc_net_poor_hint));
                            if (notifyPoorCall) {
                                VideoManager.getInstance().agentVideoPoorCall();
                                notifyPoorCall = false;
                            }
                        }
                    }
                    // Both values must exceed 50 to re-arm. At up=50, down=50 neither branch fires
                    // and the latch stays as it is.
                    if (up > 50 && down > 50) {
                        notifyPoorCall = true;
                    }
                    break;
                case "EventRegistered":
                    break;
                case "EventEstablished":
                    break;
                case "EventWindowMinimized":
                    break;
                case "EventWindowMaximized":
                    break;
                case "EventCameraDisabled":
                    break;
                case "EventCameraEnabled":
                    break;
                case "EventPartyRemoved":
                    // The removed party is identified by the message's fromuser field.
                    VideoManager.getInstance().agentRemoveEvent(fromUser);
                    break;
                case "EventPartyAdded":
                    break;
                case "RequestHoldCall":
                    break;
                case "RequestRetrieveCall":
                    break;
                case "EventRinging":
                    break;
                case "EventReleased":
                    break;
                case "EventJoinSucc":
                    VideoManager.getInstance().addVideoSuccess();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
