/*
 * Finds which requested permissions are unusable, for use before and after a runtime permission
 * request. CAMERA and RECORD_AUDIO are tested by opening the hardware; every other permission goes
 * through ActivityCompat.checkSelfPermission. onRequestPermissionsResult re-runs the same check
 * and hands the denied list to a PermissionRequestListener.
 */
package com.lc.commonlib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckPremissionUtil {
    public interface PermissionRequestListener {
        void onResult(ArrayList<String> deniedList);
    }

    /**
     * Camera 0 counts as usable only if opening it and setting the display orientation both
     * succeed without throwing. The camera is released only on success.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open(0);
            mCamera.setDisplayOrientation(90);
        } catch (Exception e) {
            canUse = false;
        }
        if (canUse) {
            mCamera.release();
        }
        return canUse;
    }

    /**
     * Probes the microphone by building a 44100 Hz mono recorder with a 44100-byte buffer and
     * briefly starting it. Any exception returns false, and the finally block still releases the
     * recorder.
     */
    public static boolean isAudioCanUse() {
        boolean isCanUse = true;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT,
                44100);
        try {
            // A recorder that is not yet in the stopped state is marked unusable, but recording is
            // still attempted.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                isCanUse = false;
            }
            audioRecord.startRecording();
            // If startRecording did not reach the recording state, the device is treated as
            // unusable, for example when another app holds the microphone.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
                isCanUse = false;
            }
            audioRecord.stop();
        } catch (Exception e) {
            return false;
        } finally {
            audioRecord.release();
        }
        return isCanUse;
    }

    private static boolean isPermissionGranted(Activity activity, String permissionName) {
        return ActivityCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null or empty list returns without calling ActivityCompat. The result comes back later
     * through the activity's permission callback with this requestCode.
     */
    public static void requestPermissions(Activity activity, List<String> permissions, int requestCode) {
        if (permissions == null || permissions.size() <= 0) {
            return;
        }

        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
    }

    /**
     * @param permissions 需要检查的权限
     * @param activity 检查的activity
     * @return 没有授权的权限列表
     * */
    public static ArrayList<String> onStartCheck(List<String> permissions, Activity activity) {
        // Returns null for a null or empty list or a null activity, but returns an empty list when
        // every permission passes. Callers must handle both.
        ArrayList<String> deniedList = null;

        if (permissions == null || permissions.size() <= 0) {
            return deniedList;
        }

        if (activity == null) {
            return deniedList;
        }

        String per;
        deniedList = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            per = permissions.get(i);
            //对于麦克风权限和摄像头权限不使用系统的方式进行检测
            if (per.equals(Manifest.permission.CAMERA)) {
                if (!isCameraCanUse()) {
                    deniedList.add(permissions.get(i));
                }
            } else if (per.equals(Manifest.permission.RECORD_AUDIO)) {
                if (!isAudioCanUse()) {
                    deniedList.add(permissions.get(i));
                }
            } else {
                if (!isPermissionGranted(activity, permissions.get(i))) {
                    deniedList.add(permissions.get(i));
                }
            }
        }

        return deniedList;
    }

    /**
     * Ignores the system's grant results and re-checks each permission itself. After the guards,
     * onStartCheck always returns a non-null list, so the listener never receives null.
     */
    public static void onRequestPermissionsResult(String[] permissions, Activity activity, PermissionRequestListener resultListener) {
        if (activity == null) {
            return;
        }

        if (permissions == null || permissions.length <= 0) {
            return;
        }

        List<String> checkList = Arrays.asList(permissions);
        if (resultListener != null) {
            resultListener.onResult(onStartCheck(checkList, activity));
        }
    }
}
