/*
 * Reads and writes a user's conference aliases through the conf_alias query, insert, update and
 * delete URIs of the app's content provider. Rows are keyed by user and confid, and queries return
 * them as ConfMemberName objects in descending confid order. Errors are printed and reported as an
 * empty array or false instead of being thrown. The one exception is the null-user check in
 * queryAliases, which does throw.
 */
package com.eltario.teamcall.bussiness.db;

import android.database.Cursor;
import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.ConfMemberName;

public class ConfAliasDao {

	public static ConfMemberName[] queryAliases(String user) {
		// This is the only argument check that throws; every later failure is caught and yields an
		// empty array.
		if (user == null) {
			throw new NullPointerException("check arg!");
		}

		Cursor cursor = null;
		try {

			cursor = ResolverHolder.
					resolver.
					query(Uri.parse("content://com.eltario.teamcall.db.pd/conf_alias/query"),
							new String[] { "confid",
									       "name"},
							"user = ? ",
							new String[] { user },
							"confid desc ");

			// A null cursor or zero rows both fall through to the empty array at the end.
			if (cursor != null) {
				int len = cursor.getCount();
				if (len > 0) {
					ConfMemberName[] confNames = new ConfMemberName[len];

					int confIdIndex = cursor.
							getColumnIndex("confid");
					int nameIndex = cursor.
							getColumnIndex("name");				

					for (int i = 0; i < len; i++) {
						cursor.moveToPosition(i);
						// A NULL confid or name makes trim throw, and the catch then turns the
						// whole query into an empty array rather than a partial one.
						String confId = cursor.getString(confIdIndex).trim(); 
					
						String name = cursor.getString(nameIndex).trim();

						confNames[i] = new ConfMemberName(user, confId, name);
					}
					return confNames;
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
		return new ConfMemberName[0];
	}

	public static boolean insertAlias(ConfMemberName member) {
		try {
			ResolverHolder.resolver.insert(
					Uri.parse("content://com.eltario.teamcall.db.pd/conf_alias/insert"),
					ConfMemberName.toContentValues(member));
			// True means only that no exception was thrown; the returned URI is not checked.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public static boolean updateAlias(ConfMemberName member) {
		try {
			ResolverHolder.resolver.update(
					Uri.parse("content://com.eltario.teamcall.db.pd/conf_alias/update"),
					ConfMemberName.toContentValues(member),
					"user = ? and confid = ?",
					new String[] { member.user, member.confId });
			// As with insert, the number of updated rows is ignored, so matching no row still
			// returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean deleteAlias(String user, String confId) {
		try {
			ResolverHolder.resolver.delete(
					Uri.parse("content://com.eltario.teamcall.db.pd/conf_alias/delete"),
					"user = ? and confid = ? ",
					new String[] { user, confId });
			// Deleting a row that does not exist also returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
