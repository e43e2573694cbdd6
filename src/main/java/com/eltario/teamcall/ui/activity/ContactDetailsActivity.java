/*
 * Shows one contact's header (name and photo) and a list of its phone entries, each of which can
 * start a conference or an SMS. onCreate takes the entity from the launching intent or from saved
 * state, and builds contactList from ContactCache when the contact is in the phone book or from
 * the entity alone when it is not. Edit, delete, create and insert-or-edit actions go out through
 * startActivityForResult or PermissionsActivity under different request codes. onActivityResult
 * re-reads the contact, refreshes ContactCache, rebuilds contactList in place and redraws the
 * header. contactEntity, contactList, inContacts and the views are shared state across these
 * steps.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactReader;
import com.eltario.teamcall.R;
import com.eltario.teamcall.phonelocation.PhoneLocationCache;
import com.eltario.teamcall.ui.adapter.ContactDetailAdapter;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.base.permissions.PermissionsActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.customview.CircleImageView;
import com.eltario.teamcall.ui.customview.CustomListView;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.TwoItemDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人详情页面
 */
public class ContactDetailsActivity extends BasicActivity {

    private CircleImageView photoView;

    private TextView photoText;

    private TextView nameText;

    /**
     * The contact whose details are shown; after an edit or insert result it is replaced by the
     * first re-read entry, so later edits and deletes use that entry's id.
     */
    private ContactEntity contactEntity;

    /**
     * 该联系人是否存在于通话录里面
     */
    private boolean inContacts;

    /**
     * Rows backing the adapter; it is cleared and refilled in place after edit or insert results
     * so the adapter's click positions keep indexing it.
     */
    private List<ContactEntity> contactList;

    private CustomListView listView;

    private ContactDetailAdapter adapter;

    private LinearLayout unfamiliarHint;

    /**
     * Keyword handed to the adapter; it stays empty when showMatchTel is false, so nothing is
     * marked.
     */
    private String matchTel = "";

    /**
     * 是否需要标记这个联系人的联系电话
     */
    private boolean showMatchTel = true;

    private TextView topRightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class sees the value during its own onCreate.
        started = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        // Intent extras are read only on a fresh start; on re-creation the values saved by
        // onSaveInstanceState win.
        if (savedInstanceState == null) {
            if (getIntent() != null && getIntent().hasExtra("contact_extra")) {
                contactEntity = getIntent().getParcelableExtra("contact_extra");
            }

            // Only the presence of this extra counts, not its value: any caller that sets it turns
            // off phone matching.
            if (getIntent() != null && getIntent().hasExtra("which_activity_extra")) {
                showMatchTel = false;
            }
        } else {
            // 从保存的状态中恢复联系人和是否显示匹配电话
            contactEntity = savedInstanceState.getParcelable("mEntity");
            // The keys here must stay equal to those written in onSaveInstanceState, or a
            // re-created page loses the contact and finishes.
            showMatchTel = savedInstanceState.getBoolean("isShowMatchTel");
        }

        // Without an entity the page finishes and initViews is never called, so no view field is
        // set.
        if (contactEntity == null) {
            showToast("读取联系人失败！");
            if (!isFinishing()) {
                finish();
            }
        } else {
            // The lookup checks this entity against ContactCache; it decides whether the list
            // comes from the cache group and whether the unfamiliar hint is shown.
            inContacts = ContactCache.containsContact(contactEntity);

            if (inContacts) {
                // Wrapping the cache result in a new LinkedList lets the later clear and addAll
                // change this list without touching the collection the cache returned.
                contactList = new LinkedList<>(ContactCache.getContactsFor(contactEntity.id));
            } else {
                // 不在通讯录中，只显示这个联系人本身
                contactList = new LinkedList<>();
                contactList.add(contactEntity);

                // Only the single number of the unknown contact is passed to
                // PhoneLocationCache.load.
                PhoneLocationCache.load(getApplicationContext(), new String[]{contactEntity.tel});
            }

            if (showMatchTel) {
                matchTel = contactEntity.tel;
            }

            // initViews runs last because it reads contactList, matchTel and inContacts, all set
            // above.
            initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mEntity", contactEntity);
        outState.putBoolean("isShowMatchTel", showMatchTel);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 第一块区域的初始化
     */
    public void initViews() {
        nameText = (TextView) findViewById(R.id.activity_contact_details_user_name);
        nameText.setText(contactEntity.name);

        photoView = (CircleImageView) findViewById(R.id.activity_contact_details_user_photo);

        photoText = (TextView) findViewById(R.id.activity_contact_details_user_photo_txt);

        loadContactPhoto();

        topRightText = (TextView) findViewById(R.id.activity_contact_details_nav_top_right);

        listView = (CustomListView) findViewById(R.id.activity_contact_details_list_view);

        adapter = new ContactDetailAdapter(contactList, getHostContext(), new ContactDetailAdapter.OnContactActionListener() {
            @Override
            public void onActionClick(int position, int action) {
                // Action 1 starts a conference with the tapped entry and action 2 opens SMS to its
                // number; any other action code is ignored.
                if (action == 1) {
                    // The position is looked up in contactList, so the adapter must list rows in
                    // the same order as this list.
                    startConfPrepare(contactList.get(position));
                } else if (action == 2) {
                    sendSms(contactList.get(position).tel);
                }
            }
        });

        adapter.setKeyword(matchTel);
        listView.setAdapter(adapter);

        // For an unknown contact the hint row is shown and the top-right menu text is hidden;
        // unfamiliarHint is only looked up in this branch.
        if (!inContacts) {
            unfamiliarHint = (LinearLayout) findViewById(R.id.activity_contact_details_unfamiliar);
            unfamiliarHint.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        }
    }

    /**
     * 加载头像
     */
    private void loadContactPhoto() {
        // The text is made visible first because a previous successful decode hid it; without this
        // a later fallback would show no initials.
        photoText.setVisibility(View.VISIBLE);
        // Any failure falls back to avatarResId and shortName: no photo URI, a parse or open error,
        // or a stream that does not decode.
        if (TextUtils.isEmpty(contactEntity.photoUri)) {
            photoView.setImageResource(contactEntity.avatarResId);
            photoText.setText(contactEntity.shortName);
        } else {
            InputStream in = null;
            try {
                in = ContactsContract.Contacts.openContactPhotoInputStream(getApplicationContext().getContentResolver(), Uri.parse(contactEntity.photoUri));
                // decodeStream returns null for data it cannot decode, which the next branch
                // treats the same as a missing photo.
                Bitmap bitmap = BitmapFactory.decodeStream(in);

                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    photoText.setVisibility(View.GONE);
                } else {
                    photoView.setImageResource(contactEntity.avatarResId);
                    photoText.setText(contactEntity.shortName);
                }

            } catch (Exception e) {
                photoView.setImageResource(contactEntity.avatarResId);
                photoText.setText(contactEntity.shortName);
            } finally {
                // The stream is closed in every path, and errors from close are dropped.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public void onClickBackInContactDetailsActivity(View view) {
        // The isFinishing check keeps finish from being called twice.
        if (!isFinishing()) {
            finish();
        }
    }

    public void onClickMenuInContactDetailsActivity(View view) {
        // Edit and delete are offered only for contacts in the phone book; other contacts get a
        // toast.
        if (inContacts) {
            TwoItemDialogFragment.newInstance("编辑联系人", "删除联系人").setOptionListener(new TwoItemDialogFragment.OptionListener() {
                @Override
                public void onOptionSelected(int selection) {
                    // Selection 1 opens the system editor, and selection 2 asks for confirmation
                    // before deleting.
                    if (selection == 1) {
                        editContact(contactEntity);
                    } else if (selection == 2) {
                        CustomAlertDialogFragment.newInstance(new CustomAlertDialog.Params("联系人将从手机通讯录中删除", "取消", "删除"))
                                .setActionListener(new CustomAlertDialogFragment.ActionListener() {
                                    @Override
                                    public void onNegative() {
                                    }

                                    @Override
                                    public void onPositive() {
                                        deleteContact();
                                    }
                                })
                                .show(getFragmentManager(), "delete-contact-dialog");
                    }
                }
            }).show(getFragmentManager(), "ContactDetailsBottomDialogFragment");
        } else {
            showToast("该联系人不在通讯录中，无法操作");
        }
    }

    /**
     * 仅仅存在于通话录中的联系人才能删除
     */
    private void deleteContact() {
        // With WRITE_CONTACTS granted the delete runs at once on this thread; otherwise the
        // request goes to PermissionsActivity and resumes in onActivityResult under code 118.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            showLoading("删除中...");

            // On success the cached group for this id is dropped and the page closes; on failure
            // only the loading view is dismissed and no message is shown.
            if (deleteContactById(contactEntity.id)) {
                ContactCache.removeGroup(contactEntity.id);

                dismissLoading();
                if (!isFinishing()) {
                    finish();
                }
            } else {
                dismissLoading();
            }
        } else {
            PermissionsActivity.startForResult(this, 118, Manifest.permission.WRITE_CONTACTS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch repeats the deleteContact steps after the permission screen returns; result
        // codes other than granted or denied are ignored.
        if (requestCode == 118) {
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                showLoading("删除中...");

                if (deleteContactById(contactEntity.id)) {
                    ContactCache.removeGroup(contactEntity.id);

                    dismissLoading();
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    dismissLoading();
                }
            } else if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                showToast("请开启联系人权限");
            }
        } else if (requestCode == 134) {
            // A null result leaves the page unchanged; otherwise the data URI carries the contact
            // id, which is parsed and read back.
            if (data != null) {
                long contactId = ContentUris.parseId(data.getData());
                ContactEntity[] arr = ContactReader.readById(getHostContext(), contactId);

                // No rows for the id means the contact no longer exists, so the page closes.
                if (arr.length == 0) {
                    // 如果联系人已被删除
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    // 联系人过滤，电话号码规范化
                    for (ContactEntity entity : arr) {
                        // Phones are normalised before filterValidTels so the cached entries compare
                        // and match in normalised form.
                        entity.tel = RegexUtils.normalizePhone(entity.tel);
                    }

                    // If no entry is left after filterValidTels, the page closes as if the contact
                    // were gone.
                    Collection<ContactEntity> list = ContactCache.filterValidTels(arr);

                    if (list.size() == 0) {
                        if (!isFinishing()) {
                            finish();
                        }
                    } else {
                        // The HashSet removes equal entries, so contactList has no duplicates, but
                        // its order follows the set's iteration order; contactEntity therefore
                        // becomes whichever entry the set yields first.
                        HashSet<ContactEntity> set = new HashSet<>(list);
                        // Returning from the editor replaces the whole cached group, so numbers
                        // removed in the editor also leave the cache.
                        ContactCache.replaceGroup(contactId, set);

                        contactList.clear();
                        contactList.addAll(set);

                        contactEntity = contactList.get(0);
                        // The new header entity is marked as known and takes the avatar
                        // ContactCache gives for its id before the header is redrawn.
                        contactEntity.setStranger(false);
                        contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.id));

                        nameText.setText(contactEntity.name);
                        LogUtil.error("-----------------------多少人-----------" + Arrays.toString(contactList.toArray()));
                        adapter.setKeyword(matchTel);
                        adapter.notifyDataSetChanged();
                        topRightText.setVisibility(View.VISIBLE);

                        // The photo is reloaded last, after contactEntity is replaced, so it uses
                        // the new entity's photoUri.
                        loadContactPhoto();
                    }
                }
            }
        } else if (requestCode == 150) {
            // Result of the create-contact screen: same re-read and filter steps as the edit
            // branch, but the entries are added to the cache instead of replacing a group.
            if (data != null) {
                long contactId = ContentUris.parseId(data.getData());
                ContactEntity[] arr = ContactReader.readById(getHostContext(), contactId);

                if (arr.length == 0) {
                    // 如果联系人已被删除
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    // 联系人过滤，电话号码规范化
                    for (ContactEntity entity : arr) {
                        entity.tel = RegexUtils.normalizePhone(entity.tel);
                    }

                    Collection<ContactEntity> list = ContactCache.filterValidTels(arr);

                    if (list.size() == 0) {
                        if (!isFinishing()) {
                            finish();
                        }
                    } else {
                        HashSet<ContactEntity> set = new HashSet<>(list);
                        ContactCache.addContacts(contactId, set);

                        contactList.clear();
                        contactList.addAll(set);

                        contactEntity = contactList.get(0);
                        contactEntity.setStranger(false);
                        contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.id));

                        nameText.setText(contactEntity.name);
                        LogUtil.error("-----------------------多少人-----------" + Arrays.toString(contactList.toArray()));
                        adapter.setKeyword(matchTel);
                        adapter.notifyDataSetChanged();

                        // Once saved, the contact counts as in the phone book, so the menu works,
                        // the top-right text returns and the unfamiliar hint is hidden; INVISIBLE
                        // keeps its space in the layout.
                        inContacts = true;
                        unfamiliarHint.setVisibility(View.INVISIBLE);
                        topRightText.setVisibility(View.VISIBLE);

                        loadContactPhoto();
                    }
                }
            }
        } else if (requestCode == 2454) {
            // Result of the insert-or-edit picker: handled exactly like the create result, with
            // the entries added to the cache group for the returned id.
            if (data != null) {
                long contactId = ContentUris.parseId(data.getData());
                ContactEntity[] arr = ContactReader.readById(getHostContext(), contactId);

                if (arr.length == 0) {
                    // 如果联系人已被删除
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    // 联系人过滤，电话号码规范化
                    for (ContactEntity entity : arr) {
                        entity.tel = RegexUtils.normalizePhone(entity.tel);
                    }

                    Collection<ContactEntity> list = ContactCache.filterValidTels(arr);

                    if (list.size() == 0) {
                        if (!isFinishing()) {
                            finish();
                        }
                    } else {
                        HashSet<ContactEntity> set = new HashSet<>(list);
                        ContactCache.addContacts(contactId, set);

                        contactList.clear();
                        contactList.addAll(set);

                        contactEntity = contactList.get(0);
                        contactEntity.setStranger(false);
                        contactEntity.setAvatar(ContactCache.avatarFor(contactEntity.id));

                        nameText.setText(contactEntity.name);
                        LogUtil.error("-----------------------多少人-----------" + Arrays.toString(contactList.toArray()));
                        adapter.setKeyword(matchTel);
                        adapter.notifyDataSetChanged();

                        inContacts = true;
                        unfamiliarHint.setVisibility(View.INVISIBLE);
                        topRightText.setVisibility(View.VISIBLE);

                        loadContactPhoto();
                    }
                }
            }
        }
    }

    /**
     * The conference screen receives a list holding just this entry under "raw_data", and "which"
     * set to the simple name "ContactDetailsActivity".
     */
    private void startConfPrepare(ContactEntity data) {
        ArrayList<ContactEntity> array = new ArrayList<>();
        array.add(data);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("raw_data", array);

        bundle.putString("which", ContactDetailsActivity.class.getSimpleName());

        launchActivity(ConfPrepareActivity.class, bundle);
    }

    private void sendSms(String targetTel) {
        /* 启动短信*/
        Uri uri = Uri.parse("smsto:" + targetTel);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(sendIntent);
    }

    /**
     * 编辑联系人
     */
    private void editContact(ContactEntity en) {
        // The editor is opened on the contacts URI built from the entity id, and the result comes
        // back under code 134.
        String contactId = String.valueOf(en.id);

        String uri = "content://com.android.contacts/contacts/" + contactId;
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(uri));

        // This extra is read by the contacts editor, so it returns here after a save instead of
        // staying open.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, 134);
    }

    /**
     * 删除联系人
     */
    private boolean deleteContactById(long contactId) {
        // The contact URI comes from the id; the row is deleted only when a lookup URI other than
        // Uri.EMPTY is obtained, and success means at least one row was removed.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(getContentResolver(), uri);
        if (lookupUri != Uri.EMPTY) {
            return getContentResolver().delete(uri, null, null) > 0;
        }
        return false;
    }

    /**
     * 新建联系人
     */
    private void insertContact(ContactEntity en) {
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        // 向通讯录中插入数据
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");
        intent.putExtra("finishActivityOnSaveCompleted", true);
        // Only the phone number is prefilled; the result returns under code 150.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, en.tel);
        startActivityForResult(intent, 150);
    }

    /**
     * INSERT_OR_EDIT操作（编辑联系人页面）进行向这个联系人添加更多联系方式
     */
    private void insertOrEditNativeContact(ContactEntity en) {
        int selectType = 3;  // 这里设置电话类型

        // ACTION_INSERT_OR_EDIT with the contact item type lets the user add the number to an
        // existing contact or create a new one; the result comes back under code 2454.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, en.tel);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, selectType);
        startActivityForResult(intent, 2454);
    }

    /**
     * 联系人不存在于通话录中，将他的信息插入到通话录中
     *
     * @param view View
     */
    public void onClickCreateContact(View view) {
        // Handler wired from the layout; it opens the system create screen prefilled with this
        // contact's number.
        insertContact(contactEntity);
    }

    /**
     * Handler wired from the layout; it opens the insert-or-edit picker for this contact's number.
     */
    public void onClickInsertToNativeContact(View view) {
        insertOrEditNativeContact(contactEntity);
    }
}
