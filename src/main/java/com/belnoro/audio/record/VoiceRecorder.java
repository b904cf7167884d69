package com.belnoro.audio.record;

import android.media.MediaRecorder;

import com.lc.commonlib.Logger;

import java.io.File;
import java.io.IOException;

/**
 * One voice clip recorded from the microphone into a file (AAC in an MPEG-4 container).
 */
public class VoiceRecorder {

    private final File file;
    private MediaRecorder recorder;

    VoiceRecorder(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    /**
     * When setup fails the recorder is released and the error is rethrown, so a failed start
     * leaves nothing to stop.
     */
    void start() throws IOException {
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs source, then format, then encoder and file before prepare, and
            // prepare before start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            throw e;
        }
    }

    /**
     * Ends the recording. A clip stopped before any sound was captured is left unusable.
     */
    void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.getInstance().warn(VoiceRecorder.class, "record stopped without data");
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * The highest amplitude since the last call, 0 to 32767.
     */
    public double getAmplitude() {
        return recorder == null ? 0 : recorder.getMaxAmplitude();
    }
}
