/*
 * Caches the logged-in user's conference aliases from the database in a map keyed by conference
 * id.
 */
package com.eltario.teamcall.ui.cache;

import com.eltario.teamcall.bussiness.db.ConfAliasDao;
import com.eltario.teamcall.bussiness.db.meta.ConfMemberName;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 会议名称缓存
 */

public final class MetaCache {

	public static ConcurrentHashMap<String, ConfMemberName> metaMap = new ConcurrentHashMap<>();

	/**
	 * 重新加载缓存
	 */
	public static void reload() {
		ConfMemberName[] metas = fetchMetas();

		ConcurrentHashMap<String, ConfMemberName> map = new ConcurrentHashMap<>(metas.length, 0.86f);
		for (ConfMemberName meta : metas) {
			map.put(meta.confId, meta);
		}
		// The new map is built in full and then swapped in, so readers see either the old map or
		// the new one, never a partial one. A repeated confId keeps the last row.
		metaMap = map;
	}

	/**
	 * 查询会议名称
	 * @return ConfMemberName[]
	 */
	private static ConfMemberName[] fetchMetas() {
		return ConfAliasDao.queryAliases(UserPreferences.getLoginTel());
	}

}
