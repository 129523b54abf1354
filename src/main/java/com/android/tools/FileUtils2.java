/*
 * Writes text and decoded chapter files to disk, creating parent directories on demand. writeLines
 * checks the path, calls ensureDirectory on the parent, then streams each input line through
 * StringDecoder and JsonParser into the file after a title line.
 */
package com.android.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils2 {

    public static void writeFile(String fileString, String text) {
        FileOutputStream fos = null;
        try {
            File file = new File(fileString);
            // Overwrites any existing file; the text is encoded with the platform default charset
            // and failures are only printed.
            fos = new FileOutputStream(file);
            fos.write(text.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean fileExists(File file) {
        return file != null ? file.exists() : false;
    }

    /**
     * Writes chapterTitle first, then one decoded chapter per input line. A blank path or an
     * uncreatable directory returns false.
     */
    public static boolean writeLines(String filePath, String chapterTitle, InputStreamReader reader) {
        if (filePath == null || (filePath = filePath.trim()).equals(""))
            return false;
        File file = new File(filePath);
        // A path without a directory part has a null parent, which ensureDirectory rejects.
        File dirFile = file.getParentFile();
        if (!ensureDirectory(dirFile)) {
            return false;
        }

        try {
            file.createNewFile();

            BufferedReader buffer = new BufferedReader(reader, 1000);
            // FileWriter truncates the file, so a title "Ch1" with two input lines yields "Ch1\n"
            // followed by each decoded content and a newline.
            FileWriter fw = new FileWriter(filePath);
            fw.write(chapterTitle);
            fw.write("\n");
            String line = buffer.readLine();
            while (line != null) {
                line = StringDecoder.decode(line);
                fw.write(new JsonParser().fromJson(line, ChapterContent.class).getContent());
                fw.write("\n");
                line = buffer.readLine();
            }
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDirectory(File file) {
        return file != null ? file.isDirectory() : false;
    }

    public static boolean ensureDirectory(File file) {

        if (file == null) {
            return false;
        } else if (fileExists(file) && isDirectory(file)) {
            return true;
        } else {
            // mkdirs fails when a plain file already occupies the path.
            return file.mkdirs();
        }
    }
}
