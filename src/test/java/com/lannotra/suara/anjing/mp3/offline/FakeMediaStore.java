/*
 * In-memory content provider for tests. insert stores each ContentValues under the next id and
 * returns the given uri with that id appended. getType and openFile look up the row by that id, so
 * an inserted uri resolves back to the file named in its DATA column. query, delete and update
 * change nothing.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's MediaStore, which Robolectric lacks: keeps inserted rows and opens their files.
 */
public class FakeMediaStore extends ContentProvider {
    final Map<Long, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids start at 1 and follow the row count; rows are never removed, so the third insert
        // gets id 3 and ids stay unique.
        long id = rows.size() + 1;
        rows.put(id, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An id with no row throws FileNotFoundException instead of opening anything.
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor is always empty and has the requested columns, or only _id when none are
        // asked for.
        return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
