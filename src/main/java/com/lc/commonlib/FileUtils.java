package com.lc.commonlib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * Appends one dated line to log/sdk.log in the app's files folder. Without a context, or when
     * the file cannot be written, nothing is written.
     */
    public static synchronized void writeLog(Context context, String msg) {
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "log");
        // When the folder cannot be made the line is lost, with no error.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Locale.US keeps the digits ASCII whatever the device's language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // true opens the file for appending.
        try (FileWriter writer = new FileWriter(new File(dir, "sdk.log"), true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    public static String getFileName(String path) {
        // A path without a slash is returned whole; one ending in a slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The part of the file name after its last dot, or "" when it has none.
     */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Writes the stream to a new file, named by the time and ending in extension, in the folder
     * dirName of the app's external files folder (its files folder when there is none).
     */
    public static File write2SDFromInput(Context context, String extension, String dirName, InputStream input) {
        File root = context.getExternalFilesDir(null);
        File dir = new File(root != null ? root : context.getFilesDir(), dirName);
        // The mkdirs result is ignored; a failure shows up as the IOException below.
        dir.mkdirs();
        // extension is appended as given, so it must carry its dot, e.g. ".jpg".
        File file = new File(dir, System.currentTimeMillis() + extension);
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Logger.getInstance().error(FileUtils.class, "write failed: " + e.getMessage());
        }
        // The file is returned even when writing failed, possibly empty or partial; the input is
        // never closed here.
        return file;
    }
}
