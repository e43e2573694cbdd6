/*
 * Maps GroupModel objects to the t_tpart_group table for greenDAO. Properties lists the seven
 * columns by position, and createTable and dropTable issue the DDL. The bindValues methods copy an
 * entity into an insert or update statement, and the readEntity methods build or refill an entity
 * from a cursor row. All of them share one column order, so adding or moving a column means
 * changing Properties, the CREATE statement, both bindValues methods and both readEntity methods
 * together.
 */
package com.eltario.teamcall.tpartdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.eltario.teamcall.model.GroupModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupModelDao extends AbstractDao<GroupModel, Long> {
	public static final String TABLENAME = "t_tpart_group";

	public static class Properties {
		/**
		 * Each ordinal equals the column's position in the CREATE statement and in cursor reads,
		 * and binding uses the ordinal plus one because statement parameters start at 1; only Key
		 * is marked as the primary key.
		 */
		public final static Property Key = new Property(0, Long.class, "primary", true, "key");
		public final static Property GroupId = new Property(1, String.class, "groupid", false, "groupid");
		public final static Property Name = new Property(2, String.class, "name", false, "name");
		public final static Property ImgPath = new Property(3, String.class, "imgpath", false, "imgpath");
		public final static Property User = new Property(4, String.class, "user", false, "user");
		public final static Property Tels = new Property(5, String.class, "tels", false, "tels");
		public final static Property Count = new Property(6, int.class, "count", false, "count");

	}

	public GroupModelDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(Database db, boolean ifNotExists) {
		// With ifNotExists true the SQL begins CREATE TABLE IF NOT EXISTS "t_tpart_group"; the
		// table name is written out here and in dropTable rather than taken from TABLENAME.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"t_tpart_group\" (" + //
				"\"key\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: key
				"\"groupid\" TEXT," + // 1: groupid
				"\"name\" TEXT," + // 2: name
				"\"imgpath\" TEXT," + // 3: imgpath
				"\"user\" TEXT," + // 4: user
				"\"tels\" TEXT," + // 5: tels
				"\"count\" INTEGER NOT NULL );"); // 6: count
	}

	/** Drops the underlying database table. */
	public static void dropTable(Database db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"t_tpart_group\"";
		db.execSQL(sql);
	}

	@Override
	protected final void bindValues(DatabaseStatement stmt, GroupModel entity) {
		// greenDAO reuses statements, so clearing first makes every null field below bind as SQL
		// NULL instead of keeping the previous entity's value.
		stmt.clearBindings();
 
		Long key = entity.getPrimary();
		// A null key leaves parameter 1 NULL, so AUTOINCREMENT assigns one; for key null, groupid
		// g1, the other strings null and count 3, only parameters 2 and 7 get bound.
		if (key != null) {
			stmt.bindLong(1, key);
		}
 
		String groupId = entity.getGroupid();
		if (groupId != null) {
			stmt.bindString(2, groupId);
		}
 
		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}
 
		String imgPath = entity.getImgpath();
		if (imgPath != null) {
			stmt.bindString(4, imgPath);
		}
 
		String user = entity.getUser();
		if (user != null) {
			stmt.bindString(5, user);
		}
 
		String tels = entity.getTels();
		if (tels != null) {
			stmt.bindString(6, tels);
		}
		// count is a NOT NULL int column, so it is bound on every call without a null check.
		stmt.bindLong(7, entity.getCount());
	}

	@Override
	protected final void bindValues(SQLiteStatement stmt, GroupModel entity) {
		stmt.clearBindings();
 
		Long key = entity.getPrimary();
		if (key != null) {
			stmt.bindLong(1, key);
		}
 
		String groupId = entity.getGroupid();
		if (groupId != null) {
			stmt.bindString(2, groupId);
		}
 
		String name = entity.getName();
		if (name != null) {
			stmt.bindString(3, name);
		}
 
		String imgPath = entity.getImgpath();
		if (imgPath != null) {
			stmt.bindString(4, imgPath);
		}
 
		String user = entity.getUser();
		if (user != null) {
			stmt.bindString(5, user);
		}
 
		String tels = entity.getTels();
		if (tels != null) {
			stmt.bindString(6, tels);
		}
		stmt.bindLong(7, entity.getCount());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this entity's columns start in the cursor row, so rows with other
		// columns placed first still read correctly.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public GroupModel readEntity(Cursor cursor, int offset) {
		return new GroupModel( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // key
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgPath
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user
				cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // tels
				cursor.getInt(offset + 6) // count
		);
	}

	@Override
	protected final Long updateKeyAfterInsert(GroupModel entity, long rowId) {
		// Stores the SQLite row id as the key; for an INTEGER PRIMARY KEY column the row id is the
		// key itself, so an entity inserted as row 5 gets primary 5.
		entity.setPrimary(rowId);
		return rowId;
	}

	@Override
	public void readEntity(Cursor cursor, GroupModel entity, int offset) {
		// Refills an existing entity in place by writing its fields directly, in the same column
		// order as the constructor form above.
		entity.key = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
		entity.groupId = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
		entity.name = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
		entity.imgPath = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
		entity.user = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
		entity.tels = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
		entity.count = cursor.getInt(offset + 6);
	}

	@Override
	public Long getKey(GroupModel entity) {
		// Returns null for a null entity, whereas hasKey below calls getPrimary without that
		// check.
		return entity != null ? entity.getPrimary() : null;
	}

	@Override
	public boolean hasKey(GroupModel entity) {
		return entity.getPrimary() != null;
	}

	@Override
	protected final boolean isEntityUpdateable() {
		// Returning true lets greenDAO run update calls for this entity type.
		return true;
	}

}
