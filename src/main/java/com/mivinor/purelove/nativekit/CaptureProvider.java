/*
 * Maps files in a captures folder under getFilesDir to content uris and back. uriFor builds the
 * uri from a file's name, and openFile resolves a uri's last path segment against dir() and opens
 * that file in the mode the caller asks for. Every uri reports image/jpeg. Query, insert, delete
 * and update do nothing, so opening files is the provider's only work.
 */
package com.mivinor.purelove.nativekit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The kit's own provider for captured and picked photos: content://&lt;package&gt;.capture/&lt;name&gt;
 * opens the file of that name in dir(), so that a camera app can write its photo there.
 */
public final class CaptureProvider extends ContentProvider {

    /** The folder for captured and picked images, in the app's own storage. */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "captures");
        // The result of mkdirs is false when the folder already exists and is ignored. Every call
        // makes sure the folder is there before it is used.
        d.mkdirs();
        return d;
    }

    /** The content uri of a file in dir(); the manifest declares the same authority. */
    static Uri uriFor(Context c, File f) {
        return new Uri.Builder().scheme("content")
                .authority(c.getPackageName() + ".capture")
                .appendPath(f.getName()).build();
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r", "w" or "rw" into open flags. Opening a
        // missing file for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(dir(getContext()), uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
