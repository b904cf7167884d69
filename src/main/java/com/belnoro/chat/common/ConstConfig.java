/*
 * Holds shared constants for the chat module: an egoo folder path under external storage, a
 * request code, cancel and confirm type codes, a link type string and a video-playing flag.
 */
package com.belnoro.chat.common;

import android.os.Environment;

import java.io.File;

public class ConstConfig {
    /**
     * 相关文件默认放置在Egoo文件夹下
     */
    public final static String EGOO_DIR = Environment.getExternalStorageDirectory() + File.separator + "egoo";

    /**
     * 调用 相册选择文件的标志
     */
    public static final int REQUEST_CODE_DOC = 0x17f;

    /**
     * 取消 or 确认 的type
     */
    public static final int TYPE_CANCEL = 0x001;
    public static final int TYPE_CONFIRM = 0x002;

    public static final String TYPE_LINK = "link";

    public static boolean isPlayingVideo = false;
}
