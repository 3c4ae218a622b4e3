/*
 * Serves photo rows from an in-memory SQLite table under the "media" authority, so code that
 * queries the image store through a content resolver sees the photos the tests add. install must
 * run first: it puts a new, empty table in the static images field, which the provider instance
 * and addPhoto share. addPhoto writes a real PNG file and a row whose _data column holds its path;
 * query and delete then read and change that table.
 */
package com.obvarex.android.busroutes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: the device's image store (authority "media") as an in-memory table, with real image files. */
public class MediaStoreFake extends ContentProvider {
    /**
     * Null until install runs, and replaced on every install, so each test starts with no photos.
     */
    static SQLiteDatabase images;

    /** Registers the store, empty, and Picasso's provider, which Robolectric does not create from the manifest. */
    public static void install() {
        images = SQLiteDatabase.create(null);
        images.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, datetaken INTEGER, _data TEXT, orientation INTEGER)");
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Registering with this ProviderInfo makes content URIs under the "media" authority
        // resolve to this class.
        Robolectric.buildContentProvider(MediaStoreFake.class).create(info);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obvarex.android.busroutes.com.squareup.picasso");
    }

    /** Writes a small PNG and lists it as taken at the given time. */
    public static String addPhoto(File dir, long takeTime) throws Exception {
        // The file is named after the take time, so two photos with the same time in one folder
        // share one file but get two rows.
        File file = new File(dir, takeTime + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("datetaken", takeTime);
        row.put("_data", file.getPath());
        row.put("orientation", 0);
        images.insert("images", null, row);
        // The returned path equals the row's _data value, so tests can match it against photo
        // paths read back through the store.
        return file.getPath();
    }

    @Override public boolean onCreate() { return true; }
    /**
     * The URI is ignored: every query goes to the images table, with projection, selection,
     * arguments and sort order passed through unchanged.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return images.query("images", projection, selection, args, null, null, order);
    }
    @Override public int delete(Uri uri, String selection, String[] args) { return images.delete("images", selection, args); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
