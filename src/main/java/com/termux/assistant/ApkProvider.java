package com.termux.assistant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;

/**
 * Отдаёт файлы только для чтения по адресам
 * content://com.termux.assistant.apk/apk/<URL-encoded абсолютный путь>,
 * которые строит ExportChatActivity.
 */
public class ApkProvider extends ContentProvider {

    /** The segment after "apk/" is decoded the way URLEncoder encoded it, "+" included. */
    private static File file(Uri uri) throws FileNotFoundException {
        try {
            return new File(URLDecoder.decode(uri.getEncodedPath().substring("/apk/".length()), "UTF-8"));
        } catch (Exception e) { throw new FileNotFoundException(uri.toString()); }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String p = uri.getEncodedPath();
        if (p.endsWith(".md")) return "text/markdown";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return null;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
