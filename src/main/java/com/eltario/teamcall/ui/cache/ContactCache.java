/*
 * Keeps the phone's address-book contacts in two static indexes: contactsById groups entries that
 * share a contact id into sets, and idsByTel maps each phone number to the ids that use it.
 * loadContacts runs the normal path. readLocalContacts normalizes the numbers, filterValidTels
 * drops short ones, and setContacts passes the rest to rebuildIndex, which clears and refills both
 * indexes. Phone locations are then loaded for the same numbers. getAllContacts, getFirstPerGroup
 * and findByTel copy data out of the indexes, while addContacts, replaceGroup and removeGroup edit
 * them in place; each of these six takes the class lock. groupAndSort, sortByKey, search,
 * distinctByTel and telsExcluding work only on the collections passed to them.
 */
package com.eltario.teamcall.ui.cache;

import android.content.Context;

import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactReader;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联系人缓存，用于缓存从本地手机通讯录读取的联系人
 */
public final class ContactCache {
    /**
     * 默认头像
    */
    private static final int[] avatarIcons = new int[] {
            R.drawable.img0,
            R.drawable.img2,
            R.drawable.img4,
            R.drawable.img1,
            R.drawable.img3,
            R.drawable.img4,
            R.drawable.img2,
            R.drawable.img0,
            R.drawable.img3,
            R.drawable.img1,
            R.drawable.img2,
            R.drawable.img0,
            R.drawable.img3,
            R.drawable.img1,
            R.drawable.img4,
            R.drawable.img2,
            R.drawable.img0
    };
    /**
     * Cursor for nextAvatar. It stays in 0..15 because every step is masked with 0B1111.
     */
    private static int avatarIndex = 0;
    public static int nextAvatar() {
        // Pre-increment, then keep the low four bits, so the cursor wraps from 15 to 0. Example:
        // 15 becomes 16, and 16 & 15 = 0. Successive calls return indexes 1, 2, …, 15, 0, 1, and
        // so on.
        avatarIndex = (++avatarIndex) & 0B1111;
        return avatarIcons[avatarIndex];
    }
    /**
     * Picks the same icon for an id every time by using its low four bits. Example: id 35 gives 35
     * & 15 = 3, which is img1. A negative id still yields 0..15, because the mask clears the sign
     * bits.
     */
    public static int avatarFor(long id) {
        return avatarIcons[(int)(id & 0B1111)];
    }

    public static int defaultAvatar() {
        return  avatarIcons[0];
    }

    /**
     * 过滤号码不合规的联系人
     * @param src
     * @return
     */
    public static Collection<ContactEntity> filterValidTels(ContactEntity[] src) {
        // Keeps the input order and returns a new list, leaving src untouched. A contact stays
        // only when RegexUtils accepts its tel.
        Collection<ContactEntity> dest = new LinkedList<>();
        for (ContactEntity contactEntity : src) {
            if (RegexUtils.isAtLeastSevenChars(contactEntity.tel))
                dest.add(contactEntity);
        }
        return dest;
    }

    /**
     * 读到联系人时，先存到缓存中
     * @param collection
     */
    public static synchronized void setContacts(Collection<ContactEntity> collection) {
        // A null collection is rejected before any cache state changes, so the previous indexes
        // survive.
        if (collection != null) {
            // 添加到缓存
            rebuildIndex(collection);
        } else {
            throw new NullPointerException("The param 'collection' cannot be null.");
        }
    }

    private static void loadPhoneLocations(Context context, Collection<ContactEntity> collection) {
        // Copies the numbers in iteration order into an array sized to the collection, then hands
        // the whole batch to PhoneLocationCache in one call.
        String[] tels = new String[collection.size()];
        Iterator<ContactEntity> iterator = collection.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            tels[i] = iterator.next().tel;
        }
        PhoneLocationCache.load(context, tels);
     }

    /**
     * 每组联系人中取一个：优先取号码属于当前用户的联系人；
     * 否则取组内最后遍历到的联系人，未取到用户号码时取组内第一个
     * @return
     */
    public static synchronized Collection<ContactEntity> getFirstPerGroup() {
        // 获取当前用户号码
        Set<String> userTelNos = UserPreferences.getUserTelNos();
        // Returns an empty list if contactsById is null. Otherwise it yields at most one entity
        // per id group.
        Collection<ContactEntity> list = new LinkedList<>();
        if (contactsById != null) {
            Iterator<Set<ContactEntity>> setIterator = contactsById.values().iterator();
            // candidate is reset for each group, so an empty group adds nothing.
            ContactEntity candidate = null;
            ContactEntity userContact = null;
            
            while (setIterator.hasNext()) {
                Set<ContactEntity> set = setIterator.next();
                candidate = null;
                Iterator<ContactEntity> contactIterator = set.iterator();
                while (contactIterator.hasNext()) {
                    ContactEntity contactEntity = contactIterator.next();
                    candidate = contactEntity;
                    // Without the user's numbers there is nothing to prefer, so the group's first
                    // entity is taken at once.
                    if (userTelNos == null)
                        break;
                    if (userTelNos.contains(contactEntity.tel)) {
                        userContact = contactEntity;
                        break;
                    }
                }

                // userContact is cleared after use so that a match in one group is not added again
                // for later groups.
                if (userContact != null) {
                    list.add(userContact);
                    userContact = null;
                } else if (candidate != null) {
                    list.add(candidate);
                }
            }
            
        }
        
        return list;
    }

    /**
     * 首字母+姓名排序
     * @param unsorted
     * @return 按首字母排序的列表
     */
    public static Collection<ContactEntity> groupAndSort(Collection<ContactEntity> unsorted) {
        // key:首字母，value：对应首字母的联系人
        Map<String, List<ContactEntity>> groupMap = new HashMap<String, List<ContactEntity>>(unsorted.size(), 1.0f);
        // Buckets contacts by the lowercased first pinyin letter of the name. The HashMap is sized
        // to the input with load factor 1.0, so it never rehashes, since there cannot be more keys
        // than contacts.
        for (ContactEntity contactEntity : unsorted) {
            String firstLetter = PinyinUtils.getFirstLetter(contactEntity.name).toLowerCase();
            if (!RegexUtils.isLetters(firstLetter)) {
                // Any non-letter initial shares the key "z#". It sorts after "z" because "z" is a
                // prefix of it, so that group always comes last. Example key order: "a", "m", "z",
                // "z#".
                firstLetter = "z#";
            }
            if (groupMap.containsKey(firstLetter)) {
                groupMap.get(firstLetter).add(contactEntity);
            } else {
                List<ContactEntity> list = new LinkedList<>();
                list.add(contactEntity);
                groupMap.put(firstLetter, list);
            }
        }

        Set<String> keys = groupMap.keySet();
        // 按首字母排序
        List<String> sortedKeys = new LinkedList<>();
        sortedKeys.addAll(keys);
        Collections.sort(sortedKeys);

        // 按群组划分好的联系人
        Collection<ContactEntity> sorted = new LinkedList<ContactEntity>();
        for (String k : sortedKeys) {
            List<ContactEntity> contactEntityList = groupMap.get(k);
            // Inside each letter group, contacts are ordered by full pinyin of the name. The
            // groups are then appended in key order.
            Collections.sort(contactEntityList, nameComparator);
            sorted.addAll(contactEntityList);
        }

        return sorted;
    }

    public static Collection<ContactEntity> sortByKey(Collection<ContactEntity> unsorted) {
        // Sorts a copy by ascending sortKey. Collections.sort is stable, so equal keys keep their
        // input order.
        List<ContactEntity> s = new LinkedList<>(unsorted);
        Collections.sort(s, keyComparator);
        return s;
    }

    /**
     * 读取联系人
     * @param context
     */
    public static synchronized void loadContacts(Context context) {
        // Indexing must come before the phone locations are loaded. Both use the same filtered
        // collection, so only numbers that passed the length check get location lookups.
        Collection<ContactEntity> collection = filterValidTels(readLocalContacts(context));
        setContacts(collection);
        loadPhoneLocations(context, collection);
    }

    /**
     * 读取联系人
     * @param context
     * @return
     */
    public static synchronized ContactEntity[] readLocalContacts(Context context) {
        // Reads through the application context. The entities returned by ContactReader are then
        // changed in place.
        ContactEntity[] contactEntities = ContactReader.readContacts(context.getApplicationContext());
        // 规范化电话号码
        for (ContactEntity c : contactEntities) {
            // Normalizing here makes later exact-string matches in idsByTel, findByTel and
            // distinctByTel compare the same number format.
            c.tel = RegexUtils.normalizePhone(c.tel);
        }
        return contactEntities;
    }

    /**
     * 从联系人中搜索
     * @param src
     * @param query
     * @return
     */
    public static Collection<ContactEntity> search(Collection<ContactEntity> src, String query) {
        Collection<ContactEntity> result = new LinkedList<ContactEntity>();
        // A null or empty query returns an empty list rather than every contact.
        if (query != null && !query.isEmpty()) {
            Iterator<ContactEntity> iterator = src.iterator();
            while (iterator.hasNext()) {
                ContactEntity contact = iterator.next();
                // Null entries are skipped. The query matches as a case-sensitive substring of the
                // name, the tel or the name's pinyin, and any one of these is enough.
                if (contact != null && (contact.name.contains(query) || contact.tel.contains(query) || PinyinUtils.getPinyin(contact.name).contains(query))) {
                    result.add(contact);
                }
            }
        }

        return result;
    }

    /**
     * Orders contacts by the full pinyin string of their names, so Chinese names sort
     * alphabetically by sound.
     */
    private static final Comparator<ContactEntity> nameComparator = new Comparator<ContactEntity>() {
        public int compare(ContactEntity lhs, ContactEntity rhs) {
            return PinyinUtils.getPinyin(lhs.name).compareTo(PinyinUtils.getPinyin(rhs.name));
        }
    };

    /**
     * Orders contacts by the numeric sortKey, smallest first.
     */
    private static final Comparator<ContactEntity> keyComparator = new Comparator<ContactEntity>() {
        public int compare(ContactEntity lhs, ContactEntity rhs) {
            return Long.compare(lhs.sortKey, rhs.sortKey);
        }
    };

    /**
     * Maps a contact id to all of its entities. The inner HashSets are not thread-safe, so changes
     * to them happen inside synchronized methods.
     */
    private static ConcurrentHashMap<Long, Set<ContactEntity>> contactsById = new ConcurrentHashMap<>(128, 0.8f);
    /**
     * Reverse index from a tel string to the ids whose entities carry it. One number can belong to
     * several ids.
     */
    private static ConcurrentHashMap<String, Set<Long>> idsByTel = new ConcurrentHashMap<>(128, 0.8f);

    /**
     * Throws NullPointerException for a null collection, and also for a null entity, which stops
     * the rebuild partway through.
     */
    private static synchronized void rebuildIndex(Collection<ContactEntity> collection) {
        if (collection != null) {
            if (contactsById != null) {
                contactsById.clear();
                for (ContactEntity entity : collection) {
                    if (entity != null) {
                        // Each entity gets the avatar derived from its id, as in avatarFor, and is
                        // marked as not the user before it is grouped.
                        entity.avatarResId = avatarIcons[(int)(entity.id & 0B1111)];
                        entity.setUser(false);
                        // Entities with the same id are merged into one set. A new set starts with
                        // capacity 2 because most ids hold only a few numbers.
                        if (contactsById.containsKey(entity.id))
                            contactsById.get(entity.id).add(entity);
                        else {
                            Set<ContactEntity> set = new HashSet<>(2, 1.0f);
                            set.add(entity);
                            contactsById.put(entity.id, set);
                        }
                    } else
                        throw new NullPointerException("entity can not be null!");
                }
            } else {
                // When the map is absent, it is created sized to the collection with load factor
                // 0.86.
                contactsById = new ConcurrentHashMap<>(collection.size(), 0.86f);
                for (ContactEntity entity : collection) {
                    if (entity != null) {
                        entity.avatarResId = avatarIcons[(int)(entity.id & 0B1111)];
                        entity.setUser(false);
                        if (contactsById.containsKey(entity.id))
                            contactsById.get(entity.id).add(entity);
                        else {
                            Set<ContactEntity> set = new HashSet<>(2, 1.0f);
                            set.add(entity);
                            contactsById.put(entity.id, set);
                        }
                    } else
                        throw new NullPointerException("entity can not be null!");
                }
            }

            // The tel index is rebuilt only after contactsById, from the same collection, so every
            // id it stores has a group.
            if (idsByTel != null) {
                idsByTel.clear();
                for (ContactEntity entity : collection) {
                    // A number shared by several contacts collects all of their ids. Example: two
                    // ids with the same tel give one key with a two-element set.
                    if (idsByTel.containsKey(entity.tel))
                        idsByTel.get(entity.tel).add(entity.id);
                    else {
                        Set<Long> set = new HashSet<>(2);
                        set.add(entity.id);
                        idsByTel.put(entity.tel, set);
                    }
                }
            } else {
                idsByTel = new ConcurrentHashMap<>(collection.size(), 0.86f);
                for (ContactEntity entity : collection) {
                    if (idsByTel.containsKey(entity.tel))
                        idsByTel.get(entity.tel).add(entity.id);
                    else {
                        Set<Long> set = new HashSet<>(2);
                        set.add(entity.id);
                        idsByTel.put(entity.tel, set);
                    }
                }
            }
        } else
            throw new NullPointerException("collection can not be null!");
    }

    public static synchronized Collection<ContactEntity> getAllContacts() {
        // Flattens every group into a new list. Changes to the returned list do not alter the
        // cache.
        Collection<ContactEntity> contacts = new LinkedList<>();
        if (contactsById != null) {
            Iterator<Set<ContactEntity>> groupIterator = contactsById.values().iterator();
            while (groupIterator.hasNext()) {
                contacts.addAll(groupIterator.next());
            }
        }
        return contacts;
    }

    public static Collection<ContactEntity> getContactsFor(long id) {
        // Returns a copy of the group for id, or an empty list if the id is unknown.
        Collection<ContactEntity> contacts = new LinkedList<>();
        if (contactsById != null && contactsById.containsKey(id))
            contacts.addAll(contactsById.get(id));
        return contacts;
    }

    public static synchronized ContactEntity findByTel(String tel) {
        // A null or empty tel is rejected with NullPointerException instead of returning null.
        if (tel == null || tel.isEmpty())
            throw new NullPointerException("tel can not be null or empty!");
        else if (idsByTel != null && contactsById != null && idsByTel.containsKey(tel))
        {
            Set<Long> ids = idsByTel.get(tel);
            if (ids != null && ids.size() > 0) {
                // Walks each id that carries this tel and returns the first entity whose tel
                // matches exactly. HashSet order is unspecified, so when several ids share the
                // number, any one of them may be returned.
                for (Long id : ids) {
                    Set<ContactEntity> group = contactsById.get(id);
                    if (group != null) {
                        for (ContactEntity entity : group) {
                            if (entity.tel.contentEquals(tel))
                                return entity;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static synchronized boolean replaceGroup(long key, Set<ContactEntity> value) {
        // replace only acts on an existing key, so this returns false for an unknown id. Only
        // contactsById changes.
        return contactsById != null && contactsById.replace(key, value) != null;
    }

    public static synchronized boolean removeGroup(long key) {
        // Returns true only if a group existed and was removed.
        return contactsById != null && contactsById.remove(key) != null;
    }

    public static boolean containsContact(ContactEntity entity) {
        if (entity == null)
            throw new NullPointerException();
        // Finds the group by the entity's id, then checks membership in that set, so an equal
        // entity filed under another id is not found.
        return contactsById != null && contactsById.containsKey(entity.id) && contactsById.get(entity.id).contains(entity);
    }

    public static synchronized boolean addContacts(long id, Collection<ContactEntity> list) {
        boolean added = false;

        // Merges into the existing group or stores a new HashSet copy of the list, then indexes
        // the numbers. This returns true even for an empty list.
        if (list != null && contactsById != null) {
            // 加入到缓存 contactsById 中
            if (contactsById.containsKey(id))
                contactsById.get(id).addAll(list);
            else
                contactsById.put(id, new HashSet<>(list));
            indexByTel(list);
            added = true;
        }

        return added;
    }

    private static synchronized void indexByTel(Collection<ContactEntity> contacts) {
        // Null entities are skipped here, unlike in rebuildIndex. Each number gains the entity's
        // id in the reverse index.
        for (ContactEntity entity : contacts) {
            if (entity != null) {
                if (idsByTel.containsKey(entity.tel))
                    idsByTel.get(entity.tel).add(entity.id);
                else {
                    Set<Long> set = new HashSet<>();
                    set.add(entity.id);
                    idsByTel.put(entity.tel, set);
                }
            }
        }
    }

    public static Collection<ContactEntity> distinctByTel(Collection<ContactEntity> collection) {
        Collection<ContactEntity> distinct = new LinkedList<>();
        Set<String> tels = new HashSet<>();
        // Set.add returns false for a tel already seen, so the first contact with each number is
        // kept in its original order. Example: A(123), B(456), C(123) gives A and B.
        for (ContactEntity entity : collection) {
            if (tels.add(entity.tel))
                distinct.add(entity);
        }

        return distinct;
    }

    public static String[] telsExcluding(Collection<ContactEntity> contacts, Collection<String> excludes) {
        Collection<String> tels = new LinkedList<>();
        for (ContactEntity entity : contacts) {
            // Null or empty numbers are dropped before exclusion.
            if (entity.tel != null && !entity.tel.isEmpty())
                tels.add(entity.tel);
        }

        // removeAll drops every occurrence of an excluded number. Duplicates that are not excluded
        // stay in the result.
        tels.removeAll(excludes);

        return tels.toArray(new String[tels.size()]);
    }

}
