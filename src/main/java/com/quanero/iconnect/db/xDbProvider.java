/*
 * Serves the xVoVo.db tables through URIs whose first path segment is the table name and whose
 * optional second segment is a row _id. With an id, the caller's selection and arguments are
 * replaced by _id=?, so the id alone selects the row. Every insert, update and delete then
 * notifies observers of the URI that was used.
 */
package com.quanero.iconnect.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The app's call log and chat messages: content://authority/table[/id], tables from xVoVo.db.sql.
 */
public class xDbProvider extends ContentProvider {
	private xDbMgr mDB;

	@Override
	public boolean onCreate() {
		// This is version 1; a higher number makes xDbMgr run its script again through onUpgrade.
		mDB = new xDbMgr(getContext(), "xVoVo.db", 1);
		return true;
	}

	private SQLiteDatabase db() {
		return mDB.getWritableDatabase();
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection) {
		return uri.getPathSegments().size() > 1 ? "_id=?" : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		// For example, .../messages/7 gives the where clause "_id=?" with args {"7"}, while
		// .../messages keeps the caller's own selection and args.
		return uri.getPathSegments().size() > 1 ? new String[] {uri.getLastPathSegment()} : selectionArgs;
	}

	private void changed(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db().insert(table(uri), null, values));
		changed(uri);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = db().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = db().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
