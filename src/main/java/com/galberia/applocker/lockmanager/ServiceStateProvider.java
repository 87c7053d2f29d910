/*
 * Answers content queries with whether the lock engine service and the accessibility service are
 * running, read from their static state at query time; inserts, deletes and updates throw.
 */
package com.galberia.applocker.lockmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.galberia.applocker.lockmanager.Services.LockEngineService;
import com.galberia.applocker.lockmanager.Services.WindowChangeDetectingService;

public class ServiceStateProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.galberia.applocker.serviceStateProvider/serviceState");

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores the URI, projection, selection and sort. It always returns exactly one row whose two
     * columns hold 1 for running and 0 otherwise.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Return a cursor with current service state
        MatrixCursor cursor = new MatrixCursor(new String[]{"lock_engine_running", "accessibility_running"});
        boolean lockEngineRunning = LockEngineService.isInstanceActive();
        boolean accessibilityRunning = WindowChangeDetectingService.isRunning();
        Object[] row = new Object[]{
            lockEngineRunning ? 1 : 0,
            accessibilityRunning ? 1 : 0
        };
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The item MIME type matches the single row that query returns.
        return "vnd.android.cursor.item/serviceState";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }
}
