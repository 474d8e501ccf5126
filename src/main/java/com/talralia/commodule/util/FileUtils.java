package com.talralia.commodule.util;

import java.io.File;

public class FileUtils {

    /**
     * Bytes of every file in the folder and its sub-folders; a plain file gives its own length.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        for (File child : files) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Deletes everything inside the folder; the folder itself only when deleteThisPath is true.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath || !file.isDirectory()) {
            file.delete();
        }
    }
}
