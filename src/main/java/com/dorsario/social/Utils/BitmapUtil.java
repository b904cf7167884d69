/*
 * Converts between Bitmap and byte arrays, and loads the app's "share_icon" drawable, which the
 * share channels use as a fallback image when a download yields nothing. Every method catches any
 * failure, prints the stack trace and returns null.
 */
package com.dorsario.social.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    public static byte[] bitmapToByte(Bitmap bitmap) {
        if(bitmap == null) return null;
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] result = bos.toByteArray();
            // The input bitmap is recycled here, so callers must not draw or reuse it after this
            // call; the output is lossless PNG.
            bitmap.recycle();
            bos.close();
            return result;
        }catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }

    public static Bitmap byteToBitmap(byte[] bytes) {
        if(bytes == null) return null;
        Bitmap bitmap;
        try{
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }catch (Throwable e){
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap getAppIcon(Context context) {
        Bitmap output;
        try {
            // The drawable id is looked up by name at runtime, so a missing "share_icon" ends in a
            // null result instead of a compile error.
            final  int id = context.getResources().getIdentifier("share_icon", "drawable", context.getApplicationInfo().packageName);
            output = BitmapFactory.decodeResource(context.getResources(), id);
        } catch (Throwable e) {
            e.printStackTrace();
            output = null;
        }

        return output;
    }

}
