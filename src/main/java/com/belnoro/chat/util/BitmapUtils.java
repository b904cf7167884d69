/*
 * Scales chat images to size bounds given in dp, shrinks bitmaps to fit a memory limit, and checks
 * whether a file decodes as an image. scaleToFit picks one uniform scale factor from the width of
 * landscape images or the height of other images. scaleToThumbnail scales to a fixed height and
 * crops anything taller than the maximum. compressToLimit re-decodes the source with a growing
 * sample size until the pixel data fits the limit.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DisplayUtil;

import java.io.ByteArrayOutputStream;

/**
 * 按显示尺寸缩放和压缩聊天图片
 *
 */
public class BitmapUtils {

    /**
     * Landscape images (width greater than height) keep their width between 100 and 150 dp;
     * portrait and square images keep their height between 120 and 180 dp. Because each minimum is
     * below its maximum, at most one of the two checks applies. Example: if 150 dp works out to
     * 300 px, a 600x400 image gets scale 0.5 and becomes 300x200. An image already in range keeps
     * scale 1 but is still passed through createBitmap.
     */
    public static Bitmap scaleToFit(Bitmap source, Context context) {
        //基准尺寸
        int maxHeight = DisplayUtil.dp2px(context, 180);
        int maxWidth = DisplayUtil.dp2px(context, 150);
        int minWidth = DisplayUtil.dp2px(context, 100);
        int minHeight = DisplayUtil.dp2px(context, 120);

        float scale = 1.0f;

        int width = source.getWidth();
        int height = source.getHeight();

        if (width > height) {
            if (width > maxWidth) {
                scale = (maxWidth * 1.0f) / width;
            }

            if (width < minWidth) {
                scale = (minWidth * 1.0f) / width;
            }

        } else {

            if (height > maxHeight) {
                scale = (maxHeight * 1.0f) / height;
            }
            if (height < minHeight) {
                scale = (minHeight * 1.0f) / height;
            }


        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); //长和宽放大缩小的比例
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    /**
     * Scales so that the height becomes 120 dp, whatever the width. Example: if 120 dp works out
     * to 240 px, a 300x600 image gets scale 0.4 and becomes 120x240.
     */
    public static Bitmap scaleToThumbnail(Bitmap source, Context context) {
        //基准尺寸
        int targetHeight = DisplayUtil.dp2px(context, 120);
        int maxHeight = DisplayUtil.dp2px(context, 180);

        int width = source.getWidth();
        int height = source.getHeight();

        float scale = (targetHeight * 1.0f) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

        // A result taller than 180 dp keeps only its top rows. Otherwise an RGB_565 copy is
        // returned, which drops any alpha channel.
        if (resizeBmp.getHeight() > maxHeight) {
            return Bitmap.createBitmap(resizeBmp, 0, 0, resizeBmp.getWidth(), maxHeight);
        } else {
            return resizeBmp.copy(Bitmap.Config.RGB_565, false);

        }
    }

    /**
     * Only the bounds are decoded, so no pixel memory is allocated. outWidth stays -1 when the
     * file is missing or cannot be decoded as an image, and the method then returns true.
     */
    public static boolean isInvalidImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        //由于设置了true,所以这里解码返回的是null，但是图片的宽高等信息可以保存在options中
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth == -1)
            return true;
        return false;
    }




    /**
     * 压缩图片大小至少小于等于limit kb
     */
    public static Bitmap compressToLimit(Bitmap src, int sampleSize, int limit) {
        // Each round re-decodes a full-quality JPEG of the source with a doubled inSampleSize
        // until the in-memory pixel bytes fit in limit KB: a 2000x2000 ARGB_8888 image
        // (16,000,000 bytes) with limit 1024 goes to 1000x1000 (4,000,000), then 500x500
        // (1,000,000) and stops.
        if (AppUtil.checkNull(src))
            return null;
        Bitmap bitmapDst;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // BitmapFactory rounds inSampleSize down to a power of two, so a power-of-two start keeps
        // each round halving both sides.
        options.inSampleSize = sampleSize;
        //创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //压缩质量为100，图片存放到输出流中
        src.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //转化为byte数组
        byte[] imagedata = baos.toByteArray();
        bitmapDst = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length, options);
        //如果图片大小大于limit kb，则增大采样率
        if (bitmapDst.getRowBytes() * bitmapDst.getHeight() > 1024 * limit) {
            bitmapDst = compressToLimit(src, sampleSize * 2, limit);
        }
        return bitmapDst;
    }
}
