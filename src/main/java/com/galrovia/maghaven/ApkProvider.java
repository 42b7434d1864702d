/*
 * A content provider that exposes a single file, the cache's update.apk named by file(), and
 * answers only a read-only open of the /update.apk path. getType names the package-archive type
 * for that path alone and returns null otherwise. Any other path or mode throws
 * FileNotFoundException, and query, insert, delete and update change nothing.
 */
package com.galrovia.maghaven;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one staged update, content://com.galrovia.maghaven.apk/update.apk, read-only, to
 * the installer that the install intent grants. Everything else is refused.
 */
public class ApkProvider extends ContentProvider {

    private static final String PATH = "/update.apk";

    /** The one staging file that every download replaces. */
    static File file(Context c) {
        // Whatever writes the download and the provider that reads it both go through this method,
        // so they always agree on the file.
        return new File(c.getCacheDir(), "update.apk");
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "rw", "w" or "rwt" are refused even on the right path.
        if (!PATH.equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
