/*
 * Serves a one-page upload form over NanoHTTPD. Every non-POST request gets the empty form. A POST
 * is parsed as multipart, and its 'book' field is checked for a supported extension. The upload is
 * then copied from NanoHTTPD's temporary file into AppPaths.cacheDir and saved to the book
 * database if its path is new. Every answer is the same form page with a status message.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Wi-Fi book transfer: a web page on the given port where a browser uploads a .txt, .epub or .umd
 * file. The file is stored in the local books directory and put on the shelf, and the shelf is
 * told to reload.
 */
public class WebUploadServer extends NanoHTTPD {
    private final Context context;

    public WebUploadServer(int port, Context context) {
        super(port);
        this.context = context.getApplicationContext();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST) {
            return page(Response.Status.OK, "");
        }
        // Browsers send file names as UTF-8 without saying so.
        String contentType = session.getHeaders().get("content-type");
        if (contentType != null && !contentType.contains("charset")) {
            // The header has to be rewritten before parseBody, which reads the charset from it
            // when decoding the multipart fields.
            session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
        }
        Map<String, String> files = new HashMap<String, String>();
        try {
            session.parseBody(files);
            // For a file field, the parameter holds the browser's file name, and files maps the
            // field to the temporary file that holds the data.
            String name = session.getParms().get("book");
            String upload = files.get("book");
            if (name == null || upload == null) {
                return page(Response.Status.BAD_REQUEST, "请选择文件");
            }
            // Drops any directory part the browser sent, so the book is written directly into
            // cacheDir; an existing file with that name is overwritten.
            name = new File(name).getName();
            // Lowercased so that a name like BOOK.TXT is accepted too.
            String type = new FileNameParser(name).getExtension().toLowerCase();
            if (!type.equals("txt") && !type.equals("epub") && !type.equals("umd")) {
                return page(Response.Status.BAD_REQUEST, "只支持 txt、epub、umd 格式：" + name);
            }
            File book = new File(AppPaths.cacheDir, name);
            copy(new File(upload), book);
            addToShelf(book, type);
            return page(Response.Status.OK, "上传成功：" + name);
        } catch (IOException | ResponseException e) {
            e.printStackTrace();
            return page(Response.Status.INTERNAL_ERROR, "上传失败");
        }
    }

    private void addToShelf(File book, String type) {
        BookDao dao = BookDao.getInstance(context);
        String path = book.getPath();
        // A path already on the shelf is not saved twice, but the reload broadcast is sent either
        // way.
        if (dao.findByPath(path) == null) {
            dao.save(new BookInfo(null, null, null, new FileNameParser(path).getName(), "", "", "", type, null, null, path, null, false, 1, 0, 0, 0, 0, 0.0D, 0, 0, 0, false, 1, 0L, 0, DateUtils.currentTimeSeconds()));
        }
        context.sendBroadcast(new Intent("book.update.status.changed"));
    }

    private static void copy(File from, File to) throws IOException {
        // try-with-resources closes both streams even when a read or write fails.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static Response page(Response.Status status, String message) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>WIFI传书</title></head><body>"
                + "<h3>WIFI传书</h3><p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>"
                + "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"book\" accept=\".txt,.epub,.umd\"> <input type=\"submit\" value=\"上传\">"
                + "</form></body></html>";
        return newFixedLengthResponse(status, MIME_HTML + "; charset=utf-8", html);
    }
}
