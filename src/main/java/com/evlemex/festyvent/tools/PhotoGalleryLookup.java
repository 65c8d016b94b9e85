/*
 * Queries the external MediaStore files table for images added during an event's official
 * start-to-end window. It returns a cursor of id, path, date, type, MIME type and title, ordered
 * by date added; the two-argument overload sorts newest first.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlemex.festyvent.model.search.Events;

public class PhotoGalleryLookup {
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

    public static Cursor getImagesForEvent(Context context, Events myEvent) {
        return getImagesForEvent(context, myEvent, true);
    }

    public static Cursor getImagesForEvent(Context context, Events myEvent, boolean newestFirst) {
        String[] mProjection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE
        };
        // DATE_ADDED is stored in seconds, while Date.getTime is in milliseconds, hence the
        // division by 1000. For example, 1,700,000,000,000 ms becomes 1,700,000,000. BETWEEN
        // includes both ends of the window.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " AND " + MediaStore.Files.FileColumns.DATE_ADDED + " BETWEEN '" + myEvent.getOfficialStart().getTime()/1000 + "' AND '" + myEvent.getOfficialEnd().getTime()/1000 + "'";
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String order = newestFirst ? "DESC" : "ASC";
        CursorLoader loader = new CursorLoader(context, contentUri, mProjection, selection, null,
                MediaStore.Images.Media.DATE_ADDED + " " + order);

        // loadInBackground runs the query synchronously on the calling thread. The caller receives
        // the cursor and is responsible for closing it.
        return loader.loadInBackground();
    }
}
