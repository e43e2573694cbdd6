/*
 * Exposes one SQLite database as a content provider under a single authority, with four paths per
 * table: query, insert, delete and update. All four paths of a table match the same code, so the
 * provider method that is called decides the operation, not the path name. The database handle is
 * a static field that only openDatabase sets, and onCreate opens nothing. Every method therefore
 * relies on openDatabase having run first. For a URI that matches no table, query returns null and
 * delete and update return 0.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DbProvider extends ContentProvider {

	/**
	 * Codes 1 to 7 stand for group_member, group_opt, group_nav, conf, conf_detail, conf_alias and
	 * conf_pre_alarm. The same codes are switched on in query, insert, delete and update.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Shared by all provider instances and replaced on each openDatabase call. It is null until
	 * the first call.
	 */
	private static SQLiteDatabase database = null;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_nav/query", 3);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_nav/insert", 3);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_nav/delete", 3);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_nav/update", 3);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_member/query", 1);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_member/insert", 1);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_member/delete", 1);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_member/update", 1);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_opt/query", 2);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_opt/insert", 2);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_opt/delete", 2);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "group_opt/update", 2);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf/query", 4);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf/insert", 4);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf/delete", 4);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf/update", 4);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_detail/query", 5);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_detail/insert", 5);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_detail/delete", 5);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_detail/update", 5);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_alias/query", 6);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_alias/insert", 6);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_alias/delete", 6);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_alias/update", 6);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_pre_alarm/query", 7);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_pre_alarm/insert", 7);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_pre_alarm/delete", 7);
		uriMatcher.addURI("com.eltario.teamcall.db.pd", "conf_pre_alarm/update", 7);
	}

	/**
	 * An open handle is closed first, so calling this again swaps the shared database for all
	 * later provider calls.
	 */
	public static void openDatabase(Context context) {
		try {
			if (database != null && database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int version = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// the schema version is fixed; the installed version code is not used
		version = 11009;

		// DbHelper gets database name tm_db_name and the fixed version 11009, whatever the
		// installed package version is.
		DbHelper helper = new DbHelper(context, "tm_db_name", null, version);
		try {
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			// If a writable handle cannot be opened, it falls back to getReadableDatabase. Queries
			// can then still work while inserts, updates and deletes may fail.
			database = helper.getReadableDatabase();
		}
	}

	@Override
	public boolean onCreate() {
		// Opens nothing; the database comes only from openDatabase.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		switch (uriMatcher.match(uri)) {

		case 3:
			cursor = database.query("group_nav", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case 1:
			cursor = database.query("group_member", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case 2:
			cursor = database.query("group_opt", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;

		case 4:
			// Only the conf table is queried with distinct rows and the limit "0,100", meaning
			// offset 0 and at most 100 rows. The other tables have no limit.
			cursor = database.query(true, "conf",
					projection, selection, selectionArgs, null, null,
					sortOrder, "0,100");
			break;

		case 5:
			cursor = database.query("conf_detail", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case 6:
			cursor = database.query("conf_alias", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case 7:
			cursor = database.query("conf_pre_alarm", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		}
		// Null when the URI matched no table.
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = "content://com.eltario.teamcall.db.pd/";
		// id starts at 0, so an unmatched URI skips every insert and still gets the base path with
		// /0 appended. Only a database insert that returns -1 yields null.
		long id = 0;
		Uri insertUri = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			path = "content://com.eltario.teamcall.db.pd/group_member";
			id = database.insert("group_member", null, values);
			break;
		case 2:
			path = "content://com.eltario.teamcall.db.pd/group_opt";
			id = database.insert("group_opt", null, values);
			break;
		case 3:
			path = "content://com.eltario.teamcall.db.pd/group_nav";
			id = database.insert("group_nav", null, values);
			break;

		case 4:
			path = "content://com.eltario.teamcall.db.pd/conf";
			id = database.insert("conf", null, values);
			break;

		case 5:
			path = "content://com.eltario.teamcall.db.pd/conf_detail";
			id = database.insert("conf_detail", null, values);
			break;

		case 6:
			path = "content://com.eltario.teamcall.db.pd/conf_alias";
			id = database.insert("conf_alias", null, values);
			break;
		case 7:
			path = "content://com.eltario.teamcall.db.pd/conf_pre_alarm";
			id = database.insert("conf_pre_alarm", null, values);
			break;
		}

		if (id != -1) {
			insertUri = ContentUris.appendId(Uri.parse(path).buildUpon(), id).build();
		}

		return insertUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Number of rows deleted, left at 0 for an unmatched URI.
		int result = 0;

		switch (uriMatcher.match(uri)) {
		case 1:
			result = database.delete("group_member", selection,
					selectionArgs);
			break;
		case 2:
			result = database.delete("group_opt", selection,
					selectionArgs);

			break;
		case 3:
			result = database.delete("group_nav", selection,
					selectionArgs);
			break;

		case 4:
			result = database
					.delete("conf", selection, selectionArgs);
			break;

		case 5:
			result = database.delete("conf_detail", selection,
					selectionArgs);
			break;

		case 6:
			result = database.delete("conf_alias", selection, selectionArgs);
			break;
		case 7:
			result = database.delete("conf_pre_alarm", selection, selectionArgs);
			break;
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Number of rows updated, left at 0 for an unmatched URI.
		int result = 0;

		switch (uriMatcher.match(uri)) {
		case 1:
			result = database.update("group_member", values,
					selection, selectionArgs);
			break;
		case 2:
			result = database.update("group_opt", values,
					selection, selectionArgs);
			break;
		case 3:
			result = database.update("group_nav", values,
					selection, selectionArgs);
			break;

		case 4:
			result = database.update("conf", values,
					selection, selectionArgs);
			break;

		case 5:
			result = database.update("conf_detail", values,
					selection, selectionArgs);
			break;

		case 6:
			result = database.update("conf_alias", values, selection,
					selectionArgs);
			break;
		case 7:
			result = database.update("conf_pre_alarm", values, selection,
					selectionArgs);
			break;
		}

		return result;
	}
}
