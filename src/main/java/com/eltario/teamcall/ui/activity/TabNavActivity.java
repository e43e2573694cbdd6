/*
 * Hosts four tab fragments in one placeholder and switches between them by showing one and hiding
 * the other three when a bottom radio button is checked. Three broadcast receivers registered in
 * onCreate and unregistered in onDestroy feed the fragments: a conference-clear action reloads the
 * home tab after a delay, connectivity changes pass a connected flag to the home tab, and a
 * "register" action refreshes contacts on the third tab. On create it runs the contacts-permission
 * flow and, once access is granted, writes an incoming-call contact if it is not already present.
 * Each onStart may begin polling for a conference on a daemon timer and checks every stored app
 * URL for a newer version, showing an optional or forced update dialog. onStop undoes the update
 * check state so the next onStart repeats it.
 */
package com.eltario.teamcall.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.eltario.android.utils.contact.ContactEntity;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.base.BasicActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.ui.cache.PreAlarmCache;
import com.eltario.teamcall.ui.dialog.CustomAlertDialog;
import com.eltario.teamcall.ui.dialogs.CustomAlertDialogFragment;
import com.eltario.teamcall.ui.dialogs.HomeFragment;
import com.eltario.teamcall.ui.dialogs.MeetingCreateActivity;
import com.eltario.teamcall.ui.dialogs.MineFragment;
import com.eltario.teamcall.ui.dialogs.GroupListFragment;
import com.eltario.teamcall.ui.prefs.AppPrefs;
import com.eltario.teamcall.ui.service.AlarmService;
import com.eltario.teamcall.ui.service.UpdateService;
import com.zenririo.tcsdk.voc.openapi.Action;
import com.zenririo.tcsdk.voc.openapi.ErrorResult;
import com.zenririo.tcsdk.voc.openapi.ITCApi;
import com.zenririo.tcsdk.voc.openapi.ITCApiCreator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TabNavActivity extends BasicActivity implements RadioGroup.OnCheckedChangeListener {

  private RadioGroup tabRadioGroup;

  private RadioButton radioButton1;

  private RadioButton radioButton2;

  private RadioButton radioButton3;


  private RadioButton radioButton4;


  /**
   * The four tab fragments are either created in setupFragments or, after recreation, found again
   * by their tags "nav_1" to "nav_4".
   */
  HomeFragment navFragment1;

  GroupListFragment navFragment2;

  MeetingCreateActivity navFragment3;

  MineFragment navFragment4;

  FragmentManager fragmentManager;

  Dialog updateDialog;


  /**
   * Volatile because the search timer thread reads itcApi and searchTimer while the main thread
   * sets and clears them.
   */
  volatile ITCApi itcApi = null;
  /**
   * Non-null while a conference poll is running; the poll callback cancels and clears it once a
   * final result arrives.
   */
  volatile Timer searchTimer = null;
  /**
   * Waits CONF_CLEAR_DELAY_TIME (5000 ms) and then reloads the home fragment found by tag, doing
   * nothing if the manager or the fragment is missing.
   */
  BroadcastReceiver confClearReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      postDelayed(new Runnable() {
        @Override
        public void run() {

          if(fragmentManager != null) {
            HomeFragment navFragment = (HomeFragment) fragmentManager.findFragmentByTag("nav_1");
            if(navFragment != null) {
              navFragment.reload();
            }
          }
        }
      }, CONF_CLEAR_DELAY_TIME);
    }
  };

  BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Before Lollipop only the Wi-Fi and mobile types are checked; from Lollipop on, every
      // network the manager reports is checked.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo gprsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 无移动网络或无WiFi的设备上可能返回null
        setNetworkState((wifiInfo != null && wifiInfo.isConnected())
            || (gprsInfo != null && gprsInfo.isConnected()));


      } else {

        boolean isConnected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
            .CONNECTIVITY_SERVICE);

        // The loop does not stop early; one connected network is enough for true, and with no
        // networks the result stays false.
        for(Network ni: cm.getAllNetworks()) {
          NetworkInfo nfi = cm.getNetworkInfo(ni);
          if(nfi != null && nfi.isConnected()) {
            isConnected = true;
          }
        }

        setNetworkState(isConnected);
      }
    }
  };


  /**
   * On the "register" action the third tab reloads its contacts, found by tag so a recreated
   * fragment is still reached.
   */
  BroadcastReceiver navRefreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      if(fragmentManager != null) {
        MeetingCreateActivity navFragment = (MeetingCreateActivity) fragmentManager.findFragmentByTag("nav_3");
        if(navFragment != null) {
          navFragment.refreshContacts();
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // The search mark is set true on every create, so the first startConfSearch after launch
    // always polls.
    UserPreferences.setConfSearchMark(true);

    setContentView(R.layout.activity_nav);
    // With no permission and a null handler, onReceive runs on the main thread.
    registerReceiver(confClearReceiver, new IntentFilter("action.tc.conf.clear"), null,
        null);

    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(navRefreshReceiver, new IntentFilter("register"));

    fragmentManager = getFragmentManager();
    setupFragments();

    findViews();

    bindListeners();

    // Below Marshmallow there is no runtime request, so an empty contacts read shows the prompt
    // and any contacts at all lead straight to writing the incoming contact.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      if(ContactCache.readLocalContacts(this).length == 0) {
        showPermissionPrompt();
      } else {
        addIncomingContact();
      }

    } else {
      requestContactsPermission();
    }

    // When launched with the "isFromNotify" extra set, the pre-alarm outline screen opens on top
    // of the tabs.
    if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isFromNotify")) {
      launchActivity(ConfPreAlarmOutlineActivity.class);
    }

    PreAlarmCache.reload();
    // The alarm service starts only when the reloaded cache holds at least one entry, and is
    // marked as not started by the user.
    if(PreAlarmCache.getSorted(false).size() > 0) {
      Intent intent = new Intent(this, AlarmService.class);
      intent.putExtra("isFromUser", false);
      startService(intent);

    }

  }


  /**
   * Both read and write access must be granted to write the contact. When the system would show no
   * rationale for either, the stored count tells a first request (count not yet 2, so ask and
   * store 2) from a later one (count 2, so show the prompt leading to settings); otherwise the
   * system request is made again.
   */
  private void requestContactsPermission() {

    int hasReadPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

    int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

    if(hasReadPermission == PackageManager.PERMISSION_GRANTED &&
        hasWritePermission == PackageManager.PERMISSION_GRANTED) {

      addIncomingContact();

    } else {

      if(!ActivityCompat.shouldShowRequestPermissionRationale(TabNavActivity.this, Manifest.permission
              .READ_CONTACTS) &&
          !ActivityCompat.shouldShowRequestPermissionRationale(TabNavActivity.this, Manifest.permission
              .WRITE_CONTACTS)) {

        if(UserPreferences.getPermissionCount() == 2) {

          showPermissionPrompt();
        } else {

          UserPreferences.setPermissionCount(2);

          // 0x120 is the request code that onRequestPermissionsResult matches.
          ActivityCompat.requestPermissions(TabNavActivity.this, new
              String[]{
              Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 0x120);
        }

      } else {

        ActivityCompat.requestPermissions(TabNavActivity.this, new
            String[]{
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 0x120);
      }
    }
  }

  /**
   * The negative button makes the system permission request again; the positive button opens
   * settings, the general settings page before Marshmallow and this app's details page from
   * Marshmallow on.
   */
  private void showPermissionPrompt() {
    CustomAlertDialog.Params params = new CustomAlertDialog.Params("点击“前往”在“权限管理”中允许小会访问并修改您的通讯录。为保障体验，小会将在您的通讯录写入小会官方服务号码。您的通讯录将受到加密保护，请放心使用", "知道了", "前往");

    params.setTitle("“小会”想访问您的通讯录");
    params.setTextSize(15);
    params.setGravity(Gravity.START);
    params.setPaddingLeft(40);
    params.setPaddingRight(40);
    params.setTextColor(CustomAlertDialog.Params.COLOR_GRAY_LIGHT);


    CustomAlertDialogFragment promptDialog = CustomAlertDialogFragment.newInstance(params);

    promptDialog.setActionListener(new CustomAlertDialogFragment.ActionListener() {
      @Override
      public void onNegative() {

        ActivityCompat.requestPermissions(TabNavActivity.this, new
            String[]{
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 0x120);
      }

      @Override
      public void onPositive() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          Intent intent = new Intent("android.settings.SETTINGS");
          startActivity(intent);

        } else {
          Intent intent = new Intent("android.settings" +
              ".APPLICATION_DETAILS_SETTINGS");
          intent.setData(Uri.fromParts("package", getPackageName(), null));
          startActivity(intent);

        }
      }
    }).show(getFragmentManager(), "add-group-prompt");
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Polling starts only for an authenticated user whose router type is "103", after
    // START_CONF_SEARCH_INTERVAL (600 ms).
    if(UserPreferences.isAuth() && UserPreferences.getRouterType().contentEquals("103")) {
      //开启会议检索
      postDelayed(new Runnable() {
        @Override
        public void run() {
          startConfSearch();
        }
      }, START_CONF_SEARCH_INTERVAL);
    }

    // A fresh builder each start, since onStop nulls it; the posted dialog code checks for null,
    // so a version result that arrives after onStop shows nothing.
    updateDialogBuilder = new AlertDialog.Builder(getHostContext());
    // The observable runs on an io thread and emits nothing; its only work is the checkVersion
    // calls, so both subscriber consumers are empty, including for a package lookup error.
    versionDisposable = Observable.create(new ObservableOnSubscribe<JsonObject>() {
      @Override
      public void subscribe(ObservableEmitter<JsonObject> e) throws PackageManager.NameNotFoundException {

        int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        for(String appUrl: UserPreferences.getAppUrlSet()) {
          // Later URLs are asked only while no success has set updateChecked; whether a success
          // arrives before the next pass depends on when UserApi calls back.
          if(!updateChecked) {
            UserApi.checkVersion(appUrl, String.valueOf(versionCode), new ApiCallback<JsonObject>() {

              @Override
              public void onSuccess(JsonObject json) {

                updateChecked = true;
                final int verUpFlag = json.getAsJsonPrimitive("verupflag").getAsInt();
                // Flags 1 and 4 show nothing. Other flags save the version name and show a dialog:
                // 2 gives an optional dialog, 3 a forced one, and any other value a dialog with
                // only title and message.
                if(verUpFlag != 1 && verUpFlag != 4) {
                  final String verName = json.getAsJsonPrimitive("vername").getAsString();
                  final String verDesc = json.getAsJsonPrimitive("verdesc").getAsString();
                  final String apkUrl = json.getAsJsonPrimitive("apkurl").getAsString();
                  UserPreferences.setVerName(verName);

                  // The dialog is built and shown in a runnable handed to the activity's post, not
                  // in the callback itself.
                  post(new Runnable() {
                    @Override
                    public void run() {

                      try {

                        if(updateDialogBuilder != null) {
                          updateDialogBuilder.setTitle("发现新版本")
                              .setMessage(verDesc);

                          if(verUpFlag == 2) {
                            long lastTipTime = AppPrefs.getUpdateTipTime(verName);
                            // Hours since the last tip are floored by integer division, so 11.9
                            // hours gives 11 and returns with no dialog, while 12 hours or more
                            // records the new tip time and goes on.
                            if(((System.currentTimeMillis() - lastTipTime) / 3600000) < 12) {
                              return;
                            } else {
                              AppPrefs.setUpdateTipTime(verName, System.currentTimeMillis());
                            }

                            updateDialogBuilder.setCancelable(true);
                            // The ignore button only closes the dialog; the tip time is already
                            // saved, so the same version is offered again after 12 hours.
                            updateDialogBuilder.setNegativeButton("忽略该版本", new DialogInterface.
                                OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                              }
                            }).setPositiveButton("更新", new DialogInterface
                                .OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(TabNavActivity.this, UpdateService.class);
                                intent.putExtra("apkUrl", apkUrl);
                                startService(intent);

                                showToast("已在后台进行下载更新");
                              }
                            });

                          } else if(verUpFlag == 3) {
                            // The forced dialog cannot be cancelled and has one button, which
                            // starts the download service with the apk URL.
                            updateDialogBuilder.setCancelable(false);
                            updateDialogBuilder.setPositiveButton("立即更新", new DialogInterface
                                .OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(TabNavActivity.this, UpdateService.class);
                                intent.putExtra("apkUrl", apkUrl);
                                startService(intent);

                                showToast("已在后台进行下载更新");
                              }
                            });
                          }

                          // Kept so onStop can dismiss it.
                          updateDialog = updateDialogBuilder.show();
                        }
                      } catch(Exception e) {}
                    }
                  });
                }
              }

              @Override
              public void onError(ApiResult error) {

              }

            });
          }
        }

      }
    }).subscribeOn(Schedulers.io()).subscribe(new Consumer<JsonObject>() {
      @Override
      public void accept(JsonObject json) throws Exception {

      }

    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {

      }
    });
  }

  private void startConfSearch() {

    // The mark is cleared only by a result of 1, so a later start does not poll again until
    // something sets it true.
    if(UserPreferences.isConfSearchMark()) {

      if(itcApi == null) {
        UserPreferences.getClientId();
        String loginPwd = UserPreferences.getLoginPwd();
        UserPreferences.getUserId();
        // Created once with the login phone and password, then reused by later starts until
        // onDestroy clears it.
        itcApi = ITCApiCreator.create(this, UserPreferences.getLoginTel(), loginPwd);
      }

      // A search still running from an earlier start goes on alone; a second one would poll twice.
      if(itcApi != null && searchTimer == null) {

        // Daemon timer that polls at once and then every 3000 ms; the search callback runs off the
        // main thread.
        searchTimer = new Timer("search-conf-timer", true);
        searchTimer.schedule(new TimerTask() {
          @Override
          public void run() {

            itcApi.search(new Action<Integer>() {
              @Override
              public void fail(ErrorResult errorResult) {}
              @Override
              public void accept(Integer result) {

                boolean searchDone = false;

                // Results 2 or 3 open the conference screen and stop polling, 1 stops polling and
                // clears the mark, and any other value keeps polling; results 0, 0, 2 open the
                // screen on the third poll, about 6 seconds in.
                if(result == 2 || result == 3) {

                  Bundle bundle = new Bundle();
                  bundle.putBoolean("isCreatedNewConf", false);
                  launchActivity(ConfKernelActivity.class, bundle);

                  searchDone = true;
                  UserPreferences.setConfSearchMark(true);

                } else if(result == 1){
                  searchDone = true;
                  UserPreferences.setConfSearchMark(false);

                } else {
                  searchDone = false;
                  UserPreferences.setConfSearchMark(true);
                }

                if(searchDone) {
                  // Clearing the field lets the next onStart create a new timer.
                  if(searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                  }
                }
              }
            });
          }
        }, 0, 3000);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {

    // Both grants are needed, in request order: index 0 for reading and index 1 for writing
    // contacts.
    if(requestCode == 0x120) {
      if(grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED &&
          grantResults[1] == PackageManager.PERMISSION_GRANTED) {

        addIncomingContact();
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The builder is dropped, the dialog dismissed, the version check disposed and updateChecked
    // reset, so the next onStart checks for a new version again.
    if(updateDialogBuilder != null) {
      updateDialogBuilder = null;
    }

    if(updateDialog != null) {
      updateDialog.dismiss();
    }

    if(versionDisposable != null) {
      if(!versionDisposable.isDisposed()) {
        versionDisposable.dispose();
      }
      versionDisposable = null;
    }
    updateChecked = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Each receiver registered in onCreate is unregistered here.
    unregisterReceiver(confClearReceiver);
    unregisterReceiver(networkReceiver);
    unregisterReceiver(navRefreshReceiver);

    itcApi = null;

    // Stops any poll still running so the timer does not go on after the activity is gone.
    if(searchTimer != null) {
      searchTimer.cancel();
      searchTimer = null;
    }
  }

  // 定义Fragment的管理类，用于切换各个Fragment
  private void setupFragments() {
    //创建事务管理器
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    //将fragemnt加入事务，第一页
    if(fragmentManager.findFragmentByTag("nav_1") == null) {
      // Fragments are added only when their tag is absent, so a recreated activity reuses the
      // fragments the manager restored instead of stacking duplicates.
      fragmentTransaction.add(R.id.tab_nav_fragment_placeholder, navFragment1 = HomeFragment.newInstance("1", "2"), "nav_1");

    } else {
      navFragment1 = (HomeFragment)fragmentManager.findFragmentByTag("nav_1");
    }

    //将fragemnt加入事务，第二页
    if(fragmentManager.findFragmentByTag("nav_2") == null) {
      fragmentTransaction.add(R.id.tab_nav_fragment_placeholder, navFragment2 = GroupListFragment.newInstance
          ("1", "2"), "nav_2");
    } else {
      navFragment2 = (GroupListFragment)fragmentManager.findFragmentByTag("nav_2");
    }

    //将fragemnt加入事务，第三页
    if(fragmentManager.findFragmentByTag("nav_3") == null) {
      fragmentTransaction.add(R.id.tab_nav_fragment_placeholder, navFragment3 = MeetingCreateActivity.newInstance
          ("1", "2"), "nav_3");
    } else {
      navFragment3 = (MeetingCreateActivity)fragmentManager.findFragmentByTag("nav_3");
    }

    //将fragemnt加入事务，第四页
    if(fragmentManager.findFragmentByTag("nav_4") == null) {
      fragmentTransaction.add(R.id.tab_nav_fragment_placeholder, navFragment4 = MineFragment.newInstance("1", "2"), "nav_4");
    } else {
      navFragment4 = (MineFragment)fragmentManager.findFragmentByTag("nav_4");
    }

    //设置默认显示
    fragmentTransaction.show(navFragment1);
    // The home tab is shown by default and the other three are hidden in the same transaction.
    fragmentTransaction.hide(navFragment2);
    fragmentTransaction.hide(navFragment3);
    fragmentTransaction.hide(navFragment4);
    //提交事务
    fragmentTransaction.commit();
  }

  public void findViews() {

    tabRadioGroup = (RadioGroup) findViewById(R.id.tab_foot_radiogroup);
    radioButton1 = (RadioButton) findViewById(R.id.tab_foot_radiobutton_1);
    radioButton2 = (RadioButton) findViewById(R.id.tab_foot_radiobutton_2);
    radioButton3 = (RadioButton) findViewById(R.id.tab_foot_radiobutton_3);
    radioButton4 = (RadioButton) findViewById(R.id.tab_foot_radiobutton_4);
  }

  private void bindListeners() {
    // 设置单选按钮
    tabRadioGroup.setOnCheckedChangeListener(this);
  }

  /**
   * The flag is handed to the home fragment through post, and is dropped if that fragment is not
   * set.
   */
  public void setNetworkState(final boolean connected) {

    post(new Runnable() {
      @Override
      public void run() {

        if(navFragment1 != null) {
          navFragment1.setNetworkState(connected);
        }
      }
    });
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int id) {
    // One transaction per change shows the chosen fragment and hides the rest; an unknown id
    // commits an empty transaction.
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    switch (id) {
      case R.id.tab_foot_radiobutton_1:
        radioButton1.setChecked(true);
        //要是某个Fragment已经在之前加入了事务，那么这个点不用add，只用在执行了其他的fragment的add后，hide已经加入事务的一个fragment就行了
        fragmentTransaction.show(navFragment1);
        fragmentTransaction.hide(navFragment2);
        fragmentTransaction.hide(navFragment3);
        fragmentTransaction.hide(navFragment4);
        break;
      case R.id.tab_foot_radiobutton_2:
        radioButton2.setChecked(true);
        fragmentTransaction.hide(navFragment1);
        fragmentTransaction.show(navFragment2);
        fragmentTransaction.hide(navFragment3);
        fragmentTransaction.hide(navFragment4);
        break;
      case R.id.tab_foot_radiobutton_3:
        radioButton3.setChecked(true);
        fragmentTransaction.hide(navFragment1);
        fragmentTransaction.hide(navFragment2);
        fragmentTransaction.show(navFragment3);
        fragmentTransaction.hide(navFragment4);
        break;
      case R.id.tab_foot_radiobutton_4:
        radioButton4.setChecked(true);
        fragmentTransaction.hide(navFragment1);
        fragmentTransaction.hide(navFragment2);
        fragmentTransaction.hide(navFragment3);
        fragmentTransaction.show(navFragment4);
        break;
    }
    fragmentTransaction.commit();
  }

  // 需要捕获Activity本身的KeyCode对Fragment进行拦截
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      //返回到桌面，不销毁Application和Activity
      moveTaskToBack(true);
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }


  /**
   * Linear scan of the local contacts that stops at the first entry whose name and number both
   * match exactly.
   */
  private boolean hasContact(String name, String tel) {

    boolean isHasContact = false;
    Iterator<ContactEntity> iterator = Arrays.asList(ContactCache.readLocalContacts(this))
        .iterator();
    while(iterator.hasNext()) {
      ContactEntity entity = iterator.next();
      if(entity.name.equals(name) && entity.tel.equals(tel)) {
        isHasContact = true;
        break;
      }
    }

    return isHasContact;
  }
  private void addIncomingContact() {

    String name = UserPreferences.getIncomingName();
    // The phone set is copied into a list; a null set gives an empty list, which skips the write.
    Set<String> tels = UserPreferences.getIncomingPhones();
    List<String> phones = new ArrayList<>();
    if(tels != null) {
      for(String tel: tels) {
        phones.add(tel);
      }
    }

    if(!"".equals(name) && phones.size() > 0) {

      // 如果通讯录中已经存在该号码，则不再进行写入操作
      if(!hasContact(name, phones.get(0))) {
        com.eltario.android.utils.contact.ContactWriter.addContact(this, name, phones);

      }

    }
  }

  /**
   * Delay before the home tab reloads after a conference-clear broadcast.
   */
  private static final long CONF_CLEAR_DELAY_TIME = 5 * 1000;
  private static final long START_CONF_SEARCH_INTERVAL = 600;
  /**
   * Held so onStop can dispose the version check.
   */
  private Disposable versionDisposable = null;
  AlertDialog.Builder updateDialogBuilder = null;

  /**
   * Set by the first successful version check and reset in onStop.
   */
  boolean updateChecked = false;
}
