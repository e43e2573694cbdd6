/*
 * Lists the phone contacts from ContactCache with a search box, a first-letter side index and
 * buttons to add a contact or pick contacts. One contacts list is shared by the adapter, the
 * search watcher and the loader: each refills it from the cache, rebuilds letterIndex from it,
 * then notifies the adapter. The cache is reloaded on an IO thread only while READ_CONTACTS is
 * granted, and needsReload and subscription decide when a pending load is disposed and when a
 * resume must load again. A contact saved in the system editor comes back through onActivityResult
 * and opens the details screen.
 */
package com.eltario.teamcall.ui.dialogs;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.PinyinUtils;
import com.eltario.android.utils.RegexUtils;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.android.utils.contact.ContactReader;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.ContactDetailsActivity;
import com.eltario.teamcall.ui.activity.SelectContactActivity;
import com.eltario.teamcall.ui.adapter.ContactAdapter;
import com.eltario.teamcall.ui.adapter.SelectContactAdapter;
import com.eltario.teamcall.ui.base.BaseFragment;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.customview.FirstLetterListView;
import com.eltario.teamcall.ui.listener.SimpleTextWatcher;
import com.eltario.teamcall.ui.service.GetRegisterUserService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeetingCreateActivity extends BaseFragment {
    private ContactAdapter contactAdapter = null;
    /**
     * Backing list of the adapter. It is filled in place rather than replaced, so the adapter
     * keeps seeing it; 500 is only the starting capacity.
     */
    private final List<ContactEntity> contacts = new ArrayList<ContactEntity>(500);
    protected ListView listView = null;
    protected FirstLetterListView letterListView = null;

    /**
     * Maps an upper-case first letter, or "#", to the position of the first contact in its run;
     * filled only by buildLetterIndex.
     */
    private Map<String, Integer> letterIndex = new HashMap<>(27);

    /**
     * Set on pause and stop, and cleared on start and on view destruction, so only a resume that
     * did not pass through onStart loads again.
     */
    private boolean needsReload = false;

    /**
     * Request code that ties the contact editor's result to its case in onActivityResult.
     */
    private static final int CONTACT_IMPORT = 0x2020;
    /**
     * Last trimmed query applied to the list; starting empty means an empty box triggers nothing.
     */
    private String searchQuery = "";
    private EditText searchEdit;
    private String firstParam;
    private String secondParam;
    private SimpleTextWatcher searchWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            String newValue = s.toString().trim();
            // Only a change in the trimmed text refilters, so typing a trailing space does
            // nothing.
            if (!searchQuery.contentEquals(newValue)) {
                searchQuery = newValue;
                contactAdapter.setKeyword(searchQuery);
                // An empty query restores the full grouped list and redraws after a 120 ms delay,
                // while a non-empty query is drawn on the next post.
                if (searchQuery.isEmpty()) {
                    contacts.clear();
                    contacts.addAll(ContactCache.groupAndSort(ContactCache.getFirstPerGroup()));

                    buildLetterIndex(contacts);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.notifyDataSetChanged();
                        }
                    }, 120);
                } else {
                    contacts.clear();

                    // The search runs over the first contact of each group in ContactCache, and
                    // the matches are grouped and sorted again before filling the list.
                    Collection<ContactEntity> searched =
                            ContactCache.search(ContactCache.getFirstPerGroup(), searchQuery);

                    contacts.addAll(ContactCache.groupAndSort(searched));

                    buildLetterIndex(contacts);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * Handle of the running cache load from loadContacts; null when none is held.
     */
    private Disposable subscription;

    /**
     * Runs whenever the fragment is instantiated, before any view exists, so the list and index
     * start from whatever ContactCache holds at that moment.
     */
    public MeetingCreateActivity() {
        contacts.clear();
        contacts.addAll(ContactCache.groupAndSort(ContactCache.getFirstPerGroup()));
        buildLetterIndex(contacts);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the flag before loading, so the onResume that follows does not start a second
        // load.
        needsReload = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
            subscription = loadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Reached after a pause without a stop, since onStart would have cleared the flag.
            if (needsReload) {
                subscription = loadContacts();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // On the first pause the flag is still false, so a load started in onStart is not
            // disposed here; from the second pause on, the running load is disposed before
            // onResume starts a new one.
            if (needsReload) {
                if (subscription != null) {
                    if (!subscription.isDisposed())
                        subscription.dispose();
                    subscription = null;
                }
            }
        }
        needsReload = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Disposing drops a pending load so its result is not applied while stopped; onStart
            // loads again.
            if (subscription != null) {
                if (!subscription.isDisposed())
                    subscription.dispose();
                subscription = null;
            }
        }

        needsReload = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes regardless of permission and clears the flag, since the list the load would
        // notify is gone.
        if (subscription != null) {
            if (!subscription.isDisposed())
                subscription.dispose();
            subscription = null;
        }
        needsReload = false;
    }

    /**
     * Arguments are stored under "param1" and "param2" and read back in onCreate.
     */
    public static MeetingCreateActivity newInstance(String firstParam, String secondParam) {
        MeetingCreateActivity fragment = new MeetingCreateActivity();
        Bundle args = new Bundle();
        args.putString("param1", firstParam);
        args.putString("param2", secondParam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    /**
     * Re-reads the numbers to highlight from UserPreferences and redraws; does nothing before
     * onCreateView has built the adapter.
     */
    public void refreshContacts() {
        if (contactAdapter != null) {
            contactAdapter.setHighlightNumbers(UserPreferences.getUserTelNos());
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.nav_fragment_3, container, false);

        searchEdit = (EditText) view.findViewById(R.id.contact_adapter_edit_search);
        searchEdit.addTextChangedListener(searchWatcher);

        // The adapter is given the contacts field itself, so later in-place changes show after
        // each notify.
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        contactAdapter.setHighlightNumbers(UserPreferences.getUserTelNos());

        listView = (ListView) view.findViewById(R.id.tab_nav_2_list);
        listView.setAdapter(contactAdapter);

        contactAdapter.setOnItemClickListener(new SelectContactAdapter.OnContactSelectListener() {
            @Override
            public void onContactSelected(int position, ContactEntity contact) {
                try {
                    // The query is read before launching so a search can be cleared afterwards;
                    // clearing the box fires searchWatcher, which restores the full list.
                    String currentQuery = searchEdit.getText().toString().trim();
                    if (contact != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("contact_extra", contact);
                        bundle.putString("which_activity_extra", MeetingCreateActivity.class.getSimpleName());
                        launchActivity(ContactDetailsActivity.class, bundle);
                    }

                    if (!currentQuery.isEmpty()) {
                        searchEdit.setText("");
                    }

                } catch (Exception e) {
                    // Any failure while opening the details also clears the search and logs the
                    // exception.
                    searchEdit.setText("");
                    LogUtil.error(e);
                }
            }
        });

        // Rebuilt here so the index matches the list the adapter starts with.
        buildLetterIndex(contacts);

        letterListView = (FirstLetterListView) view.findViewById(R.id.tab_nav_2_letter_list);
        letterListView.setOnTouchingLetterChangedListener(
                new FirstLetterListView.OnTouchingLetterChangedListener() {
                    @Override
                    public void onLetterChanged(String letter) {
                        // A letter with no entry in the index leaves the selection where it is.
                        if (letterIndex.containsKey(letter.toUpperCase())) {
                            int position = letterIndex.get(letter.toUpperCase());
                            listView.setSelection(position);
                        }
                    }

                });

        view.findViewById(R.id.tab_nav_2_top_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertContact();
            }
        });

        // Opens contact selection with an empty picked list, a title, and this class's simple name
        // as the launching screen.
        view.findViewById(R.id.tab_nav_2_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("picked", new ArrayList<ContactEntity>(0));
                bundle.putString("title_name", "选择联系人");
                bundle.putString("mLaunchActivityExtra", MeetingCreateActivity.class.getSimpleName());
                launchActivity(SelectContactActivity.class, bundle);
            }
        });

        // The registered-user service starts at most once per 24 hours (86,400,000 ms) and only
        // when authenticated; e.g. a stored time of 0 starts it on the first view. The new time is
        // saved as soon as the service is started.
        long lastRegisterTime = UserPreferences.getUpRegisterUserTime();
        if (System.currentTimeMillis() - lastRegisterTime > (24 * 60 * 60 * 1000L) && UserPreferences.isAuth()) {
            getActivity().startService(new Intent(getActivity(), GetRegisterUserService.class));
            UserPreferences.setUpRegisterUserTime(System.currentTimeMillis());
        }

        return view;
    }

    private void insertContact() {
        // Opens the system editor for a new contact; its result returns under CONTACT_IMPORT.
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, CONTACT_IMPORT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CONTACT_IMPORT:

                // Without READ_CONTACTS the new contact cannot be read back, so only a toast is
                // shown. Its wording depends on whether the system offers a rationale after an
                // earlier refusal.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                        showToast("你可能拒绝了联系人权限，请开启权限");
                    } else {
                        showToast("无联系人权限，请开启权限");
                    }
                    return;
                }

                // With no result data, nothing is read and the list is left as it was.
                if (data != null) {
                    // The contact id is parsed from the last path segment of the returned URI and
                    // used to read all of its entries.
                    long contactId = ContentUris.parseId(data.getData());

                    ContactEntity[] entries = ContactReader.readById(getActivity(), contactId);
                    if (entries.length == 0) {
                        return;
                    }

                    // Numbers are normalized before filtering, so filterValidTels sees one format.
                    for (ContactEntity entry : entries) {
                        entry.tel = RegexUtils.normalizePhone(entry.tel);
                    }

                    // The size of the set may be less than the contacts' size.
                    Collection<ContactEntity> contacts = ContactCache.filterValidTels(entries);
                    if (contacts.size() != 0) {
                        // The HashSet drops entries that are equal under ContactEntity's equals
                        // and hashCode before they are added to the cache under the contact id.
                        Set<ContactEntity> set = new HashSet<>(contacts);
                        ContactCache.addContacts(contactId, set);

                        // The set is non-empty here. The entity opened is whichever one the
                        // HashSet yields first, and it is shown unchecked.
                        ContactEntity contact = set.iterator().next();
                        if (contact != null) {
                            contact.setChecked(false);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("contact_extra", contact);
                            bundle.putString("which_activity_extra", MeetingCreateActivity.class.getSimpleName());
                            launchActivity(ContactDetailsActivity.class, bundle);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Walks the list in order and records position i whenever its first letter differs, ignoring
     * case, from the previous contact's; first letters that isLetters rejects count as "#".
     * Example: first letters A, a, B and a rejected one give A→0, B→2 and #→3. If a letter returns
     * after another run, its entry is overwritten with the later position.
     */
    private void buildLetterIndex(List<ContactEntity> contacts) {
        String letter, previousLetter;
        letterIndex.clear();
        for (int i = 0; i < contacts.size(); i++) {
            letter = PinyinUtils.getFirstLetter(contacts.get(i).name);
            if (!RegexUtils.isLetters(letter)) {
                letter = "#";
            }

            if ((i - 1) >= 0) {
                previousLetter = PinyinUtils.getFirstLetter(contacts.get(i - 1).name);
            } else {
                // The marker stands in for a missing predecessor, so position 0 is recorded, and
                // it also skips the "#" mapping below.
                previousLetter = "preview_str_is_empty";
            }

            if (!previousLetter.contentEquals("preview_str_is_empty")) {
                if (!RegexUtils.isLetters(previousLetter)) {
                    previousLetter = "#";
                }
            }

            if (!letter.equalsIgnoreCase(previousLetter)) {
                letterIndex.put(letter.toUpperCase(), i);
            }
        }
    }

    /**
     * Reloads ContactCache inside the subscription, then refills contacts and the letter index on
     * the main thread, where the list reads them, and notifies the adapter. The returned handle is
     * stored in subscription and disposed in onPause, onStop and onDestroyView.
     */
    private Disposable loadContacts() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                // Runs on an IO thread. The emitter emits once and never completes, so the
                // consumer runs once per load.
                ContactCache.loadContacts(getActivity().getApplicationContext());
                emitter.onNext(true);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean value) {
                handleResult(value);
            }

            protected void handleResult(Boolean value) {
                // On the main thread after the reload, the list is refilled with the first contact
                // of each group, grouped and sorted, the same way the constructor and an empty
                // search fill it.
                contacts.clear();
                contacts.addAll(ContactCache.groupAndSort(ContactCache.getFirstPerGroup()));

                buildLetterIndex(contacts);
                contactAdapter.notifyDataSetChanged();
            }
        });
    }
}
