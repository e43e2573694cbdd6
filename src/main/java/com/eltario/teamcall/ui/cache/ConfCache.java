/*
 * Holds the logged-in user's conference records in memory. reload queries them from the database,
 * keeps one entry per confSid and sorts the rest by the entity's own ordering. sortByPinyin is a
 * separate helper that orders strings by initial letter and then by full pinyin.
 */
package com.eltario.teamcall.ui.cache;

import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.teamcall.bussiness.db.ConfDao;
import com.eltario.teamcall.bussiness.db.meta.ConfEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 会议缓存
 */

public final class ConfCache {

	/**
	 * The initial capacity is read once, at class load, from the maximum conference log count
	 * stored for the user logged in at that moment; confKeys is sized the same way.
	 */
	public static ArrayList<ConfEntity> confEntities = new ArrayList<>(UserPreferences.getConfLogMaxCount(UserPreferences.getLoginTel()));

	public static Set<String> confKeys = new HashSet<>(UserPreferences.getConfLogMaxCount(UserPreferences.getLoginTel()));

	/**
	 * 重新加载缓存
	 */
	public synchronized static void reload() {
		ConfEntity[] entities = fetchConfs();

		if (confEntities != null) {
			confEntities.clear();
		}

		if (confKeys != null) {
			confKeys.clear();
		}

		for (ConfEntity entity : entities) {
			// Set.add returns false for a confSid already seen, so only the first entity for each
			// confSid, in query order, is kept.
			if (confKeys.add(entity.confSid)) {
				confEntities.add(entity);
			}
		}

		// Sorting uses ConfEntity's natural ordering, that is, its compareTo.
		Collections.sort(confEntities);
	}

	/**
	 * 按照拼音排序
	 * @param c Collection 需要排序的数据
	 * @return Collection 排序后的数据
	 */
	public static List<String> sortByPinyin(final Collection<String> c) {
		Map<String, List<String>> group = new HashMap<>(c.size(), 0.96f);
		for (String word : c) {
			// The initial is lowercased, so words starting with 'A' and 'a' share a bucket.
			// Initials that are not letters go into the "" bucket, which sorts before any letter.
			final String initial = PinyinUtils.getFirstLetter(word).toLowerCase();
			final String key = RegexUtils.isLetters(initial) ? initial : "";
			if (group.containsKey(key)) {
				List<String> l = group.get(key);
				l.add(word);
			} else {
				List<String> l = new LinkedList<>();
				l.add(word);
				group.put(key, l);
			}
		}

		Set<String> keys = group.keySet();
		List<String> keyList = new LinkedList<>();
		keyList.addAll(keys);
		// Buckets come out in key order, and within each bucket words are ordered by comparing
		// their full pinyin strings.
		Collections.sort(keyList);

		List<String> result = new LinkedList<>();
		for (String eachKey : keyList) {
			List<String> l = group.get(eachKey);
			Collections.sort(l, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return compareByPinyin(o1, o2);
				}

				public int compareByPinyin(String o1, String o2) {
					final String pinyin1 = PinyinUtils.getPinyin(o1);
					final String pinyin2 = PinyinUtils.getPinyin(o2);

					return pinyin1.compareTo(pinyin2);
				}
			});

			result.addAll(l);
		}

		return result;
	}

	/**
	 * 查询会议
	 * @return ConfEntity[]
	 */
	private static ConfEntity[] fetchConfs() {
		return ConfDao.queryConfs(UserPreferences.getLoginTel());
	}

}
