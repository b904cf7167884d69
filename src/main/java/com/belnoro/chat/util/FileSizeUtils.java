/*
 * Checks whether a file exists and whether its size, rounded up to whole MiB, reaches 10. Both
 * size checks treat a missing file as too large: getFileSizeMb throws, and the catch falls through
 * to true.
 */
package com.belnoro.chat.util;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSizeUtils {

    /**
     * 是否能找到该文件
     */
    public static boolean fileExists(String filePath) {
        // A null, empty or whitespace-only path counts as not found.
        if (filePath == null || filePath.trim().length() <= 0) {
            return false;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 文件大小（按M向上取整）是否不小于10M，文件不存在时也返回true
     *
     * @param filePath 文件路径
     * @return true:不符合要求的文件，false:符合要求的文件
     */
    public static boolean isLargeFileForUpload(String filePath) {
        try {
            // Only sizes that round up to 9 MiB or less pass. Example: 9,437,185 bytes (9 MiB plus
            // one byte) rounds up to 10 and is rejected.
            return getFileSizeMb(filePath)<10?false:true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 文件大小（按M向上取整）是否不小于10M，文件不存在时也返回true
     *
     * @param filePath 文件路径
     * @return true:不符合要求的文件，false:符合要求的文件
     */
    public static boolean isLargeFileForSend(String filePath) {
        try {
            return getFileSizeMb(filePath) < 10 ? false : true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static int getFileSizeMb(String filePath) throws FileNotFoundException {
        if (!fileExists(filePath)) {
            throw new FileNotFoundException(filePath + "is not found");
        }
        double filesize = new File(filePath).length();
        // Divides bytes by 1,048,576 and rounds up, so an empty file gives 0 and one byte gives 1.
        return (int) (Math.ceil(filesize * 1.0 / (1024 * 1.0 * 1024)));
    }

}
