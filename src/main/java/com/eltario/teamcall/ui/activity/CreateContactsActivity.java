/*
 * Provides a form that creates one phone-book contact from a name and a number and returns it to
 * the caller. The submit handler checks the inputs, stores the entry in pendingContacts, then
 * either saves at once or asks PermissionsActivity for WRITE_CONTACTS and saves when
 * onActivityResult reports the grant. saveContacts inserts on an RxJava io thread, adds the result
 * to ContactCache, and on the main thread sets RESULT_OK with the created entity before finishing.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;

import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactWriter;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.base.permissions.PermissionsActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.service.GetRegisterUserService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * 新建联系人
 */
public class CreateContactsActivity extends BasicActivity {

    private EditText nameInput;

    private EditText telInput;

    /**
     * Holds the entry of the current submit, so the permission callback can save it.
     */
    private final List<ContactEntity> pendingContacts = new LinkedList<>();

    /**
     * Set on the io thread while saving and read on the main thread in the success callback, which
     * puts it into the result intent.
     */
    private ContactEntity lastCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contacts);

        initViews();

    }

    public void initViews() {
        nameInput = (EditText) findViewById(R.id.activity_create_contacts_item1_name);
        telInput = (EditText) findViewById(R.id.activity_create_contacts_item1_tel);
    }

    public void onClickBackInCreateContactsActivity(View view) {
        if (!isFinishing()) {
            finish();
        }
    }

    public void onClickCompleteInCreateContactsActivity(View view) {
        // Both inputs are trimmed, so a name of only spaces counts as empty.
        String name = nameInput.getText().toString().trim();
        String tel = telInput.getText().toString().trim();

        if (name.isEmpty()) {
            showToast("请输入联系人姓名");
        } else if (!RegexUtils.isAtLeastSevenChars(tel)) {
            showToast("请输入正确的手机号码");
        } else {
            // The list is cleared first, so each submit saves exactly the entry typed this time.
            pendingContacts.clear();
            pendingContacts.add(new ContactEntity(name, tel));

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                saveContacts(pendingContacts);
            } else {
                PermissionsActivity.startForResult(this, 101, Manifest.permission.WRITE_CONTACTS);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 101 is handled here; a grant saves the entry kept in pendingContacts, and
        // other result codes do nothing.
        if (requestCode == 101) {
            if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                saveContacts(pendingContacts);
            } else if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                showToast("你关闭了联系人权限，应用无法写入联系人，请开启权限");
            }
        }
    }

    private void saveContacts(final List<ContactEntity> contacts) {
        // The body runs on an io thread and its Boolean is delivered on the main thread; an
        // exception thrown inside goes to the error consumer, which shows the same failure toast.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                ContactWriter contactWriter = new ContactWriter(getHostContext());

                boolean isOperationSuccess = true;

                // 写入后得到这个联系人在底层数据中的唯一id
                for (ContactEntity contact : contacts) {
                    // ContactWriter.insert returns the id used as the ContactCache group key for
                    // this contact.
                    long id = contactWriter.insert(contact);

                    HashSet<ContactEntity> set = new HashSet<>();

                    // 将这个联系人放到内存中
                    contact.setUpdateTime(System.currentTimeMillis());
                    contact.setAvatar(ContactCache.avatarFor(contact.id));
                    contact.setStranger(false);
                    set.add(contact);

                    // The &= makes the overall result false if adding any contact to the cache
                    // fails.
                    isOperationSuccess &= ContactCache.addContacts(id, set);

                    lastCreated = contact;
                }

                emitter.onNext(isOperationSuccess);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isOperationSuccess) {
                        if (isOperationSuccess) {
                            Intent intent = new Intent();
                            // The caller receives the last saved entity under
                            // "newly_created_contacts".
                            intent.putExtra("newly_created_contacts", lastCreated);

                            setResult(Activity.RESULT_OK, intent);

                            // GetRegisterUserService is started only when UserPreferences.isAuth()
                            // is true.
                            if (UserPreferences.isAuth()) {
                                startService(new Intent(CreateContactsActivity.this, GetRegisterUserService.class));
                            }

                            if (!isFinishing()) {
                                finish();
                            }
                        } else {
                            showToast("新建联系人失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("新建联系人失败");
                    }
                });

    }
}
