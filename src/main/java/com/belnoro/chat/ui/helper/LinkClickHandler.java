package com.belnoro.chat.ui.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.belnoro.chat.ui.activity.LinkWebActivity;
import com.belnoro.chat.ui.activity.SystemPickerActivity;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.Logger;
import com.lc.commonlib.ToastUtils;

import java.io.File;

/**
 * Opens what a chat row or the function panel asks for: links, phone numbers, pictures and
 * videos in the system's viewers, and the system's pickers and camera through
 * SystemPickerActivity, which answers with the result shape the chat screen reads.
 */
public class LinkClickHandler {

    /**
     * Set while the photo picker is open, so a second tap does not open another; the chat screen
     * clears it on result 233.
     */
    public static boolean pickerOpened = false;

    /**
     * One handler for the whole app, created on first use.
     */
    private static LinkClickHandler instance;

    public static synchronized LinkClickHandler getInstance() {
        if (instance == null) {
            instance = new LinkClickHandler();
        }
        return instance;
    }

    /**
     * A run of digits is dialled; anything else is shown as a web page in LinkWebActivity.
     */
    public void handleLink(Context context, String link) {
        if (context == null || TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent;
        // The whole link must be 7 to 18 digits, the same runs EmojiconTextView makes clickable.
        if (link.matches("[0-9]{7,18}")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
        } else {
            intent = new Intent(context, LinkWebActivity.class);
            intent.putExtra("link", link.contains("://") ? link : "http://" + link);
        }
        start(context, intent);
    }

    public void openImage(Activity activity, ChatMessage message) {
        view(activity, message.getContent(), "image/*");
    }

    public void openVideo(Activity activity, ChatMessage message) {
        view(activity, message.getContent(), "video/*");
    }

    public void pickPhoto(Activity activity) {
        // A second tap is ignored while the flag is set. Until the chat screen clears it, the
        // picker cannot open again.
        if (pickerOpened) {
            return;
        }
        pickerOpened = true;
        SystemPickerActivity.start(activity, 233);
    }

    public void pickFile(Activity activity) {
        SystemPickerActivity.start(activity, 234);
    }

    public void takePhoto(Activity activity) {
        SystemPickerActivity.start(activity, 300);
    }

    public void recordVideo(Activity activity) {
        SystemPickerActivity.start(activity, 400);
    }

    /**
     * The content URI PhotoFileProvider gives for a local file.
     */
    public static Uri uriForFile(Context context, File file) {
        // The authority must match the FileProvider declared for the app.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".chat.fileprovider", file);
    }

    /**
     * A URL is handed on as it is, a local file through PhotoFileProvider.
     */
    private void view(Activity activity, String path, String mimeType) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any path starting with "http", https included, is treated as a URL.
        if (path.startsWith("http")) {
            intent.setDataAndType(Uri.parse(path), mimeType);
        } else {
            File file = new File(path);
            if (!file.exists()) {
                ToastUtils.getInsctance().show("文件不存在");
                return;
            }
            intent.setDataAndType(uriForFile(activity, file), mimeType);
            // This grant lets the viewer app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(activity, intent);
    }

    private void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.getInstance().error(LinkClickHandler.class, "no app for " + intent, e);
            ToastUtils.getInsctance().show("没有可以打开的应用");
        }
    }
}
