/*
 * Stores and loads a user's conference history through the conf URIs of the app's content
 * provider. queryConfs reads every column of the user's rows, sorted by confsid descending, and
 * builds ConfEntity objects through ConfEntity.createEntity. The provider limits this query to 100
 * distinct rows. insertConf converts an entity with ConfEntity.toContentValues, and deleteConf
 * removes the rows that match both user and confsid. Errors are printed and turned into an empty
 * array or false instead of being thrown.
 */
package com.eltario.teamcall.bussiness.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.ConfEntity;

/**
 * 存放用户的历史会议记录
 * 
 */
public class ConfDao {

	/**
	 * Unlike queryAliases, this method does not check user for null before binding it as the
	 * selection argument.
	 */
	public static ConfEntity[] queryConfs(String user) {
		Cursor cursor = null;
		try {

			// A null projection asks for all columns, so each column index below is looked up by
			// name rather than by position.
			cursor = ResolverHolder.
					resolver.
					query(Uri.parse("content://com.eltario.teamcall.db.pd/conf/query"), null, 
							"user = ? ",
							new String[] { user }, 
							"confsid DESC ");

			if (cursor != null) {
				int len = cursor.getCount();
				// A null cursor or an empty result falls through to the empty array at the end.
				if (len > 0) {
					ConfEntity[] confEntitys = new ConfEntity[len];

					int confIdIndex = cursor
							.getColumnIndex("confid");
					int stIndex = cursor.getColumnIndex("st");
					int etIndex = cursor.getColumnIndex("et");
					int confMbModeIndex = cursor
							.getColumnIndex("confmbmode");
					int confMasterTelIndex = cursor
							.getColumnIndex("confmastertel");
					int callLenIndex = cursor
							.getColumnIndex("calllen");
					int confLogDescIndex = cursor
							.getColumnIndex("conflogdesc");
					int clearDescIndex = cursor
							.getColumnIndex("cleardesc");
					int userIndex = cursor
							.getColumnIndex("user");
					int telsIndex = cursor
							.getColumnIndex("tels");
					int countIndex = cursor
							.getColumnIndex("count");
					int confSidIndex = cursor
							.getColumnIndex("confsid");
					int confRecordUrlIndex = cursor
							.getColumnIndex("confrecordurl");

					for (int i = 0; i < len; i++) {
						cursor.moveToPosition(i);
						// Any NULL text column makes trim throw, and the catch then discards every
						// row already read and returns an empty array.
						String confId = cursor.getString(confIdIndex).trim();

						// st and et are read as longs, while confmbmode and count are read as
						// ints.
						long st = cursor.getLong(stIndex);

						long et = cursor.getLong(etIndex);

						int confMbMode = cursor.getInt(confMbModeIndex);

						String confMasterTel = cursor.getString(
								confMasterTelIndex).trim();

						String callLen = cursor.getString(callLenIndex).trim();

						String confLogDesc = cursor
								.getString(confLogDescIndex).trim();

						String clearDesc = cursor.getString(clearDescIndex)
								.trim();

						String confUser = cursor.getString(userIndex).trim();

						String tels = cursor.getString(telsIndex).trim();

						int count = cursor.getInt(countIndex);

						String confSid = cursor.getString(confSidIndex).trim();
						
						// The record URLs are kept as one text column and passed on to
						// createEntity as a string.
						String confRecordUrlsJson = cursor.getString(confRecordUrlIndex).trim();

						confEntitys[i] = ConfEntity.createEntity(confId, st, et,
								confMbMode, confMasterTel, callLen, confLogDesc,
								clearDesc, confUser, tels, count, confSid, confRecordUrlsJson);
					}

					return confEntitys;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor on every path, including the early return of the
			// filled array.
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ConfEntity[0];
	}

	public static boolean insertConf(ConfEntity conf) {
		try {
			ContentValues cv = ConfEntity.toContentValues(conf);
			ResolverHolder.resolver.insert(
					Uri.parse("content://com.eltario.teamcall.db.pd/conf/insert"), cv);
			// True means only that no exception was thrown; the URI returned by the provider is
			// not checked.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean deleteConf(String user, String confSid) {

		try {
			ResolverHolder.resolver.delete(
					Uri.parse("content://com.eltario.teamcall.db.pd/conf/delete"),
					"user=? and confsid=?",
					new String[] { user, confSid });
			// The count of deleted rows is ignored, so deleting nothing still returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
