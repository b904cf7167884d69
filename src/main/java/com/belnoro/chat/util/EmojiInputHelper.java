/*
 * Process-wide singleton that lets an emotion grid edit a chat input box. getInstance stores the
 * application context on every call, and setInputEditText must be called before a click can change
 * any text. A click from the listener made by createItemClickListener is dropped with a toast
 * unless ChatConstant.SESSION_STATUS is "established". Otherwise, the grid's last cell sends a
 * delete key. Any other cell inserts the emotion's name at the cursor, re-renders the whole text
 * through DurationFormat.parseEmotions, and moves the cursor to the end.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belnoro.chat.adapter.EmotionAdapter;
import com.belnoro.sdk.ChatConstant;
import com.lc.commonlib.ToastUtils;

public class EmojiInputHelper {
    private EditText inputEditText;
    private static Context appContext;
    private static EmojiInputHelper instance;

    public static EmojiInputHelper getInstance(Context context) {
        // Only the application context is kept, so the static field never holds on to an Activity.
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (EmojiInputHelper.class) {
                if (instance == null) {
                    instance = new EmojiInputHelper();
                }
            }
        }
        return instance;
    }

    public void setInputEditText(EditText editText) {
        this.inputEditText = editText;
    }

    public AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!ChatConstant.SESSION_STATUS.equals("established")) {
                    // Shows a fixed notice and ignores the click when the session is not
                    // established.
                    ToastUtils.getInsctance().show("\u673a\u5668\u4eba\u4f1a\u8bdd\u9636\u6bb5\uff0c\u4e0d\u652f\u6301\u8868\u60c5\u53d1\u9001.");
                    return;
                }
                // Clicks from any adapter other than EmotionAdapter are ignored.
                Adapter adapter = parent.getAdapter();
                if (adapter instanceof EmotionAdapter) {
                    EmotionAdapter emotionAdapter = (EmotionAdapter) adapter;
                    // The last item acts as the delete key
                    if (position == emotionAdapter.getCount() - 1) {
                        if (inputEditText != null) {
                            // Only ACTION_DOWN is sent, which deletes one character or span before
                            // the cursor, as the keyboard's delete key does.
                            inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        }
                    } else if (inputEditText != null) {
                        String emotionName = emotionAdapter.getEmotionName(position);
                        int cursorPosition = inputEditText.getSelectionStart();
                        StringBuilder sb = new StringBuilder(inputEditText.getText().toString());
                        sb.insert(cursorPosition, emotionName);
                        // The whole text is rebuilt from a plain string and parsed again for
                        // emotions. Example: "ab|cd" with "[微笑]" inserted at the cursor becomes
                        // "ab[微笑]cd", with the cursor after "d" rather than after the emotion.
                        inputEditText.setText(DurationFormat.parseEmotions(appContext, inputEditText, sb.toString()));
                        int length = inputEditText.getText().length();
                        inputEditText.setSelection(length);
                    }
                }
            }
        };
    }
}
