/*
 * Shows an incoming video call screen that plays the default ringtone from creation until the
 * activity is destroyed. Answering hands the call to GlobalManager.startVideo and refusing to
 * refuseVideo, and both close the screen, as does a local stop broadcast. The receiver is
 * registered in onCreate and unregistered in onDestroy, and the ringtone is stopped there too, so
 * whichever way the screen ends, ringing and listening end with it.
 */
package com.belnoro.sdk.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.R;

/**
 * Rings for a video call from the agent until it is answered, refused or stopped by the local
 * broadcast "com.action.ring.stop" (the agent hung up).
 */
public class RingActivity extends Activity implements View.OnClickListener {

    private Ringtone ringtone;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Also called with the application context, so the screen gets a task of its own.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RingActivity.class);
        // Starting an activity from a non-activity context without a new-task flag throws, so this
        // flag is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_ring);
        findViewById(R.id.sdk_ring_answer).setOnClickListener(this);
        findViewById(R.id.sdk_ring_refuse).setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.action.ring.stop"));
        // getRingtone can return null, for example with no usable default ringtone, so play here
        // and stop in onDestroy are both guarded.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the answer button counts as refusing; only the two buttons
        // get this listener.
        if (v.getId() == R.id.sdk_ring_answer) {
            GlobalManager.getInstance().startVideo(this);
        } else {
            GlobalManager.getInstance().refuseVideo();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        if (ringtone != null) {
            ringtone.stop();
        }
        super.onDestroy();
    }
}
