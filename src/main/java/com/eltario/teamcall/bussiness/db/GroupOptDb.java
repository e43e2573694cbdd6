/*
 * Stores group operation entries one insert at a time through ResolverHolder's resolver.
 */
package com.eltario.teamcall.bussiness.db;

import android.net.Uri;

import com.eltario.teamcall.bussiness.db.meta.GroupOptMeta;

public class GroupOptDb {
	
	/**
	 * 插入 群组操作功能表
	 */
	public static boolean insertGroupOpts(GroupOptMeta[] opts) {
		boolean result = false;
		try {
			// The try covers the whole loop, so the first failing insert stops the rest and
			// returns false; entries inserted before it stay stored.
			for (GroupOptMeta groupOptMeta : opts) {
				ResolverHolder.resolver.insert(
					Uri.parse("content://com.eltario.teamcall.db.pd/group_opt/insert")
					, GroupOptMeta.toContentValues(groupOptMeta));
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
}
