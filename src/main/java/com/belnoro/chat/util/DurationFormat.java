package com.belnoro.chat.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;

import com.belnoro.chat.widget.emoj.EmojiHelper;
import com.lc.commonlib.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small text helpers of the chat screen: durations, file names, emoji input and file types.
 */
public class DurationFormat {

    /**
     * The document extensions the screen sends, as ChattingPresenter maps them to message types.
     */
    private static final List<String> SUPPORTED_FILES = Arrays.asList("xlsx", "xls", "doc", "docx", "pdf", "pptx", "ppt", "txt");

    /**
     * Milliseconds as minutes and seconds: 65000 gives "01:05".
     */
    public static String format(long millis) {
        // Negative values count as 0 and leftover ms are dropped: 65999 gives "01:05". Minutes are
        // not capped, so 3600000 gives "60:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A file name from the current time, down to the millisecond.
     */
    public static String createFileName() {
        // A new format is made on each call because SimpleDateFormat is not thread-safe. Two calls
        // in the same millisecond give the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * The text with every known "[name]" token shown as its emoji, sized to the field's text.
     */
    public static CharSequence parseEmotions(Context context, EditText editText, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The field's text size in px also sets the emoji size.
        int textSize = (int) editText.getTextSize();
        EmojiHelper.applyEmojiSpans(context, builder, textSize, DynamicDrawableSpan.ALIGN_BASELINE,
                textSize, (int) context.getResources().getDisplayMetrics().density, textSize, false, null);
        return builder;
    }

    /**
     * Whether the path ends in one of the supported document extensions, in any case.
     */
    public static boolean isSupportedFile(String path) {
        // Null gives false. The extension is lowercased, so "A.PDF" matches.
        return path != null && SUPPORTED_FILES.contains(FileUtils.getFileExtension(path).toLowerCase(Locale.US));
    }
}
