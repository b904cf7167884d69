// Stand-in for CheckVersionLib's DownloadBuilder: downloads the APK for real (okhttp); dialog and notification flags are plain state.
package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;
import android.util.Log;

import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * excuteMission reads only UIData's download URL and the path set here. The silent, direct and
 * force-redownload settings, the force-update listener and the notification builder are stored and
 * never used, so each call fetches the file anew and reports a failure only to logcat, whereas
 * CheckVersionLib acts on these settings.
 */
public class DownloadBuilder {
    private final UIData uiData;
    private ForceUpdateListener forceUpdateListener;
    private NotificationBuilder notificationBuilder;
    private String downloadAPKPath;
    private boolean silentDownload;
    private boolean forceRedownload;
    private boolean directDownload;
    private boolean showDownloadingDialog = true;
    private boolean showNotification = true;
    private boolean showDownloadFailDialog = true;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    public DownloadBuilder setForceUpdateListener(ForceUpdateListener forceUpdateListener) {
        this.forceUpdateListener = forceUpdateListener;
        return this;
    }

    public DownloadBuilder setNotificationBuilder(NotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
        return this;
    }

    public DownloadBuilder setDownloadAPKPath(String downloadAPKPath) {
        this.downloadAPKPath = downloadAPKPath;
        return this;
    }

    public DownloadBuilder setSilentDownload(boolean silentDownload) {
        this.silentDownload = silentDownload;
        return this;
    }

    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    public DownloadBuilder setDirectDownload(boolean directDownload) {
        this.directDownload = directDownload;
        return this;
    }

    public DownloadBuilder setShowDownloadingDialog(boolean showDownloadingDialog) {
        this.showDownloadingDialog = showDownloadingDialog;
        return this;
    }

    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public DownloadBuilder setShowDownloadFailDialog(boolean showDownloadFailDialog) {
        this.showDownloadFailDialog = showDownloadFailDialog;
        return this;
    }

    /**
     * Downloads the APK off the main thread into the download path as "<package>.apk". The file
     * appears only once it is complete; a failed download leaves none.
     */
    public void excuteMission(Context context) {
        final File apk = new File(downloadAPKPath, context.getPackageName() + ".apk");
        final File part = new File(downloadAPKPath, apk.getName() + ".part");
        Request request = new Request.Builder().url(uiData.getDownloadUrl()).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("DownloadBuilder", "APK download failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    part.getParentFile().mkdirs();
                    try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                        sink.writeAll(r.body().source());
                    }
                    if (!part.renameTo(apk)) throw new IOException("cannot write " + apk);
                } catch (IOException e) {
                    part.delete();
                    onFailure(call, e);
                }
            }
        });
    }
}
