/*
 * Records voice messages through RecordManager into ".mp3" files under a chosen directory and
 * reports progress to one AudioStatusListener. startRecord starts the recorder and schedules an
 * automatic stop after 59 seconds. It also starts notifyStatus, which reposts itself on the
 * handler every intervalMillis to report amplitude and elapsed time. timerFuture doubles as the
 * "recording active" flag: notifyStatus and stopRecord do nothing while it is null. stopRecord and
 * cancelRecord both clear it, which ends the status loop. stopRecord calls the listener
 * unconditionally, so a listener must be set before a recording is stopped.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.os.Handler;

import com.belnoro.audio.record.RecordManager;
import com.belnoro.audio.record.VoiceRecorder;
import com.belnoro.chat.common.ConstConfig;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioRecorder {

    /**
     * Receives recording status updates.
     *
     */
    public interface AudioStatusListener {
        void onAmplitudeChanged(double amplitude,long duration);
        void onRecordFinished(long duration,String path);
    }

    private VoiceRecorder recorder;
    private String dirPath;
    private String currentFileName;

    /**
     * getHandler runs during field initialisation, and the no-argument Handler binds to the
     * constructing thread's Looper. The recorder must therefore be created on a thread with a
     * Looper, normally the main thread.
     */
    private Handler handler = getHandler();
    private Runnable statusRunnable = new Runnable() {
        public void run() { notifyStatus(); }
    };

    private long startTime;
    private long stopTime;

    private ScheduledFuture<?> timerFuture;

    // Notification settings
    private int intervalMillis = 100;

    // Callbacks
    private AudioStatusListener listener;

    /**
     * Default audio directory: r_voice under ConstConfig.EGOO_DIR
     */
    public AudioRecorder() {
        this(ConstConfig.EGOO_DIR + "/r_voice/");
    }

    /**
     *
     * @param dirPath the directory path to save audio file
     */
    public AudioRecorder(String dirPath) {
        // Creates the directory, including any missing parents, so the recorder can write into it.
        // dirPath should end with a separator, because file paths are built by appending the file
        // name to it.
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        this.dirPath = dirPath;
    }

    public int startRecord(Context context) {
        // A timer left from an earlier recording is cancelled so that it cannot stop this new one.
        if (timerFuture!=null&&!timerFuture.isDone()) {
            timerFuture.cancel(true);
            timerFuture = null;
        }
        currentFileName = DurationFormat.createFileName()+".mp3";
        recorder = RecordManager.getInstance().startRecord(context,currentFileName);
        // Returns -1 without scheduling the timer or starting status updates, so no callbacks
        // follow.
        if (recorder == null) {
            return -1;
        }
        startTime = System.currentTimeMillis();
        // Stop automatically after 59 seconds
        timerFuture = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                // The timer thread hands the stop over to the main executor, so stopRecord, the
                // listener and the handler all run on the main thread.
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        stopRecord();
                    }
                });
            }
        }, 59L, TimeUnit.SECONDS);
        // The first amplitude report goes out immediately; after that, one follows every 100 ms
        // until timerFuture is cleared.
        notifyStatus();
        return 1;
    }

    /**
     * Returns 0 when no recording is active; otherwise returns the elapsed milliseconds. For
     * example, a start at 1000 and a stop at 4500 give 3500, passed to onRecordFinished together
     * with dirPath plus the file name.
     */
    public long stopRecord() {
        if (timerFuture==null){
            return 0;
        }
        if (timerFuture!=null&&!timerFuture.isDone()) {
            timerFuture.cancel(true);
            timerFuture = null;
        }
        // When the 59-second timer triggered this call, the future can already be done, so the
        // branch above is skipped and this one clears the field.
        if(timerFuture!=null){
            timerFuture = null;
        }
        RecordManager.getInstance().stopRecord();
        stopTime = System.currentTimeMillis();
        long dur = stopTime-startTime;
        listener.onRecordFinished(dur,dirPath+currentFileName);
        // Drops the pending statusRunnable so that no amplitude report follows onRecordFinished.
        handler.removeCallbacksAndMessages(null);
        return stopTime-startTime;
    }

    /**
     * Clears the timer so the status loop stops at its next tick, then discards the recording
     * through RecordManager. The listener is not told, and no duration is returned.
     */
    public void cancelRecord(Context context){
        if (timerFuture!=null&&!timerFuture.isDone()) {
            timerFuture.cancel(true);
            timerFuture = null;
        }
        if(timerFuture!=null){
            timerFuture = null;
        }
        RecordManager.getInstance().cancelRecord(context);
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    public void setOnAudioStatusUpdateListener(AudioStatusListener listener) {
        this.listener = listener;
    }

    private void notifyStatus() {
        // This null check is what ends the self-reposting loop after a stop or cancel.
        if (timerFuture==null){
            return;
        }
        if (listener != null) {
            listener.onAmplitudeChanged(recorder.getAmplitude(),System.currentTimeMillis()-startTime);
        }
        handler.postDelayed(statusRunnable, intervalMillis);
    }

}
