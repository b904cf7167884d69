package com.belnoro.chat.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The popup shown while a voice clip is recorded. It takes no focus, so the hold-to-talk button
 * keeps getting the touch until the finger is lifted.
 */
public class RecordingPopup extends PopupWindow {

    public RecordingPopup(Activity activity, View contentView) {
        // The popup is not focusable, so key and touch focus stay with the activity.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The popup takes no touches, so the finger's events keep reaching the button under it.
        setTouchable(false);
        setOutsideTouchable(false);
    }

    public void setListener(OnDismissListener listener) {
        setOnDismissListener(listener);
    }
}
