package com.belnoro.chat.widget.emoj;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shows "[name]" tokens as emoji images and makes runs of 7 to 18 digits
 * clickable; a tap on such a run goes to the OnLinkClickListener set before the text.
 */
public class EmojiconTextView extends AppCompatTextView {

    public interface OnLinkClickListener {
        void onLinkClick(String link);
    }

    private OnLinkClickListener onLinkClickListener;

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set this before setText, because the listener is handed over when the text is set.
     */
    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text is passed on unchanged.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int textSize = (int) getTextSize();
            // Emoji are sized to the text size in px.
            EmojiHelper.applyEmojiSpans(getContext(), builder, textSize, DynamicDrawableSpan.ALIGN_BASELINE,
                    textSize, (int) getResources().getDisplayMetrics().density, textSize, false, onLinkClickListener);
            text = builder;
        }
        super.setText(text, type);
    }
}
