/*
 * File helpers that report success as a boolean instead of throwing: recursive deletion of a
 * directory tree, deletion of one file, and copying an input stream into a file. deleteDirectory
 * checks that the path is a directory and then hands it to deleteRecursively with the root
 * included.
 */
package com.android.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {
    public static boolean deleteRecursively(File path, boolean deleteRoot) {
        // listFiles returns null when path is not a directory or cannot be listed, so a plain file
        // or a missing path returns true with nothing deleted.
        File[] subFiles = path.listFiles();

        if (subFiles == null) {
            return true;
        }

        // 用于判断文件是否删除成功
        int successTimes = 0;
        int subCount = subFiles.length;

        // 既非文件也非目录的项沿用上一项的结果
        boolean success = false;
        for (File file: subFiles) {
            if (file.isFile()) {
                success = file.delete();
            } else if (file.isDirectory()) {
                // deleteRoot is passed down, so with false each subdirectory is emptied but kept,
                // and it counts as a success when all of its own contents went.
                success = deleteRecursively(file, deleteRoot);
            }

            if (success) {
                successTimes++;
            }
        }

        // Every entry must succeed: with 3 of 4 deleted this is false, and the root is left in
        // place.
        boolean deleted = successTimes == subCount;

        if (deleted && deleteRoot) {
            deleted = path.delete();
        }

        return deleted;
    }

    //该方法中不会关闭流
    public static boolean saveStream(InputStream inputStream, String strFilePath) {
        boolean result = true;
        try {
            byte[] bytes = new byte[8196];
            int len = 0;
            FileOutputStream fileOutput = new FileOutputStream(strFilePath);
            while ((len = inputStream.read(bytes)) != -1) {
                fileOutput.write(bytes, 0, len);
            }
            fileOutput.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean deleteDirectory(String strDirPath) {
        File file = new File(strDirPath);
        if (file.isDirectory()) {
            return deleteRecursively(file, true);
        }
        return false;
    }

    public static boolean deleteFile(String strFilePath) {
        if (StringUtils.isEmpty(strFilePath)) {
            return false;
        }
        File file = new File(strFilePath);
        return file.delete();
    }
}
