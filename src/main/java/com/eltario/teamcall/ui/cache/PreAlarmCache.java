/*
 * Keeps the logged-in user's scheduled conferences in a concurrent map keyed by alarm key. The map
 * is null until reload runs; until then put, replace and remove do nothing and get returns null.
 * getSorted and nearest mark entries whose time has passed and then split them into expired and
 * pending lists. getContacts turns an alarm's numbers into contacts through ContactCache, and
 * nextId hands out keys from a counter kept in preferences.
 */
package com.eltario.teamcall.ui.cache;

import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.bussiness.db.ConfPreAlarmDb;
import com.eltario.teamcall.bussiness.db.meta.ConfPreAlarmEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预约会议缓存
 */

public final class PreAlarmCache {

	/**
	 * 缓存
 	 */
	private static ConcurrentHashMap<Integer, ConfPreAlarmEntity> preAlarms = null;

	/**
	 * 清理缓存
	 */
	public static void clearCache() {
		if (preAlarms != null) {
			preAlarms.clear();
		}
	}

	/**
	 * 获得预约会议缓存
	 * @param expiredFirst boolean true 返回已过期的（逆序），false 返回预约中的（正序）
	 * @return Collection<ConfPreAlarmEntity> 被排序号的预约会议
	 */
	public static Collection<ConfPreAlarmEntity> getSorted(boolean expiredFirst) {
		// Flags are refreshed first, so flagExpired is current before entities are split below.
		markExpired();

		List<ConfPreAlarmEntity> container = new LinkedList<>();
		List<ConfPreAlarmEntity> expired = new LinkedList<>();
		List<ConfPreAlarmEntity> pending = new LinkedList<>();
		if (preAlarms != null && preAlarms.size() > 0) {
			container.addAll(preAlarms.values());

			for (ConfPreAlarmEntity entity : container) {
				if (entity.isExpired()) {
					expired.add(entity);
				} else {
					pending.add(entity);
				}
			}

			// 会议预约中的按预约顺序正序排列
			Collections.sort(pending, new Comparator<ConfPreAlarmEntity>() {
				@Override
				public int compare(ConfPreAlarmEntity o1, ConfPreAlarmEntity o2) {
					return compareByPreTime(o1, o2);
				}

				public int compareByPreTime(ConfPreAlarmEntity a1, ConfPreAlarmEntity a2) {
					return Long.compare(a1.preTime, a2.preTime);
				}
			});

			// 已过期的按预约时间逆序排列
			Collections.sort(expired, new Comparator<ConfPreAlarmEntity>() {
				@Override
				public int compare(ConfPreAlarmEntity o1, ConfPreAlarmEntity o2) {
					return compareByPreTimeDesc(o1, o2);
				}

				public int compareByPreTimeDesc(ConfPreAlarmEntity a1, ConfPreAlarmEntity a2) {
					// Negating the comparison gives descending order, so preTime 2000 comes before
					// preTime 1000.
					return Long.compare(a1.preTime, a2.preTime) * -1;
				}
			});
		}

		// Only one of the two lists is returned: expired entries newest first, or pending entries
		// earliest first. Both are empty when the cache is null or empty.
		return expiredFirst ? expired : pending;
	}

	/**
	 * 标记过期会议
	 */
	public static void markExpired() {
		if (preAlarms != null && preAlarms.size() > 0) {
			long now = System.currentTimeMillis();
			for (ConfPreAlarmEntity entity : preAlarms.values()) {
				// Only times strictly before now count. The flag is set here and never cleared.
				if (entity.preTime < now) {
					entity.flagExpired = true;
				}
			}
		}
	}

	/**
	 * 获得最接近提醒的会议
	 * @return ConfPreAlarmEntity
	 */
	public static ConfPreAlarmEntity nearest() {
		ConfPreAlarmEntity nearest = null;
		if (preAlarms != null && preAlarms.size() > 0) {
			markExpired();
			// The pending list is sorted ascending by preTime, so arr[0] already has the smallest
			// time. Because the loop uses strict less-than, the first of several equal times is
			// kept.
			Collection<ConfPreAlarmEntity> pending = getSorted(false);
			if (!pending.isEmpty()) {
				ConfPreAlarmEntity[] arr = pending.toArray(new ConfPreAlarmEntity[pending.size()]);
				nearest = arr[0];
				for (ConfPreAlarmEntity entity : arr) {
					nearest = entity.preTime < nearest.preTime ? entity : nearest;
				}
			}
		}

		return nearest;
	}

	/**
	 * 获得预约会议对应的联系人
	 * @param alarm ConfPreAlarmEntity
	 * @return Collection<ContactEntity>
	 */
	public static Collection<ContactEntity> getContacts(ConfPreAlarmEntity alarm) {
		final String myTel = UserPreferences.getLoginTel();

		List<String> telsList = new LinkedList<>(Arrays.asList(RegexUtils.split(alarm.tels, ",")));
		// List.remove(Object) drops only the first occurrence of the user's own number.
		telsList.remove(myTel);

		Collection<ContactEntity> members = new LinkedList<>();
		for (String tel : telsList) {
			ContactEntity contact = ContactCache.findByTel(tel);
			if (contact != null) {
				contact.setStranger(false);
			} else {
				//没找到联系人
				contact = new ContactEntity(tel, tel);
				contact.setAvatar(ContactCache.avatarFor(contact.avatarKey));
				contact.setStranger(true);
			}

			members.add(contact);
		}

		Collection<ContactEntity> finalList = ContactCache.groupAndSort(members);

		for (ContactEntity contact : finalList) {
			// Each returned contact is stamped with the current time.
			contact.setUpdateTime(System.currentTimeMillis());
		}

		return finalList;
	}

	/**
	 * 重新加载缓存
	 */
	public static void reload() {
		ConfPreAlarmEntity[] alarms = fetchAll();

		if (preAlarms != null) {
			preAlarms.clear();
		} else {
			// The initial capacity matches the row count of the first load.
			preAlarms = new ConcurrentHashMap<>(alarms.length);
		}

		for (ConfPreAlarmEntity alarm : alarms) {
			preAlarms.put(alarm.key, alarm);
		}
	}

	/**
	 * 从缓存中移除预约会议
	 * @param id int
	 */
	public static void remove(int id) {
		if (preAlarms != null) {
			preAlarms.remove(id);
		}
	}

	/**
	 * 获得预约会议
	 * @param id int
	 * @return ConfPreAlarmEntity
	 */
	public static ConfPreAlarmEntity get(int id) {
		return preAlarms != null ? preAlarms.get(id) : null;
	}

	/**
	 * 添加预约会议
	 * @param alarm ConfPreAlarmEntity
	 */
	public static void put(ConfPreAlarmEntity alarm) {
		if (preAlarms != null) {
			preAlarms.put(alarm.key, alarm);
		}
	}

	/**
	 * 替换缓存中预约会议
	 * @param alarm ConfPreAlarmEntity
	 */
	public static void replace(ConfPreAlarmEntity alarm) {
		if (preAlarms != null) {
			preAlarms.replace(alarm.key, alarm);
		}
	}

	/**
	 * 从数据库查询预约会议
	 * @return ConfPreAlarmEntity[]
	 */
	private static ConfPreAlarmEntity[] fetchAll() {
		return ConfPreAlarmDb.queryConfPreAlarms(UserPreferences.getLoginTel());
	}

	/**
	 * 预约会议key @see ConfPreAlarmEntity#id
	 * @return int
	 */
	public static int nextId() {
		// The last key is read and the incremented value is stored before returning; for example,
		// a stored 41 yields 42 and leaves 42 stored.
		int key = UserPreferences.getConfPreAlarmLastKey();
		int newKey = key + 1;
		UserPreferences.setConfPreAlarmLastKey(newKey);
		return newKey;
	}

}
