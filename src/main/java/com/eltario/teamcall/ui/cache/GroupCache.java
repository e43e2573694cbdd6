/*
 * Keeps the logged-in user's call groups in memory as a list sorted by name and as a map by group
 * id. reload first asks the server for the group version. When that differs from the stored
 * version, it downloads all groups, rewrites the user's group and member rows in the database and
 * stores the new version. Without waiting for that request, reload then rebuilds the list and map
 * from the database and loads phone locations for every member number. findByMembers and
 * searchGroups read from these results.
 */
package com.eltario.teamcall.ui.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.db.GroupMemberDb;
import com.eltario.teamcall.bussiness.db.GroupNavDb;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.db.meta.GroupMemberEntity;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.base.BasicApp;

import java.util.ArrayList;
import java.util.Arrays;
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
 * 组名缓存
 */

public final class GroupCache {

	/**
	 * reload clears and refills this list, and findByMembers iterates it under the class lock.
	 */
	public static final ArrayList<GroupEntity> groups = new ArrayList<>(20);

	/**
	 * The map is rebuilt from groups on each reload; a later entity with the same groupId replaces
	 * an earlier one.
	 */
	public static final Map<String, GroupEntity> groupsById = new HashMap<>(20);

	/**
	 * 重新加载缓存
	 */
	public synchronized static void reload() {
		final long gpVersion = UserPreferences.getGpVersion(UserPreferences.getLoginTel());

		GroupApi.getGroupVersion(gpVersion, new ApiCallback<JsonElement>() {

			@Override
			public void onSuccess(JsonElement data) {
				final long serverGpVersion = data.getAsJsonObject().getAsJsonPrimitive("sgver").getAsLong();
				// Only a version mismatch triggers the full download; an equal version leaves the
				// database untouched.
				if (serverGpVersion != gpVersion) {
					// 有更新
					GroupApi.getGroups("", "", new ApiCallback<JsonElement>() {
						@Override
						public void onSuccess(JsonElement data) {
							// The user's existing rows are deleted before the loop, so the
							// database ends up holding only those groups from this response that
							// pass the checks below.
							GroupNavDb.deleteGroupNavsByUser(UserPreferences.getLoginTel());
							GroupMemberDb.deleteGroupMembersByUser(UserPreferences.getLoginTel());
							final JsonArray groupsArray = data.getAsJsonObject().getAsJsonArray("groups");
							for (JsonElement groupEle : groupsArray) {
								final JsonObject groupObj = groupEle.getAsJsonObject();
								String groupId = groupObj.getAsJsonPrimitive("groupid").getAsString().trim();
								String groupName = groupObj.getAsJsonPrimitive("name").getAsString().trim().replaceAll("\n", "").replaceAll("\r", "");
								final JsonArray telsArray = groupObj.getAsJsonArray("telnos");
								// The set drops repeated numbers; null, JSON-null and empty
								// entries are skipped.
								final Set<String> memberTels = new HashSet<>(telsArray.size());
								//判断伪组
								for (JsonElement ele : telsArray) {
									if (ele == null || ele.isJsonNull() || ele.getAsString().isEmpty()) {
										continue;
									}
									memberTels.add(ele.getAsString());
								}
								final int memberCount = memberTels.size();
								// Groups with fewer than two distinct numbers are not stored.
								if (memberCount <= 1) {
									continue;
								}
								final String[] orderedTels = memberTels.toArray(new String[memberCount]);
								// Sorting makes the members string independent of server order.
								// For example, telnos ["139","138","139"] give the set {138,139},
								// which is joined as "138,139" with memberCount 2; findByMembers
								// compares against this exact form.
								Arrays.sort(orderedTels);
								StringBuilder telBuffer = new StringBuilder(orderedTels.length * 12);
								for (String eachTel : orderedTels) {
									telBuffer.append(eachTel).append(",");
								}
								// This removes the trailing comma, which is always present here
								// because memberCount is at least 2.
								telBuffer.deleteCharAt(telBuffer.lastIndexOf(","));
								String members = telBuffer.toString().trim();
								final GroupEntity entity = GroupEntity.createEntity(groupId, groupName, "", UserPreferences.getLoginTel(), members, memberCount);
								// Member rows are written only when the insert of the group row
								// reports success.
								if (GroupNavDb.insertGroupNav(entity)) {
									// insert relations
									final GroupMemberEntity[] memberEntities = new GroupMemberEntity[memberCount];
									for (int it = 0; it < memberCount; it++) {
										memberEntities[it] = GroupMemberEntity.createEntity(groupId, 1, orderedTels[it], UserPreferences.getLoginTel());
									}

									GroupMemberDb.insertGroupMembers(memberEntities);
								}
							}
							// The version is saved only after every group has been processed, so
							// an exception before this point leaves the old version and the next
							// reload downloads again.
							UserPreferences.setGpVersion(UserPreferences.getLoginTel(), serverGpVersion);
						}

						@Override
						public void onError(ApiResult errorCause) {
							LogUtil.error(errorCause.getMessage());
						}
					});
				}
			}

			@Override
			public void onError(ApiResult errorCause) {
				LogUtil.error("group版本获取失败：" + errorCause.getMessage());
			}
		});

		// These steps run right after the request is issued and read whatever the database holds
		// at that moment, without waiting for the callbacks above.
		groups.clear();

		groups.addAll(sortGroups(Arrays.asList(fetchGroups())));
		groupsById.clear();
		for (GroupEntity entity : groups) {
			groupsById.put(entity.groupId, entity);
		}

		syncMembers(groups);
	}

	/**
	 * 同步组员信息
	 * @param groups List<GroupEntity>
	 */
	private static void syncMembers(List<GroupEntity> groups) {
		// Every group's comma-separated members are merged into one set, so each number is passed
		// to PhoneLocationCache.load once.
		final Set<String> memberTels = new HashSet<>();
		for (GroupEntity group : groups) {
			Collections.addAll(memberTels, RegexUtils.split(group.members, ","));
		}

		PhoneLocationCache.load(BasicApp.appContext, memberTels.toArray(new String[0]));
	}

	/**
	 * 对组名结果进行排序（首字母） 区分字母大小写
	 * @param c Collection<GroupEntity> 组名列表
	 * @return Collection<GroupEntity> 升序后的组名列表
	 */
	public static Collection<GroupEntity> sortGroups(final Collection<GroupEntity> c) {
		// Null or empty input yields a new empty list rather than null.
		if (c == null || c.size() == 0) {
			return new LinkedList<>();
		}

		Map<String, List<GroupEntity>> group = new HashMap<>();
		for (GroupEntity entity : c) {
			// Unlike ConfCache.sortByPinyin, the initial is not lowercased, so 'A' and 'a' form
			// separate buckets. Initials that are not letters share the "" bucket, which sorts
			// first.
			final String initial = PinyinUtils.getFirstLetter(entity.name);
			final String key = RegexUtils.isLetters(initial) ? initial : "";
			if (group.containsKey(key)) {
				List<GroupEntity> l = group.get(key);
				l.add(entity);
			} else {
				List<GroupEntity> l = new LinkedList<>();
				l.add(entity);
				group.put(key, l);
			}
		}

		Set<String> keys = group.keySet();
		List<String> keyList = new LinkedList<>();
		keyList.addAll(keys);
		Collections.sort(keyList);

		List<GroupEntity> result = new LinkedList<>();
		for (String eachKey : keyList) {
			List<GroupEntity> l = group.get(eachKey);
			Collections.sort(l, new Comparator<GroupEntity>() {
				@Override
				public int compare(GroupEntity o1, GroupEntity o2) {
					return compareByName(o1, o2);
				}

				public int compareByName(GroupEntity o1, GroupEntity o2) {
					String pinyin0 = PinyinUtils.getPinyin(o1.name);
					String pinyin1 = PinyinUtils.getPinyin(o2.name);

					return pinyin0.compareTo(pinyin1);
				}
			});
			result.addAll(l);
		}

		return result;
	}

	/**
	 * 批量查询组名
	 * @return GroupEntity[]
	 */
	private static GroupEntity[] fetchGroups() {
		return GroupNavDb.queryGroupNavs(UserPreferences.getLoginTel());
	}

	/**
	 * 查询组名
	 * @param members String 组内所有成员手机号，逗号分隔
	 * @return GroupEntity
	 */
	public synchronized static GroupEntity findByMembers(String members) {
		for (GroupEntity entity : groups) {
			// Only the exact string matches, so the argument must be the sorted, comma-joined form
			// with no spaces; the method returns null when no group matches.
			if (entity.members.contentEquals(members)) {
				return entity;
			}
		}

		return null;
	}

	/**
	 * 模糊查询本地已经选择的组
	 * @param modelSources Collection<GroupEntity> 计算组名
	 * @param keyword String 要搜索的关键字
	 * @return Collection<GroupEntity> 搜索结果
	 */
	public static Collection<GroupEntity> searchGroups(Collection<GroupEntity> modelSources, String keyword) {
		Collection<GroupEntity> results = new LinkedList<>();
		// A null or empty keyword returns an empty result, not all groups.
		if (keyword == null || keyword.isEmpty()) {
			return results;
		}

		for (GroupEntity entity : modelSources) {
			if (entity == null) {
				continue;
			}
			// Each group is matched on "name(count)" and on its pinyin form, so a keyword such as
			// "(3" matches groups of 3 or 30 members. Null entries are skipped, and the results go
			// through sortGroups.
			final String label = entity.name + "(" + String.valueOf(entity.memberCount) + ")";
			final String pinyinLabel = PinyinUtils.getPinyin(entity.name) + "(" + String.valueOf(entity.memberCount) + ")";
			if (label.contains(keyword) || pinyinLabel.contains(keyword)) {
				results.add(entity);
			}
		}

		return sortGroups(results);
	}

}
