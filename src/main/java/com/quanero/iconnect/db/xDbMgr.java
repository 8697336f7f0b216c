/*
 * Opens a SQLite database whose schema comes from the asset named after the database plus ".sql".
 * onCreate and onUpgrade both run that script one statement at a time, and a missing script fails
 * with IllegalStateException.
 */
package com.quanero.iconnect.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanero.iconnect.service.xAppMgr;

import java.io.IOException;

/**
 * A database built from the SQL script shipped in assets as name + ".sql"; a new version runs it
 * again.
 */
public class xDbMgr extends SQLiteOpenHelper {
	private final Context mContext;
	private final String mName;

	public xDbMgr(Context context, String name, int version) {
		super(context, name, null, version);
		mContext = context;
		mName = name;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String script = new String(xAppMgr.readAll(mContext.getAssets().open(mName + ".sql")), "UTF-8");
			// Statements split at a semicolon followed by optional whitespace and a newline, so a
			// semicolon in the middle of a line does not split; blank pieces are skipped.
			for (String sql : script.split(";\\s*\n"))
				if (sql.trim().length() > 0)
					db.execSQL(sql);
		} catch (IOException e) {
			throw new IllegalStateException("No script for " + mName, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public Cursor rawQuery(String sql) {
		return getReadableDatabase().rawQuery(sql, null);
	}
}
