package com.belnoro.audio.record;

import android.content.Context;

import com.belnoro.chat.common.ConstConfig;
import com.lc.commonlib.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Runs one voice recording at a time into ConstConfig.EGOO_DIR/r_voice/.
 */
public class RecordManager {

    private static RecordManager instance;
    /**
     * The recording in progress, or null. Only one is kept at a time.
     */
    private VoiceRecorder current;

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /**
     * Starts recording into r_voice/fileName, ending any recording still running; null when the
     * microphone cannot be opened.
     */
    public synchronized VoiceRecorder startRecord(Context context, String fileName) {
        // The previous recorder is released before a new one opens the microphone.
        stopRecord();
        File dir = new File(ConstConfig.EGOO_DIR + "/r_voice/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        VoiceRecorder recorder = new VoiceRecorder(new File(dir, fileName));
        try {
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().error(RecordManager.class, "record start failed", e);
            // current is already null here, because the old recording was stopped above.
            return null;
        }
        current = recorder;
        return recorder;
    }

    /**
     * Ends the recording and keeps its file.
     */
    public synchronized void stopRecord() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    /**
     * Ends the recording and deletes its file.
     */
    public synchronized void cancelRecord(Context context) {
        if (current != null) {
            current.stop();
            // The file is deleted only after stop, so the recorder no longer writes to it.
            current.getFile().delete();
            current = null;
        }
    }
}
