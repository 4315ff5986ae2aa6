package com.elnemex.components;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri of a picked image into a file path that BitmapFactory.decodeFile can read.
 */
public class FileChooser {

    /**
     * A file Uri gives its path; a content Uri gives the media store path when that file can be
     * read, otherwise the content is copied into the cache directory and that copy's path is
     * returned. null when nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();

        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0)
                    path = cursor.getString(index);
            }
        } catch (Exception e) {
            path = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (path != null && new File(path).canRead())
            return path;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            File copy = new File(context.getCacheDir(), "picked_image");
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
