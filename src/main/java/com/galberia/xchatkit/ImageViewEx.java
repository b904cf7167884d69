package com.galberia.xchatkit;

import android.app.Activity;
import android.widget.ImageView;

/**
 * The float window's video view.
 */
public class ImageViewEx extends ImageView {
    /**
     * Unlike ImageView, this view can only be made from an Activity, not from any Context.
     */
    public ImageViewEx(Activity activity) {
        super(activity);
    }
}
