/*
 * Lets the user pick contacts for a call or a group. Device contacts are shown with a first-letter
 * index, saved groups can be opened to pick their members, and picks appear as removable avatar
 * chips in a horizontal strip. Picks live in two maps. lockedContacts is filled from the launching
 * intent plus the logged-in user and cannot be removed here; newlyAddedContacts is toggled by
 * taps, and the list adapter reads both maps. displayedContacts, positionMap and letterIndex are
 * rebuilt together whenever the list source changes, and viewMode with inSubView decides which
 * list is on screen. On confirm, the picks go back as a result or on to ConfPrepareActivity,
 * depending on which screen launched this one.
 */
package com.eltario.teamcall.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.sms.MessageSender;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.db.meta.GroupEntity;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.adapter.GroupNavAdapter;
import com.eltario.teamcall.ui.adapter.SelectContactAdapter;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.dialogs.HomeFragment;
import com.eltario.teamcall.ui.dialogs.LoginPromptDialogFragment;
import com.eltario.teamcall.ui.dialogs.MeetingCreateActivity;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.base.permissions.PermissionsActivity;
import com.eltario.teamcall.ui.customview.CircleImageView;
import com.eltario.teamcall.ui.customview.FirstLetterListView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 选择联系人
 */
public class SelectContactActivity extends BasicActivity {
    /**
     * Read once, when the class is initialized, from the configuration of the number logged in at
     * that moment. Being static, it keeps that value for the rest of the process even if another
     * number logs in later.
     */
    private static final int maxMemberCount = UserPreferences.getConfMaxMembers(UserPreferences.getLoginTel());
    /**
     * Limit on picks. The count always includes the locked contacts, and the current user is
     * locked when logged in.
     */
    private static final int maxSelectable = maxMemberCount;

    /**
     * 搜索编辑框
     */
    private EditText searchEdit;
    /**
     * One listener is shared by every chip. Each chip carries its contact's tel as its tag, and
     * removeChip uses that tel as the key into chipViews and the selection maps.
     */
    private View.OnClickListener chipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeChip((String) v.getTag());
        }
    };

    /**
     * viewMode0: 联系人列表
     * viewMode1: 群组列表
     * viewMode2: 群组成员列表
     */
    private int viewMode = 0;
    /**
     * Chip views keyed by tel, so removeChip can find and detach the exact view for a contact.
     * addChip and removeChip keep this map in step with memberContainer's children.
     */
    private Map<String, View> chipViews = new HashMap<>(maxSelectable);

    /**
     * 标题栈
     */
    private Stack<String> titleStack = new Stack<>();

    /**
     * 初始选中联系人
     */
    private Map<String, ContactEntity> lockedContacts = new HashMap<>(maxSelectable);

    /**
     * 选中联系人
     */
    private Map<String, ContactEntity> newlyAddedContacts = new HashMap<>(maxSelectable);

    /**
     * 标题文字
     */
    private TextView titleText;

    /**
     * 确定
     */
    private TextView confirmText;

    /**
     * 取消
     */
    private TextView leftNavText;
    /**
     * The strip of picked chips; memberContainer is its content row. Both addChip and removeChip
     * scroll it fully right so the newest chip stays in view.
     */
    private HorizontalScrollView selectedScroll;
    private LinearLayout memberContainer;

    /**
     * 联系人列表
     */
    protected ListView contactListView = null;

    /**
     * 联系人适配器
     */
    private SelectContactAdapter contactAdapter = null;

    /**
     * "侧栏右侧快速索引显示"
     */
    protected FirstLetterListView letterListView;

    /**
     * 字符索引
     */
    private Map<String, Integer> letterIndex = new HashMap<>(28);

    /**
     * 根据电话号码索引位置
     */
    private Map<String, Integer> positionMap = new HashMap<>();

    /**
     * Tel of the last tapped contact. When the search box becomes empty, the watcher scrolls the
     * list to this contact through positionMap and then resets the key to empty.
     */
    private String pendingScrollKey = "";
    /**
     * The rows the contact adapter shows. The adapter is built on this same list instance, so
     * every change is a clear and addAll followed by notifyDataSetChanged, never a new list.
     */
    private final List<ContactEntity> displayedContacts = new ArrayList<>();
    /**
     * Groups shown by the group adapter, either all of GroupCache.groups or a search result from
     * them. Whether it is empty also decides if the contact list gets a second header row for
     * groups.
     */
    private List<GroupEntity> groups = new ArrayList<>(GroupCache.groups.size());
    private GroupNavAdapter groupAdapter;
    private ListView groupListView;
    /**
     * Sorted members of the group opened last, including the current user when logged in. A search
     * inside a group filters this list, and an empty search restores it.
     */
    private final List<ContactEntity> groupMembers = new ArrayList<>(maxMemberCount);
    /**
     * True while the group list or a group's members are shown. In that state there are no header
     * rows, so every tap in the contact list toggles a contact.
     */
    private boolean inSubView = false;

    /**
     * Bottom buttons are shown only when launched from MeetingCreateActivity. They are enabled or
     * disabled together with the confirm text, depending on whether anything is picked.
     */
    private View bottomButtonFirst;
    private View bottomButtonSecond;
    private LinearLayout bottomButtonFrame;

    /**
     * 启动当前界面的调用者
     */
    private String launchActivityName;

    /**
     * 导航栏标题
     */
    private String titleName;

    /**
     * 当前用户
     */
    private ContactEntity selfContact = null;

    /**
     * Only locked contacts get chips here, in the order ContactCache.sortByKey returns them. This
     * runs last in setupUi, after the views and maps are ready.
     */
    private void showInitialSelected() {
        for (ContactEntity ele : ContactCache.sortByKey(lockedContacts.values())) {
            addChip(ele);
        }
    }

    /**
     * Builds one chip for a contact and appends it to the strip. The chip is registered in
     * chipViews under the contact's tel.
     */
    private void addChip(final ContactEntity contact) {
        // Inflated with a null parent, so the root's layout params from the XML are not applied
        // against memberContainer.
        View v = LayoutInflater.from(getHostContext()).inflate(R.layout.activity_selected_contact_layout, null);
        TextView nameLetterText = (TextView) v.findViewById(R.id.activity_selected_contact_layout_name_letter);
        CircleImageView imageView = (CircleImageView) v.findViewById(R.id.activity_selected_contact_layout_img);
        // An empty photoUri has two cases. For the login number the stored header image is shown,
        // with avatarResId as the fallback and no letter. For anyone else avatarResId is shown
        // with shortName over it.
        if (contact.photoUri.isEmpty()) {
            // 可能是用户自身
            if (contact.tel.contentEquals(UserPreferences.getLoginTel())) {
                nameLetterText.setVisibility(View.GONE);
                Bitmap head = UserBootstrap.loadHeaderImage(getApplicationContext(), UserPreferences.getLoginTel());
                if (head != null) {
                    imageView.setImageBitmap(head);
                } else {
                    imageView.setImageResource(contact.avatarResId);
                }
            } else {
                imageView.setImageResource(contact.avatarResId);
                nameLetterText.setText(contact.shortName);
            }
        } else {
            // With a photoUri, the photo is decoded from the contacts provider. A null bitmap or
            // any exception falls back to avatarResId with shortName, and the stream is closed in
            // finally either way.
            InputStream inputStream = null;
            try {
                inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), Uri.parse(contact.photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    nameLetterText.setVisibility(View.GONE);
                } else {
                    imageView.setImageResource(contact.avatarResId);
                    nameLetterText.setText(contact.shortName);
                }
            } catch (Exception e) {
                imageView.setImageResource(contact.avatarResId);
                nameLetterText.setText(contact.shortName);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // The tag is the tel that chipClickListener hands to removeChip.
        v.setTag(contact.tel);
        v.setOnClickListener(chipClickListener);
        memberContainer.addView(v);
        chipViews.put(contact.tel, v);

        // The scroll is posted with a delay rather than done at once, since the chip added above
        // is only laid out on a later pass and the strip's full width is not known yet.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 50);
    }

    /**
     * 删除头像
     */
    private void removeChip(String number) {
        // Taps on locked chips are ignored, and a tel found in neither map does nothing; only
        // newly added contacts can be removed here.
        if (!lockedContacts.containsKey(number)) {
            if (newlyAddedContacts.containsKey(number)) {
                newlyAddedContacts.remove(number);
                contactAdapter.notifyDataSetChanged();
                memberContainer.removeView(chipViews.remove(number));
                // The count covers both maps. With the user locked and two new picks, removing one
                // leaves 1 + 1 = 2 and the label reads 确定(2). The zero branch is reached only when
                // nothing is locked.
                int currentSelected = newlyAddedContacts.size() + lockedContacts.size();
                if (currentSelected == 0) {
                    confirmText.setText("确定");
                    confirmText.setTextColor(Color.parseColor("#adadad"));
                    confirmText.setEnabled(false);
                    // The bottom buttons follow the confirm state only while their frame is
                    // visible, which setupUi makes true just for the MeetingCreateActivity
                    // launcher.
                    if (bottomButtonFrame != null && bottomButtonFrame.getVisibility() == View.VISIBLE) {
                        bottomButtonFrame.setEnabled(false);
                        bottomButtonFirst.setEnabled(false);
                        bottomButtonSecond.setEnabled(false);
                    }
                } else {
                    confirmText.setText("确定(" + String.valueOf(currentSelected) + ")");
                    confirmText.setTextColor(Color.parseColor("#794cff"));
                    confirmText.setEnabled(true);
                    if (bottomButtonFrame != null && bottomButtonFrame.getVisibility() == View.VISIBLE) {
                        bottomButtonFrame.setEnabled(true);
                        bottomButtonFirst.setEnabled(true);
                        bottomButtonSecond.setEnabled(true);
                    }
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 50);
            }
        }
    }

    /**
     * 选择联系人
     *
     * @param contactEntity 联系人信息
     */
    private void toggleContact(ContactEntity contactEntity) {
        // Despite its name, tel holds the current search text. It is cleared after each pick so
        // the list goes back to the full or group list.
        String tel = searchEdit.getText().toString().trim();
        try {
            if (contactEntity != null) {
                // Set before the lock check, so even a tap on a locked contact makes the list
                // scroll back to that contact once the search is cleared below.
                pendingScrollKey = contactEntity.tel;
                if (!lockedContacts.containsKey(contactEntity.tel)) {
                    int currentSelected;
                    if (newlyAddedContacts.containsKey(contactEntity.tel)) {
                        // removeChip takes the contact out of newlyAddedContacts and already
                        // updates the label. The label code below runs again with the same count.
                        removeChip(contactEntity.tel);
                        currentSelected = newlyAddedContacts.size() + lockedContacts.size();
                    } else {
                        // The limit counts both maps before adding. With maxSelectable 8, one
                        // locked user and seven picks, 1 + 7 = 8 blocks the next pick and shows
                        // the tip instead.
                        if (newlyAddedContacts.size() + lockedContacts.size() >= maxSelectable) {
                            showMaxLimitTip();
                            return;
                        }
                        contactEntity.setUpdateTime(System.currentTimeMillis());
                        newlyAddedContacts.put(contactEntity.tel, contactEntity);
                        currentSelected = newlyAddedContacts.size() + lockedContacts.size();
                        addChip(contactEntity);
                    }
                    contactAdapter.notifyDataSetChanged();
                    if (currentSelected == 0) {
                        confirmText.setText("确定");
                        confirmText.setTextColor(Color.parseColor("#adadad"));
                        confirmText.setEnabled(false);
                        if (bottomButtonFrame != null && bottomButtonFrame.getVisibility() == View.VISIBLE) {
                            bottomButtonFrame.setEnabled(false);
                            bottomButtonFirst.setEnabled(false);
                            bottomButtonSecond.setEnabled(false);
                        }
                    } else {
                        confirmText.setText("确定(" + String.valueOf(currentSelected) + ")");
                        confirmText.setTextColor(Color.parseColor("#794cff"));
                        confirmText.setEnabled(true);
                        if (bottomButtonFrame != null && bottomButtonFrame.getVisibility() == View.VISIBLE) {
                            bottomButtonFrame.setEnabled(true);
                            bottomButtonFirst.setEnabled(true);
                            bottomButtonSecond.setEnabled(true);
                        }
                    }
                }
                // Clearing a non-empty search fires searchWatcher at once. The watcher rebuilds
                // the list and scrolls to pendingScrollKey.
                if (!tel.isEmpty()) {
                    searchEdit.setText("");
                }
            }
        } catch (Exception e) {
            if (!tel.isEmpty()) {
                searchEdit.setText("");
            }
            LogUtil.error(e);
        }
    }

    /**
     * 显示联系人个数限制Tip
     */
    private void showMaxLimitTip() {
        // Group screens get a group-size message; every other launcher gets a call-size message.
        if (launchActivityName.contentEquals(GroupCreateActivity.class.getSimpleName()) ||
                launchActivityName.contentEquals(GroupDetailsActivity.class.getSimpleName())) {
            showToast("群组成员最多支持" + String.valueOf(maxMemberCount) + "人");
        } else {
            showToast("最多支持" + String.valueOf(maxMemberCount) + "人一起通话");
        }
    }


    /**
     * True once this screen has asked for the contacts permission: a refusal is not asked again on
     * the restart that closing the permission screen brings, which would ask on and on.
     */
    private boolean contactsPermissionAsked = false;

    /**
     * Contacts are reread each time the screen comes back to the front with READ_CONTACTS granted.
     * 13106 is the request code that onActivityResult matches for the permission screen's answer.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else if (!contactsPermissionAsked) {
            contactsPermissionAsked = true;
            PermissionsActivity.startForResult(this, 13106, android.Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * Set to false while a new-contact result from request 13107 is applied; loadContacts does
     * nothing while it is false.
     */
    private boolean contactsLoadEnabled = true;

    /**
     * 载入联系人
     */
    private void loadContacts() {
        if (contactsLoadEnabled) {
            // A read still running is disposed first, so an older read cannot apply its result
            // after a newer one.
            if (loadDisposable != null) {
                if (!loadDisposable.isDisposed()) {
                    loadDisposable.dispose();
                }
                loadDisposable = null;
            }

            // The read and the tel filter run on an io thread. There is no observeOn, so the
            // consumer runs off the main thread too: only ContactCache.setContacts runs there, and
            // all view work is handed to post.
            loadDisposable = Observable.create(new ObservableOnSubscribe<Collection<ContactEntity>>() {
                @Override
                public void subscribe(ObservableEmitter<Collection<ContactEntity>> e) throws Exception {
                    e.onNext(ContactCache.filterValidTels(
                            ContactCache.readLocalContacts(getHostContext().getApplicationContext()))
                    );
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Consumer<Collection<ContactEntity>>() {
                @Override
                public void accept(Collection<ContactEntity> collection) throws Exception {
                    applyContacts(collection);
                }

                public void applyContacts(Collection<ContactEntity> collection) {
                    ContactCache.setContacts(collection);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            displayedContacts.clear();
                            // positionMap is built from the full sorted list here, before the
                            // branches below may replace displayedContacts with group members.
                            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
                            int size = displayedContacts.size();
                            positionMap.clear();
                            for (int i = 0; i < size; i++) {
                                positionMap.put(displayedContacts.get(i).tel, i);
                            }
                            // In a group's member view, each member is looked up again in the
                            // fresh cache so names and stranger flags follow the reread contacts.
                            // Numbers that are still unknown become strangers that show the tel as
                            // their name.
                            if (inSubView) {
                                if (viewMode == 2) {
                                    List<ContactEntity> tempList = new LinkedList<>();
                                    for (ContactEntity e : groupMembers) {
                                        ContactEntity contactEntity = ContactCache.findByTel(e.tel);
                                        if (contactEntity != null) {
                                            contactEntity.setStranger(false);
                                        } else {
                                            contactEntity = new ContactEntity(e.tel, e.tel);
                                            contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.avatarKey));
                                            contactEntity.setStranger(true);
                                        }
                                        tempList.add(contactEntity);
                                    }
                                    groupMembers.clear();
                                    groupMembers.addAll(ContactCache.groupAndSort(tempList));
                                    displayedContacts.clear();
                                    displayedContacts.addAll(groupMembers);
                                    int size1 = displayedContacts.size();
                                    positionMap.clear();
                                    for (int i = 0; i < size1; i++) {
                                        positionMap.put(displayedContacts.get(i).tel, i);
                                    }
                                    updateLetterIndex(displayedContacts);
                                    contactAdapter.setHeaderCount(0);
                                    contactAdapter.notifyDataSetChanged();
                                    groupListView.setVisibility(View.GONE);
                                    letterListView.setVisibility(View.VISIBLE);
                                } else if (viewMode == 1) {
                                    groupListView.setVisibility(View.VISIBLE);
                                    letterListView.setVisibility(View.GONE);
                                }
                            } else {
                                // Otherwise the screen falls back to the plain contact list. It
                                // gets two header rows when groups exist and one when there are
                                // none.
                                inSubView = false;
                                leftNavText.setText("取消");
                                viewMode = 0;
                                groupListView.setVisibility(View.GONE);
                                displayedContacts.clear();
                                displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
                                updateLetterIndex(displayedContacts);
                                contactAdapter.setHeaderCount(groups.size() > 0 ? 2 : 1);
                                contactAdapter.notifyDataSetChanged();
                                letterListView.setVisibility(View.VISIBLE);
                            }
                            if (contactAdapter != null) {
                                contactAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

                // Errors from the read are only logged, and the list keeps its previous contents.
                public void handleError(Throwable throwable) {
                    LogUtil.error(throwable);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13106 is the permission request from onRestart; 13107 is the create-contact screen,
        // opened from header row 0.
        if (requestCode == 13106) {
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                loadContacts();
            } else {
                showLongToast("无联系人权限，请在设置中开启联系人权限");
            }
        } else if (requestCode == 13107) {
            contactsLoadEnabled = false;
            // 新建联系人回调
            if (resultCode == RESULT_OK) {
                // The new contact comes back as a parcelable under newly_created_contacts. The
                // list is then rebuilt from ContactCache.getAllContacts as the cache stands at
                // this point.
                if (data != null && data.hasExtra("newly_created_contacts")) {
                    ContactEntity createdData = data.getParcelableExtra("newly_created_contacts");
                    if (createdData != null) {
                        displayedContacts.clear();
                        displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
                        int size = displayedContacts.size();
                        positionMap.clear();
                        for (int i = 0; i < size; i++) {
                            positionMap.put(displayedContacts.get(i).tel, i);
                        }
                        updateLetterIndex(displayedContacts);
                        // The list shows the new contact whether or not it can be picked below.
                        contactAdapter.notifyDataSetChanged();
                        // The new contact is picked automatically unless it is already picked or
                        // locked. toggleContact may still refuse it at the limit, and then shows
                        // the tip.
                        if (!newlyAddedContacts.containsKey(createdData.tel) && !lockedContacts.containsKey(createdData.tel)) {
                            toggleContact(createdData);
                        }
                        // The scroll target is the new contact's row plus the header rows: index 5
                        // with 2 headers selects row 7.
                        pendingScrollKey = createdData.tel;
                        if (positionMap.containsKey(pendingScrollKey)) {
                            contactListView.setSelection(positionMap.get(pendingScrollKey) + contactAdapter.getHeaderCount());
                            pendingScrollKey = "";
                        }
                    }
                }
            }
            contactsLoadEnabled = true;
        }
    }

    private String searchText = "";
    private SimpleTextWatcher searchWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed text is compared with the last applied text, so adding or removing spaces at
            // either end triggers no rebuild.
            String tmp = s.toString().trim();
            if (!searchText.contentEquals(tmp)) {
                searchText = tmp;
                // In the group list (viewMode 1) the text filters groups. In the contact list and
                // in a group's member list it filters contacts.
                if (viewMode != 1) {
                    contactAdapter.setKeyword(searchText);
                    if (searchText.isEmpty()) {
                        if (inSubView) {
                            displayedContacts.clear();
                            displayedContacts.addAll(groupMembers);
                        } else {
                            displayedContacts.clear();
                            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
                        }
                        updateLetterIndex(displayedContacts);
                        contactAdapter.notifyDataSetChanged();
                        // A pending scroll happens only on an empty search. After a pick cleared
                        // the search, the list jumps to that contact's positionMap index plus the
                        // header rows. The key is then reset so later clears do not jump again.
                        if (positionMap.containsKey(pendingScrollKey)) {
                            contactListView.setSelection(positionMap.get(pendingScrollKey) + contactAdapter.getHeaderCount());
                            pendingScrollKey = "";
                        }
                    } else {
                        // Inside a group, only groupMembers are searched; otherwise all cached
                        // contacts are. Both results are grouped and sorted before display.
                        if (inSubView) {
                            displayedContacts.clear();
                            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.search(groupMembers, searchText)));
                        } else {
                            displayedContacts.clear();
                            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.search(ContactCache.getAllContacts(), searchText)));
                        }
                        updateLetterIndex(displayedContacts);
                        contactAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The group adapter gets the keyword. The groups list is refilled from
                    // GroupCache.groups, either whole or filtered through GroupCache.searchGroups.
                    groupAdapter.setKeyword(searchText);
                    if (searchText.isEmpty()) {
                        groups.clear();
                        groups.addAll(GroupCache.groups);
                        groupAdapter.notifyDataSetChanged();
                    } else {
                        groups.clear();
                        groups.addAll(GroupCache.searchGroups(GroupCache.groups, searchText));
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * 更新侧栏索引
     *
     * @param currentData 联系人
     */
    private void updateLetterIndex(List<ContactEntity> currentData) {
        // This records, for each first letter, the list position of its first row, shifted by the
        // header count. For example, with 2 headers and names starting A, A, B, you get A→2 and
        // B→4. Names whose first letter is not a letter go under "#".
        letterIndex.clear();
        // The adapter's current header count is added to every stored position, so the index
        // points at list rows, not at displayedContacts indexes.
        int headerCount = contactAdapter.getHeaderCount();
        for (int i = 0; i < currentData.size(); i++) {
            String currentStr = PinyinUtils.getFirstLetter(currentData.get(i).name);
            if (!RegexUtils.isLetters(currentStr)) {
                currentStr = "#";
            }
            // The sentinel marks the first row, which has no previous row, so the first row's
            // letter is always recorded.
            String previousStr = "preview_str_is_empty";
            if (i - 1 >= 0) {
                previousStr = PinyinUtils.getFirstLetter(currentData.get(i - 1).name);
            }
            // The sentinel is kept as is rather than turned into "#", so a first row under "#" is
            // still recorded.
            if (!previousStr.contentEquals("preview_str_is_empty") && !RegexUtils.isLetters(previousStr)) {
                previousStr = "#";
            }
            if (!currentStr.equalsIgnoreCase(previousStr))// 比较前一个和当前的首字母是否相同（忽略大小写），不同则记录该字母的位置
            {
                // Keys are upper-cased, and the letter bar lookup in setupUi upper-cases too, so
                // either case matches.
                letterIndex.put(currentStr.toUpperCase(), i + headerCount);
            }
        }
    }

    /**
     * Holds the running contact read so loadContacts can replace it and onDestroy can dispose it.
     */
    private Disposable loadDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found first, then the selection state is built, and only then does setupUi,
        // which needs both, run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        findViews();
        initData(savedInstanceState);
        // initData finishes a screen opened without its extras: it has no UI to set up.
        if (isFinishing()) {
            return;
        }
        setupUi();
    }

    public void findViews() {
        titleText = (TextView) findViewById(R.id.multi_activity_select_contacts_nav_top_center);
        confirmText = (TextView) findViewById(R.id.multi_activity_select_contacts_nav_top_right);
        leftNavText = (TextView) findViewById(R.id.multi_activity_select_contacts_nav_top_left);
        selectedScroll = (HorizontalScrollView) findViewById(R.id.select_contact_scroll);
        memberContainer = (LinearLayout) findViewById(R.id.select_contact_member);
        searchEdit = (EditText) findViewById(R.id.multi_activity_select_contacts_edit);
        // The watcher is attached here, but it reads contactAdapter and groupAdapter, which
        // setupUi creates later.
        searchEdit.addTextChangedListener(searchWatcher);
        contactListView = (ListView) findViewById(R.id.multi_activity_select_contacts_list);
        groupListView = (ListView) findViewById(R.id.multi_activity_select_contacts_group_list);
        bottomButtonFrame = (LinearLayout) findViewById(R.id.multi_activity_select_contacts_bottom_btn_frame);
        bottomButtonFirst = findViewById(R.id.multi_activity_select_contacts_bottom_btn_1);
        bottomButtonSecond = findViewById(R.id.multi_activity_select_contacts_bottom_btn_2);
        letterListView = (FirstLetterListView) findViewById(R.id.multi_activity_select_contacts_letter_list);
    }

    /**
     * Builds the selection state: from the intent extras on first entry, or from the saved bundle
     * after a restore.
     */
    private void initData(Bundle savedInstanceState) {
        // 设置当前用户
        if (UserPreferences.isAuth()) {
            // A logged-in user becomes a locked contact named 我 on first entry, so the confirm
            // count starts at 1 and the user's chip cannot be removed.
            selfContact = new ContactEntity("我", UserPreferences.getLoginTel());
            selfContact.setAvatar(R.mipmap.info_user_my_pho);
            selfContact.setStranger(false);
            selfContact.setUpdateTime(0L);
        }
        if (savedInstanceState == null) {// 第一次进入
            displayedContacts.clear();
            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
            int size = displayedContacts.size();
            positionMap.clear();
            for (int i = 0; i < size; i++) {
                positionMap.put(displayedContacts.get(i).tel, i);
            }
            groups.clear();
            groups.addAll(GroupCache.groups);
            lockedContacts.clear();
            newlyAddedContacts.clear();
            titleStack.clear();
            // 当前登录用户必须添加到已选择联系人列表
            if (selfContact != null) {
                lockedContacts.put(selfContact.tel, selfContact);
            }

            // 接收传参
            if (getIntent() != null && getIntent().hasExtra("picked") && getIntent().hasExtra("mLaunchActivityExtra") && getIntent().hasExtra("title_name")) {
                launchActivityName = getIntent().getStringExtra("mLaunchActivityExtra");
                titleName = getIntent().getStringExtra("title_name");
                titleStack.push(titleName);
                // Contacts passed in as picked become locked: they show as chosen but cannot be
                // removed on this screen.
                List<ContactEntity> tempList = getIntent().getParcelableArrayListExtra("picked");
                if (tempList != null && tempList.size() > 0) {
                    for (ContactEntity ele : tempList) {
                        lockedContacts.put(ele.tel, ele);
                    }
                }
            } else {
                showToast("无法选择联系人");
                if (!isFinishing()) {
                    finish();
                }
            }
        } else {
            // A restore does not refill titleStack, and it reads locks and picks from the saved
            // bundle, not from the intent. The self contact comes back through the saved locked
            // list.
            displayedContacts.clear();
            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
            int size = displayedContacts.size();
            positionMap.clear();
            for (int i = 0; i < size; i++) {
                positionMap.put(displayedContacts.get(i).tel, i);
            }
            groups.clear();
            groups.addAll(GroupCache.groups);
            lockedContacts.clear();
            newlyAddedContacts.clear();
            launchActivityName = savedInstanceState.getString("mLaunchActivityExtra");
            titleName = savedInstanceState.getString("mTitleExtra");
            List<ContactEntity> tempList = savedInstanceState.getParcelableArrayList("notClickable");
            List<ContactEntity> newConList = savedInstanceState.getParcelableArrayList("newlyAdded");
            if (tempList != null && tempList.size() > 0) {
                for (ContactEntity ele : tempList) {
                    lockedContacts.put(ele.tel, ele);
                }
            }
            if (newConList != null && newConList.size() > 0) {
                for (ContactEntity ele : newConList) {
                    newlyAddedContacts.put(ele.tel, ele);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones initData reads back when savedInstanceState is not null.
        outState.putString("mLaunchActivityExtra", launchActivityName);
        outState.putString("mTitleExtra", titleName);
        outState.putParcelableArrayList("notClickable", new ArrayList<>(lockedContacts.values()));
        outState.putParcelableArrayList("newlyAdded", new ArrayList<>(newlyAddedContacts.values()));
    }

    private void setupUi() {
        // Reads titleName, lockedContacts and launchActivityName set by initData, then creates the
        // adapters the search watcher uses.
        titleText.setText(titleName);
        if (lockedContacts.size() > 0) {
            confirmText.setEnabled(true);
            // With only the user locked, the label reads 确定(1).
            confirmText.setText("确定(" + lockedContacts.size() + ")");
            confirmText.setTextColor(Color.parseColor("#794cff"));
        } else {
            confirmText.setEnabled(false);
            confirmText.setText("确定");
            confirmText.setTextColor(Color.parseColor("#adadad"));
        }
        // 底部操作按钮
        if (launchActivityName.contentEquals(MeetingCreateActivity.class.getSimpleName())) {
            // Only a MeetingCreateActivity launch shows the bottom buttons; other launchers
            // confirm through the top-right text alone.
            bottomButtonFrame.setVisibility(View.VISIBLE);
            if (lockedContacts.size() > 0) {
                bottomButtonFrame.setEnabled(true);
                bottomButtonFirst.setEnabled(true);
                bottomButtonSecond.setEnabled(true);
            } else {
                bottomButtonFrame.setEnabled(false);
                bottomButtonFirst.setEnabled(false);
                bottomButtonSecond.setEnabled(false);
            }
            bottomButtonFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggleContact caps only new picks. This check also catches a count already
                    // above the limit because of locked contacts passed in through the intent.
                    int currentSelected = lockedContacts.size() + newlyAddedContacts.size();
                    if (currentSelected == 0) {
                        showToast("没有选择联系人");
                    } else if (currentSelected > maxSelectable) {
                        showMaxLimitTip();
                    } else {
                        // 判断用户是否认证
                        boolean userAuth = UserPreferences.isAuth();
                        // A user who is not logged in gets a login prompt and stays on this
                        // screen.
                        if (!userAuth) {
                            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");
                        } else {
                            Bundle bundle = new Bundle();
                            // Locked and new picks, the user's own entry included, go to
                            // ConfPrepareActivity under raw_data, and this screen then closes.
                            bundle.putParcelableArrayList("raw_data", new ArrayList<Parcelable>() {{
                                addAll(lockedContacts.values());
                                addAll(newlyAddedContacts.values());
                            }});
                            bundle.putString("which", SelectContactActivity.class.getSimpleName());
                            launchActivity(ConfPrepareActivity.class, bundle);
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }
                }
            });

            bottomButtonSecond.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentSelected = lockedContacts.size() + newlyAddedContacts.size();
                    if (currentSelected == 0) {
                        showToast("没有选择联系人");
                    } else if (currentSelected > maxSelectable) {
                        showMaxLimitTip();
                    } else {
                        // 判断用户是否认证
                        boolean userAuth = UserPreferences.isAuth();
                        if (!userAuth) {
                            LoginPromptDialogFragment.newInstance("", "").show(getFragmentManager(), "auth-tel-tip-dialog");
                        } else {
                            // The second button sends an SMS invitation to the picked numbers
                            // instead of starting a call, then closes the screen.
                            List<ContactEntity> contacts = new LinkedList<ContactEntity>() {{
                                addAll(lockedContacts.values());
                                addAll(newlyAddedContacts.values());
                            }};
                            String[] targets = new String[currentSelected];
                            for (int i = 0; i < currentSelected; i++) {
                                // The login number gets no entry, so the user does not text
                                // themselves.
                                if (!contacts.get(i).tel.equals(UserPreferences.getLoginTel())) {
                                    targets[i] = contacts.get(i).tel;
                                }
                            }
                            String telno = UserPreferences.getLoginTel();
                            String name = UserPreferences.getUserName(UserPreferences.getLoginTel());
                            Set<String> callTels = UserPreferences.getIncomingPhones();
                            // Without stored incoming numbers the fixed default string is kept.
                            // Otherwise each number is followed by a space, so {a, b} gives "a b
                            // ".
                            String calltelno = "000-00000000";
                            if (callTels != null && callTels.size() > 0) {
                                calltelno = "";
                                for (String ele : callTels) {
                                    calltelno += ele + " ";
                                }
                            }
                            // A stored custom template has its [telno], [name] and [calltelno]
                            // markers replaced. An empty template falls back to the built-in text,
                            // filled by String.format in the default locale.
                            String msgstr = UserPreferences.getOtherSms();
                            if (!msgstr.isEmpty()) {
                                msgstr = msgstr.replace("[telno]", telno);
                                msgstr = msgstr.replace("[name]", name);
                                msgstr = msgstr.replace("[calltelno]", calltelno);
                            } else {
                                String serviceName = "小会";
                                String serviceDescription = "电话会议";
                                msgstr = String.format(Locale.getDefault(), "我（%s）%s，正在使用%s预约%s，邀请您稍后参加，请届时接听来电显示为%s的%s来电。",
                                        telno, name, serviceName, serviceDescription, calltelno, serviceName);
                            }
                            MessageSender.sendSms(getHostContext().getApplicationContext(), targets, msgstr);
                            if (!isFinishing()) {
                                finish();
                            }
                        }
                    }
                }
            });
        }

        contactAdapter = new SelectContactAdapter(this, displayedContacts, lockedContacts, newlyAddedContacts);
        // Header rows sit above the contacts: row 0 opens contact creation and, when groups exist,
        // row 1 opens the group list. Stored positions are shifted by this count.
        contactAdapter.setHeaderCount(groups.size() > 0 ? 2 : 1);
        contactListView.setAdapter(contactAdapter);
        contactAdapter.setSelectListener(new SelectContactAdapter.OnContactSelectListener() {
            @Override
            public void onContactSelected(int position, ContactEntity contactEntity) {
                // Inside groups there are no header rows, so every tap toggles the tapped contact.
                if (inSubView) {
                    toggleContact(contactEntity);
                } else {
                    if (position == 0) {
                        String tel = searchEdit.getText().toString().trim();
                        if (!tel.isEmpty()) {
                            searchEdit.setText("");
                        }
                        // The result comes back through onActivityResult with request code 13107,
                        // where the new contact is added and picked.
                        Intent intent = new Intent(SelectContactActivity.this, CreateContactsActivity.class);
                        startActivityForResult(intent, 13107, null);
                    } else if (contactAdapter.getHeaderCount() == 2 && position == 1) {
                        String tel = searchEdit.getText().toString().trim();
                        if (!tel.isEmpty()) {
                            searchEdit.setText("");
                        }
                        // Entering the group list hides the letter index and pushes 群组 onto
                        // titleStack so back can restore the previous title.
                        groupListView.setVisibility(View.VISIBLE);
                        inSubView = true;
                        leftNavText.setText("返回");
                        viewMode = 1;
                        letterListView.setVisibility(View.GONE);
                        titleText.setText("群组");
                        titleStack.push("群组");
                    } else {
                        toggleContact(contactEntity);
                    }
                }
            }
        });
        updateLetterIndex(displayedContacts);
        letterListView.setOnTouchingLetterChangedListener(new FirstLetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String firstLetter) {
                if (letterIndex.containsKey(firstLetter.toUpperCase())) {
                    int position = letterIndex.get(firstLetter.toUpperCase());
                    // A letter whose first row is the first contact scrolls to row 0 so the header
                    // rows stay in sight. With 2 headers, a letter stored at 2 selects row 0.
                    if (position == contactAdapter.getHeaderCount()) {
                        contactListView.setSelection(0);
                    } else {
                        contactListView.setSelection(position);
                    }
                }
            }
        });

        groupListView.setVisibility(View.GONE);
        groupAdapter = new GroupNavAdapter(groups, getHostContext());
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupEntity groupEntity = (GroupEntity) parent.getItemAtPosition(position);
                if (groupEntity != null) {
                    titleText.setText(groupEntity.name);
                    titleStack.push(groupEntity.name);
                    searchEdit.setText("");
                    inSubView = true;
                    leftNavText.setText("返回");
                    viewMode = 2;
                    // Members are stored as a comma-separated tel list. The login tel is removed
                    // and selfContact appended, so the user appears once, and only when logged in.
                    String[] members = RegexUtils.split(groupEntity.members, ",");
                    List<String> tempList = new LinkedList<>();
                    tempList.addAll(Arrays.asList(members));
                    tempList.remove(UserPreferences.getLoginTel());
                    List<ContactEntity> tempContacts = new LinkedList<>();
                    for (String e : tempList) {
                        ContactEntity contactEntity = ContactCache.findByTel(e);
                        if (contactEntity != null) {
                            contactEntity.setStranger(false);
                        } else {
                            // A number not in the cache becomes a stranger entry whose name is the
                            // tel itself, with an avatar from ContactCache.avatarFor.
                            contactEntity = new ContactEntity(e, e);
                            contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.avatarKey));
                            contactEntity.setStranger(true);
                        }
                        tempContacts.add(contactEntity);
                    }
                    if (selfContact != null) {
                        tempContacts.add(selfContact);
                    }
                    groupMembers.clear();
                    groupMembers.addAll(ContactCache.groupAndSort(tempContacts));
                    displayedContacts.clear();
                    displayedContacts.addAll(groupMembers);
                    int size = displayedContacts.size();
                    positionMap.clear();
                    for (int i = 0; i < size; i++) {
                        positionMap.put(displayedContacts.get(i).tel, i);
                    }
                    updateLetterIndex(displayedContacts);
                    // A group's member view has no header rows, so positions and the letter index
                    // count from the first member.
                    contactAdapter.setHeaderCount(0);
                    contactAdapter.notifyDataSetChanged();
                    groupListView.setVisibility(View.GONE);
                    letterListView.setVisibility(View.VISIBLE);
                }
            }
        });
        showInitialSelected();
    }

    public void onClickDone(View v) {
        // Counts both maps, rejects zero or over-limit counts with a toast, and otherwise hands
        // the picks on and finishes.
        int currentSelected = lockedContacts.size() + newlyAddedContacts.size();
        if (currentSelected == 0) {
            showToast("没有选择联系人");
        } else if (currentSelected > maxSelectable) {
            showMaxLimitTip();
        } else {
            // The user's own tel is removed from both maps before the list is built, so callers
            // never receive the user back.
            newlyAddedContacts.remove(UserPreferences.getLoginTel());
            lockedContacts.remove(UserPreferences.getLoginTel());
            ArrayList<ContactEntity> backList = new ArrayList<ContactEntity>() {{
                addAll(lockedContacts.values());
                addAll(newlyAddedContacts.values());
            }};
            // Call screens get the picks back as an activity result. Meeting creation and the home
            // screen go on to ConfPrepareActivity instead, and any other launcher also gets a
            // result.
            if (launchActivityName.equalsIgnoreCase(ConfPrepareActivity.class.getSimpleName()) || launchActivityName.equalsIgnoreCase(ConfKernelActivity.class.getSimpleName())) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("picked", backList);
                // Callers get the full list under picked and, separately, only the new picks under
                // newly_selected_contacts.
                intent.putParcelableArrayListExtra("newly_selected_contacts", new ArrayList<>(newlyAddedContacts.values()));
                setResult(RESULT_OK, intent);
                if (!isFinishing()) {
                    finish();
                }
            } else if (launchActivityName.equalsIgnoreCase(MeetingCreateActivity.class.getSimpleName())) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("raw_data", backList);
                bundle.putString("which", SelectContactActivity.class.getSimpleName());
                launchActivity(ConfPrepareActivity.class, bundle);
                if (!isFinishing()) {
                    finish();
                }
            } else if (launchActivityName.equalsIgnoreCase(HomeFragment.class.getSimpleName())) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("raw_data", backList);
                bundle.putString("which", SelectContactActivity.class.getSimpleName());
                launchActivity(ConfPrepareActivity.class, bundle);
                if (!isFinishing()) {
                    finish();
                }
            } else {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("picked", backList);
                intent.putParcelableArrayListExtra("newly_selected_contacts", new ArrayList<>(newlyAddedContacts.values()));
                setResult(RESULT_OK, intent);
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * Back steps out one level. A group's members return to the group list, the group list returns
     * to all contacts, and the plain contact list cancels the screen.
     */
    public void onClickBackward(View v) {
        // 恢复状态后标题栈可能为空
        if (!titleStack.empty()) {
            titleStack.pop();
        }
        if (!titleStack.empty()) {
            titleText.setText(titleStack.peek());
        }
        if (viewMode == 2) {
            // Returning to the group list keeps groupMembers and groups as they were; only the
            // mode and visibility change.
            groupListView.setVisibility(View.VISIBLE);
            inSubView = true;
            leftNavText.setText("返回");
            viewMode = 1;
            letterListView.setVisibility(View.GONE);
        } else if (viewMode == 1) {
            inSubView = false;
            leftNavText.setText("取消");
            viewMode = 0;
            groupListView.setVisibility(View.GONE);
            displayedContacts.clear();
            displayedContacts.addAll(ContactCache.groupAndSort(ContactCache.getAllContacts()));
            updateLetterIndex(displayedContacts);
            // Uses GroupCache.groups directly, not the groups list, which a search may have
            // filtered.
            contactAdapter.setHeaderCount(GroupCache.groups.size() > 0 ? 2 : 1);
            contactAdapter.notifyDataSetChanged();
            letterListView.setVisibility(View.VISIBLE);
        } else if (viewMode == 0) {
            setResult(RESULT_CANCELED);
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // The back key is always consumed and routed through onClickBackward, so it steps out of
        // group views before leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClickBackward(null);
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes a contact read still in flight, so its consumer does not run after the screen
        // is gone.
        if (loadDisposable != null) {
            if (!loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
            loadDisposable = null;
        }
    }
}
