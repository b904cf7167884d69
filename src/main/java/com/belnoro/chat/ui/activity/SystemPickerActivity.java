/*
 * Relays between the chat screen and a system app. The request code chooses either a camera
 * capture into a new file under EGOO_DIR/camera or a content picker. onActivityResult turns the
 * answer into the caller's format and finishes the activity. The request code and the camera's
 * target path are kept in fields. path also goes into the saved state, so a recreation of this
 * activity while the camera is in front still returns the file.
 */
package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.belnoro.chat.common.ConstConfig;
import com.belnoro.chat.ui.helper.LinkClickHandler;
import com.belnoro.chat.util.DurationFormat;
import com.lc.commonlib.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Opens the system's picker or camera for the chat screen and answers in the shape the screen
 * reads: 233 "SELECTED_PHOTOS" and 234 "SELECTED_DOCS" (lists of file paths, RESULT_OK), 300
 * (photo) and 400 (video) with result code 200 and the file in "path". Picked content is copied
 * into the app's cache, so the screen always gets a file path.
 */
public class SystemPickerActivity extends Activity {

    private int request;
    private String path;

    /**
     * The same number is used as the extra and as the request code, so the caller's
     * onActivityResult sees it as requestCode.
     */
    public static void start(Activity from, int request) {
        Intent intent = new Intent(from, SystemPickerActivity.class);
        intent.putExtra("request", request);
        from.startActivityForResult(intent, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = getIntent().getIntExtra("request", 0);
        // A restored instance has already launched its picker, so it only recovers path and waits
        // for the result.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
            return;
        }
        Intent intent;
        if (request == 300 || request == 400) {
            boolean photo = request == 300;
            // The name is the current time to the millisecond, with .jpg for 300 and .mp4 for 400.
            File file = new File(ConstConfig.EGOO_DIR + "/camera/", DurationFormat.createFileName() + (photo ? ".jpg" : ".mp4"));
            file.getParentFile().mkdirs();
            path = file.getAbsolutePath();
            intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
            // The camera app writes through this content URI, and the flags grant it permission to
            // do so.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, LinkClickHandler.uriForFile(this, file));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Request 233 picks only images and allows several; any other code, 234 included,
            // picks one item of any type.
            intent.setType(request == 233 ? "image/*" : "*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request == 233);
        }
        try {
            // If no app handles the intent, the RuntimeException is caught and the caller gets
            // RESULT_CANCELED instead.
            startActivityForResult(intent, request);
        } catch (RuntimeException e) {
            Logger.getInstance().error(SystemPickerActivity.class, "no picker for " + request, e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request the user backs out of returns RESULT_CANCELED with no data.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
        } else if (request == 300 || request == 400) {
            // The camera answers with 200 rather than RESULT_OK, carrying the path that was chosen
            // before capture.
            setResult(200, new Intent().putExtra("path", path));
        } else {
            ArrayList<String> paths = new ArrayList<>();
            // Several picked items arrive as ClipData and a single one arrives as getData; if
            // neither is present, the list goes back empty with RESULT_OK.
            ClipData clip = data == null ? null : data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addPath(paths, clip.getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                addPath(paths, data.getData());
            }
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(request == 233 ? "SELECTED_PHOTOS" : "SELECTED_DOCS", paths));
        }
        finish();
    }

    /**
     * A file URI gives its path; other content is copied into a folder of its own in the cache,
     * under its display name.
     */
    private void addPath(ArrayList<String> paths, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            paths.add(uri.getPath());
            return;
        }
        // Each item gets its own random folder, so two picks with the same display name do not
        // overwrite each other.
        File dir = new File(getCacheDir(), "picked/" + UUID.randomUUID());
        dir.mkdirs();
        File file = new File(dir, displayName(uri));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // A path is added only after a full copy; a failed item is logged and left out, so the
            // list can be shorter than the selection.
            paths.add(file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().error(SystemPickerActivity.class, "cannot copy " + uri, e);
        }
    }

    private String displayName(Uri uri) {
        // This fallback name, the time plus the URI's last segment, is used when the provider
        // reports no display name.
        String name = DurationFormat.createFileName() + "_" + uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.getInstance().error(SystemPickerActivity.class, "no name for " + uri, e);
        }
        // getName keeps only the part after the last separator, so the copy always lands directly
        // in its own folder.
        return new File(name).getName();
    }
}
