/*
 * Owns one float window at a time, shared app-wide through the singleton: startCall removes any
 * earlier window, adds a 90x120 dp VideoRenderView at the top end corner over other apps and binds
 * the party's video to it through VideoManager, and endCall unbinds and removes it. A tap on the
 * window ends it and opens VideoFrameActivity. floatView and callId are unguarded fields read and
 * written by all three.
 */
package com.lc.webrtcsdk.controler;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lc.commonlib.DisplayUtil;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.video.VideoFrameActivity;

/**
 * The float window of a minimized call: shows one party's video over other apps, and a tap on it
 * brings the call screen back.
 */
public class CallController implements View.OnClickListener {
    private static CallController instance;
    private final Context context;
    private VideoRenderView floatView;
    private String callId;

    private CallController(Context context) {
        // The application context is kept, so the singleton holds no activity; it is also why
        // onClick needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    public static synchronized CallController getInstance(Context context) {
        if (instance == null) {
            instance = new CallController(context);
        }
        return instance;
    }

    /**
     * Shows the party with this id; a window already shown is replaced.
     */
    public void startCall(String id) {
        // Ending first unbinds the old id and removes the old window before callId and floatView
        // are overwritten; otherwise that window would stay on screen with no reference left to
        // remove it.
        endCall();
        callId = id;
        floatView = new VideoRenderView(context);
        floatView.setBackgroundResource(R.color.black);
        floatView.setOnClickListener(this);
        // From Android O on the window is TYPE_APPLICATION_OVERLAY, TYPE_PHONE before;
        // FLAG_NOT_FOCUSABLE leaves key input to the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(DisplayUtil.dp2px(context, 90),
                DisplayUtil.dp2px(context, 120),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager().addView(floatView, params);
        VideoManager.getInstance().bind(id, floatView);
    }

    /**
     * Takes the float window away; nothing happens when none is shown.
     */
    public void endCall() {
        if (floatView == null) {
            return;
        }
        VideoManager.getInstance().unbind(callId);
        windowManager().removeView(floatView);
        floatView = null;
    }

    @Override
    public void onClick(View v) {
        endCall();
        Intent intent = new Intent(context, VideoFrameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private WindowManager windowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
