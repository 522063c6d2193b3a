package com.lorrazo.qrcode_scan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image Uri into a file path.
 */
public class ImageUriHelper {

    /**
     * file:// gives its path; content:// (a media document such as "image:1234" included) is looked
     * up in the media store. null when no path is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (split.length < 2)
                return null;
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
        }
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return getDataColumn(context, uri, null, null);
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            cursor.close();
        }
    }
}
