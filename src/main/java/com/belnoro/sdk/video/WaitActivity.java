package com.belnoro.sdk.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.R;
import com.lc.webrtcsdk.VideoManager;

/**
 * A video call asked for while no chat is established: asks for an agent and starts the call in
 * the chat's room once the chat is established. The chat then ends with the call
 * (ChatConstant.IS_DIRECT_VIDEO). Cancelling ends the request.
 */
public class WaitActivity extends Activity implements GlobalManager.OnGlobalListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_wait);
        findViewById(R.id.sdk_wait_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared first, since this request ends without a call.
                ChatConstant.IS_DIRECT_VIDEO = false;
                GlobalManager.getInstance().finishChat();
                finish();
            }
        });
        // The flag is set before the agent is asked for, so it already holds when the chat starts.
        ChatConstant.IS_DIRECT_VIDEO = true;
        // The listener is added before the request, so the onChatStart it leads to is not missed.
        GlobalManager.getInstance().addGlobalListener(this);
        GlobalManager.getInstance().requestAgent(GlobalManager.getInstance().getExtData());
    }

    @Override
    protected void onDestroy() {
        // Once this screen is gone, a later chat start no longer opens a call from it.
        GlobalManager.getInstance().removeGlobalListener(this);
        super.onDestroy();
    }

    @Override
    public void onChatStart(String roomid) {
        VideoManager.getInstance().startVideoCallWithUI(this, roomid);
        finish();
    }

    /**
     * The other events need no action while waiting.
     */
    @Override
    public void onQueueUpInfo(int queueNum, long wait_time) {
    }

    @Override
    public void onQueueStart() {
    }

    @Override
    public void onVideoCallByAgent(String roomid) {
    }

    @Override
    public void onVideoStopByAgent() {
    }

    @Override
    public void onChatReleased() {
    }

    @Override
    public void onConnectOpen(String action) {
    }
}
