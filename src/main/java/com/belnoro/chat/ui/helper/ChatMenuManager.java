/*
 * Keeps one shared popup menu for the chat screen. init builds its three items for an activity,
 * setCallback sets who receives the choice, and show places the menu beside a pressed row. release
 * drops the popup and the callback so the activity is no longer held. show does nothing before
 * init or after release.
 */
package com.belnoro.chat.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnoro.chat.base.util.DensityUtil;

/**
 * The menu a long press on a message opens: copy (text only), delete and multi-select.
 */
public class ChatMenuManager {

    public interface MenuCallback {
        void onCopy();

        void onDelete();

        void onMultiSelect();
    }

    private static ChatMenuManager instance;

    private PopupWindow popup;
    private TextView copyItem;
    private MenuCallback callback;

    public static synchronized ChatMenuManager getInstance() {
        if (instance == null) {
            instance = new ChatMenuManager();
        }
        return instance;
    }

    /**
     * Builds the menu for the activity; release drops it again.
     */
    public void init(Activity activity) {
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.HORIZONTAL);
        menu.setBackgroundColor(0xE6333333);
        copyItem = addItem(menu, "复制", 0);
        addItem(menu, "删除", 1);
        addItem(menu, "多选", 2);
        // The popup is focusable, so it takes key events such as back; the transparent background
        // lets outside touches close it.
        popup = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
    }

    private TextView addItem(LinearLayout menu, String text, final int action) {
        TextView item = new TextView(menu.getContext());
        // Items get 12 dp at the sides and 6 dp above and below; at density 2 that is 24 px and 12
        // px.
        int padding = DensityUtil.dpToPx(menu.getContext(), 12);
        item.setPadding(padding, padding / 2, padding, padding / 2);
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(15);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no callback set does nothing.
                if (callback == null) {
                    return;
                }
                // Action 0 is copy and 1 is delete; any other value is multi-select.
                if (action == 0) {
                    callback.onCopy();
                } else if (action == 1) {
                    callback.onDelete();
                } else {
                    callback.onMultiSelect();
                }
            }
        });
        menu.addView(item);
        return item;
    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows the menu centred on the pressed view: above it (adaptForm 0), below it when the row
     * is at the top of the list (1), or over its middle when no row is fully visible (2).
     */
    public void show(View anchor, boolean isText, Context context, int adaptForm) {
        if (popup == null) {
            return;
        }
        // GONE rather than INVISIBLE takes the copy item out of the measured width for rows that
        // are not text.
        copyItem.setVisibility(isText ? View.VISIBLE : View.GONE);
        View menu = popup.getContentView();
        // Measuring before showing gives the menu's own size, which the offsets below need.
        menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int gap = DensityUtil.dpToPx(context, 4);
        // Centres the menu horizontally on the anchor: with an anchor 300 px wide and a menu 200
        // px wide, x = 50.
        int x = (anchor.getWidth() - menu.getMeasuredWidth()) / 2;
        int y;
        if (adaptForm == 1) {
            // showAsDropDown already places the menu under the anchor's bottom edge, so this only
            // adds the gap.
            y = gap;
        } else if (adaptForm == 2) {
            // For an anchor 100 px tall and a menu 40 px tall, y = -70: the menu's top lands 30 px
            // into the anchor, so its middle meets the anchor's middle.
            y = -(anchor.getHeight() + menu.getMeasuredHeight()) / 2;
        } else {
            // For an anchor 100 px tall, a menu 40 px tall and an 8 px gap, y = -148: the menu's
            // bottom ends 8 px above the anchor's top.
            y = -(anchor.getHeight() + menu.getMeasuredHeight() + gap);
        }
        popup.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Closes the menu and lets go of the activity and the callback.
     */
    public void release() {
        dismiss();
        // With popup cleared, show returns early until init builds a new menu.
        popup = null;
        copyItem = null;
        callback = null;
    }
}
