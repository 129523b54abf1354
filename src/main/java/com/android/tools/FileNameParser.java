/*
 * Takes the last segment of a path and splits it at its final dot into a name and an extension.
 * Both values are fixed at construction.
 */
package com.android.tools;

import java.io.File;

/**
 * Splits a file path into the file's name without its extension and the extension without the
 * dot ("" when there is none).
 */
public class FileNameParser {
    private final String name;
    private final String extension;

    public FileNameParser(String path) {
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf('.');
        // Testing dot > 0 instead of >= 0 keeps a leading-dot name such as .profile whole, with an
        // empty extension; archive.tar.gz gives archive.tar and gz, and file. gives file and "".
        name = dot > 0 ? fileName.substring(0, dot) : fileName;
        extension = dot > 0 ? fileName.substring(dot + 1) : "";
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }
}
