/*
 * Each timer run samples device-wide sent and received byte counts, stores upload and download
 * rates on SDLActivity, and runs face detection. It then reports the rates and face count to the
 * call event listener as an EventStatInfo message. It does nothing until an instance, an activity
 * and a listener all exist.
 */
package com.galberia.xchatkit;

import android.net.TrafficStats;

import java.util.TimerTask;

import org.json.JSONObject;

final class TrafficStatsTask extends TimerTask {
    /**
     * Previous sample; a zero received count means no sample yet, so that run only records a
     * baseline and reports nothing.
     */
    long lastTxBytes=0;
    long lastRxBytes=0;
    long lastTimeMillis=0;
    @Override
    public void run() {
        try {
            if(SDLActivity.instance == null || SDLActivity.activity == null || SDLActivity.callEventListener == null)
                return;

            // Totals are device-wide; the per-uid call only decides whether to use them or 0.
            long txBytes = TrafficStats.getUidTxBytes(SDLActivity.activity.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : TrafficStats.getTotalTxBytes();
            long rxBytes = TrafficStats.getUidRxBytes(SDLActivity.activity.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : TrafficStats.getTotalRxBytes();
            if (lastRxBytes == 0) {
                lastTxBytes = txBytes;
                lastRxBytes = rxBytes;
                lastTimeMillis = System.currentTimeMillis();
                return;
            }

            double elapse_ms = System.currentTimeMillis() - lastTimeMillis;
            // Milliseconds times 1024/1000 makes the rates KiB per second: 2048000 bytes over 2000
            // ms gives 2048000/2048 = 1000.
            double elapse = elapse_ms * 1024 / 1000;
            SDLActivity.uploadRate = (txBytes - lastTxBytes) / elapse;
            SDLActivity.downloadRate = (rxBytes - lastRxBytes) / elapse;
            lastTimeMillis = System.currentTimeMillis();
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;

            SDLActivity.detectFaces();

            JSONObject cmdJson = new JSONObject("{}");
            cmdJson.put("msgtype", "EventStatInfo");
            cmdJson.put("up", String.format("%.0f", SDLActivity.uploadRate));
            cmdJson.put("down", String.format("%.0f", SDLActivity.downloadRate));
            cmdJson.put("faces", String.format("%d", SDLActivity.faceCount));
            SDLActivity.callEventListener.onMessage(cmdJson.toString());
        } catch (Exception ex) {
            KitLogger.logError(SDLActivity.logTag, ex.toString());
        }
    }
}
