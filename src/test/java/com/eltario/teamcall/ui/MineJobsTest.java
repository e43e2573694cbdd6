/*
 * Drives the Mine tab and the pages it leads to under Robolectric, against the fake server held by
 * the AppHarness rule, and checks what the user sees. Most tests register or log in through the
 * harness and seed server state such as credit, conference records or referral codes. They then
 * launch or click into an activity and poll with AppHarness.waitFor until asynchronous replies
 * reach the views. UserPreferences serves as the shared per-tel cache that the shown text is
 * compared against. The private helpers at the end act as the camera, gallery, crop and payment
 * counterparts, writing small PNGs and encrypted prepay payloads where the app expects them.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltario.android.utils.DesUtils;
import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.server.ConfRecord;
import com.eltario.teamcall.ui.activity.BalanceActivity;
import com.eltario.teamcall.ui.activity.ContactDetailsActivity;
import com.eltario.teamcall.ui.activity.MeetingFriendActivity;
import com.eltario.teamcall.ui.activity.ReferralCodeActivity;
import com.eltario.teamcall.ui.activity.UserDetailInfoActivity;
import com.eltario.teamcall.ui.cache.ContactCache;
import com.eltario.teamcall.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import static com.eltario.teamcall.ui.AccountJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-27: the Mine tab and balance, the wallet page, meeting friends, referral code, profile. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * The account every test logs in with; other numbers are registered only to appear as friends
     * or referrers.
     */
    private static final String TEL = "13800000001";
    private static final String PWD = "password1";
    /**
     * As a JUnit rule, a fresh harness and fake server are built around each test, so server state
     * such as credit or records never leaks between tests.
     */
    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void mineTabShowsTheLoginAndTheServersBalance() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        // The Mine tab is the fragment tagged "nav_4"; its view is read directly rather than
        // through the tab bar.
        View mine = tabs.getFragmentManager().findFragmentByTag("nav_4").getView();
        assertEquals(TEL, ((TextView) mine.findViewById(R.id.tab_nav_3_user_tel)).getText().toString());
        assertEquals(TEL, ((TextView) mine.findViewById(R.id.tab_nav_3_user_nav_name)).getText().toString());
        // With no credit on the server yet, the cached balance is zero and is shown with two
        // decimals.
        assertEquals("余额：0.00元", ((TextView) mine.findViewById(R.id.tab_nav_3_account_arrow)).getText().toString());

        // The server answers under the hidden key "", which the app reads as both base and power
        // (decisions.md 2): the value shown is the app's reading of that answer, cached per tel.
        harness.server.credit(TEL, 1);
        // The tabs activity is launched anew so the Mine fragment reads the balance again after
        // the credit.
        View mineAgain = AppHarness.launch(tabs.getClass(), null).getFragmentManager().findFragmentByTag("nav_4").getView();
        TextView balance = (TextView) mineAgain.findViewById(R.id.tab_nav_3_account_arrow);
        // No fixed amount is asserted, only that the cache became non-zero and the label matches
        // it, formatted with an English locale: a cached 1.5f must read "余额：1.50元".
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getBalance(TEL) != 0f
                && balance.getText().toString().equals(String.format(Locale.ENGLISH, "余额：%.2f元", UserPreferences.getBalance(TEL))), 10000));
        // Kept so the service refresh below can be shown to restore exactly this value.
        float read = UserPreferences.getBalance(TEL);

        // BalanceService (started after login and after a call) refreshes the cached balance.
        UserPreferences.setBalance(TEL, 0f);
        // The cache is zeroed first, so the wait below can only pass if the service, started here
        // directly with flags 0 and start id 1, fetched the balance again.
        Robolectric.buildService(BalanceService.class, new Intent("com.eltario.balance.service")).create().startCommand(0, 1);
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getBalance(TEL) == read, 10000));

        Activity page = AppHarness.launch(BalanceActivity.class, null);
        TextView shown = (TextView) page.findViewById(R.id.activity_balance_txt);
        // The balance page formats differently from the Mine tab: default locale and a space
        // before the unit, e.g. "余额：1.50 元" for 1.5.
        assertTrue(AppHarness.waitFor(() -> shown.getText().toString().equals(
                "余额：" + String.format(Locale.getDefault(), "%.2f", read) + " 元"), 10000));
        // The loading tip fragment must be removed once the query has answered.
        assertTrue(AppHarness.waitFor(() -> page.getFragmentManager().findFragmentByTag("Balance_LoadingTipFragment") == null, 5000));
    }

    @Test
    public void loggedOutMineTabAsksForALoginFirst() throws Exception {
        AppHarness.launch(com.eltario.teamcall.ui.activity.BootActivity.class, null);
        // btn_jump on the boot page skips login; AppHarness.next waits up to the given
        // milliseconds for the next started activity.
        AppHarness.next(10000).findViewById(R.id.btn_jump).performClick();
        Activity tabs = AppHarness.next(5000);
        View mine = tabs.getFragmentManager().findFragmentByTag("nav_4").getView();
        assertEquals("未验证", ((TextView) mine.findViewById(R.id.tab_nav_3_user_nav_name)).getText().toString());
        assertEquals(View.GONE, mine.findViewById(R.id.tab_nav_3_user_tel_frame).getVisibility());
        // Logged out, the balance label stays empty instead of showing a zero balance.
        assertEquals("", ((TextView) mine.findViewById(R.id.tab_nav_3_account_arrow)).getText().toString());
        mine.findViewById(R.id.tab_nav_4_account).performClick();
        // The toast is posted on the main looper, so it only exists after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        mine.findViewById(R.id.tab_nav_3_user_nav).performClick();
        assertTrue(AppHarness.next(2000) instanceof com.eltario.teamcall.ui.activity.LoginActivity);
    }

    @Test
    public void walletPageLoadsTheSignedRouterAndAnswersItsCommandsUnpaid() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        tabs.getFragmentManager().findFragmentByTag("nav_4").getView().findViewById(R.id.tab_nav_4_account).performClick();
        Activity wallet = AppHarness.next(2000);
        assertTrue(wallet instanceof WXPayEntryActivity);
        WebView web = (WebView) wallet.findViewById(R.id.activity_account_charge_web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The wallet URL must begin with this tel's cached web router followed by the fixed
        // app-type and version parameters.
        assertTrue(url, url.startsWith(UserPreferences.getWebRouter(TEL) + "?apptype=0&bver="));
        // The user id and webtype=1 must come right before the sign parameter.
        assertTrue(url, url.contains("&userid=" + UserPreferences.getUserId() + "&webtype=1&sign="));
        // The page talks to the app through the JavaScript interface registered as
        // "messageHandlers"; it is called by reflection as the page would call it.
        Object bridge = shadowOf(web).getJavascriptInterface("messageHandlers");
        Method fromPage = bridge.getClass().getMethod("TeamCallJSBridge2App", String.class);
        // Lets the reflective call reach the method even when the bridge's class is not public.
        fromPage.setAccessible(true);

        // The balance answer goes back to the page as the app reads it (hidden key, see the Mine tab test).
        harness.server.credit(TEL, 1);
        // Command 101000 asks for the balance; the app answers by loading a URL carrying command
        // 201000 with the balance as a two-decimal string.
        fromPage.invoke(bridge, "{\"cmdid\":101000}");
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getBalance(TEL) != 0f && shadowOf(web).getLastLoadedUrl().contains(
                String.format(Locale.ENGLISH, "\"cmdid\":201000,\"cos\":2,\"balancestr\":\"%.2f\"", UserPreferences.getBalance(TEL))), 10000));

        // WeChat Pay: the real SDK with no WeChat app sends nothing.
        fromPage.invoke(bridge, "{\"cmdid\":101001,\"data\":\"" + prepay(2, "o1") + "\"}");
        assertTrue(AppHarness.waitFor(() -> "微信支付请求发送失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Alipay: the stand-in answers not paid.
        fromPage.invoke(bridge, "{\"cmdid\":101001,\"data\":\"" + prepay(1, "o2") + "\"}");
        assertTrue(AppHarness.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // WeChat's answer "paid" is checked with the server's order query, which answers unpaid.
        ((WXPayEntryActivity) wallet).onResp(new PayResp());
        assertTrue(AppHarness.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("\"cmdid\":201001,\"cos\":2,\"state\":2"), 10000));

        // Command 101003 opens the meeting-friends page, carrying the mftype from the command as
        // an intent extra.
        fromPage.invoke(bridge, "{\"cmdid\":101003,\"mftype\":3}");
        Activity friends = AppHarness.next(2000);
        assertTrue(friends instanceof MeetingFriendActivity);
        assertEquals(3, friends.getIntent().getIntExtra("mftype", 0));
        // A confirm in plain text or without a field gets the WebView's own dialog; a failed icon leaves the page shown.
        assertFalse(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "确定离开?", null));
        assertFalse(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "{\"title\":\"支付\"}", null));
        // The proxy request answers false to every boolean getter, so it reports a non-main-frame
        // resource, and null to everything else; the error itself is null too.
        shadowOf(web).getWebViewClient().onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, m, args) -> m.getReturnType() == boolean.class ? false : null), null);
        assertEquals(View.VISIBLE, web.getVisibility());

        // Command 100000 closes the wallet page.
        fromPage.invoke(bridge, "{\"cmdid\":100000}");
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void meetingFriendsListsWhoTheUserMetAndOpensTheirDetails() throws Exception {
        harness.register("13800000002", PWD);
        harness.register("13800000003", PWD);
        harness.logIn(TEL, PWD);
        long now = System.currentTimeMillis();
        // One conference owned by the logged-in user, in which both friends joined within the last
        // minute, so both should be listed as first-degree friends.
        harness.server.addConfRecord(new ConfRecord(TEL, "c1", now - 60000, now)
                .addLog("13800000003", now - 50000, "join").addLog("13800000002", now - 40000, "join"));
        Activity friends = AppHarness.launch(MeetingFriendActivity.class,
                new Intent().putExtra("mftype", 3));
        assertEquals("一度会友", ((TextView) friends.findViewById(R.id.activity_meeting_friend_top_center)).getText().toString());
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.activity_meeting_friend_recycler_view);
        // Each attempt advances the main looper 800 ms, then measures and lays out the
        // RecyclerView at 480×1600, because rows are only bound during layout; this is the same
        // work as drawn().
        assertTrue(AppHarness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            return AppHarness.find(list, "13800000002") != null;
        }, 10000));
        assertNotNull(AppHarness.find(list, "13800000003"));
        // A row is clicked by its text, which opens the friend's contact details.
        click(list, "13800000002");
        Activity details = AppHarness.next(2000);
        assertTrue(details instanceof ContactDetailsActivity);
    }

    @Test
    public void aFriendWhoseOneCharacterContactWasDeletedIsStillDrawn() throws Exception {
        harness.register("13800000002", PWD);
        // Creates a device contact with a one-character name for the friend's number; the returned
        // id is later used to drop it from the cache.
        long mum = ContactJobsTest.contact("妈", "13800000002");
        harness.logIn(TEL, PWD);
        // The cache must be loaded so the list shows the contact name instead of the bare number.
        ContactCache.loadContacts(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        harness.server.addConfRecord(new ConfRecord(TEL, "c1", now - 60000, now).addLog("13800000002", now - 40000, "join"));
        Activity friends = AppHarness.launch(MeetingFriendActivity.class, new Intent().putExtra("mftype", 3));
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.activity_meeting_friend_recycler_view);
        assertTrue(AppHarness.waitFor(() -> drawn(list, "妈"), 10000));
        // Deleted on its details page, which drops it from the cache; the list draws its row again.
        ContactCache.removeGroup(mum);
        // The adapter is told to rebind every row after the cache change, as happens when the user
        // returns from the details page.
        list.getAdapter().notifyDataSetChanged();
        assertTrue(drawn(list, "妈"));
    }

    /**
     * Advances the main looper 800 ms, lays the list out at 480×1600 so its rows are bound, and
     * reports whether any child shows the given text.
     */
    private static boolean drawn(RecyclerView list, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return AppHarness.find(list, text) != null;
    }

    @Test
    public void referralCodeIsSubmittedOnceThenShownLocked() throws Exception {
        harness.register("13800000002", PWD);
        // The valid code belongs to the second user; the logged-in user submits it as their
        // referrer.
        String code = harness.server.referralCodeOf("13800000002");
        harness.logIn(TEL, PWD);
        Activity page = AppHarness.launch(ReferralCodeActivity.class, null);
        View commit = page.findViewById(R.id.activity_referral_code_commit);
        // The wait result is not asserted; it only gives the overlay time to clear before the
        // button is checked.
        AppHarness.waitFor(() -> page.findViewById(R.id.activity_referral_code_mash).getVisibility() == View.GONE, 5000);
        // Submitting stays disabled while the code boxes are empty.
        assertFalse(commit.isEnabled());
        android.view.ViewGroup input = (android.view.ViewGroup) page.findViewById(R.id.activity_referral_code_input);
        // The input is four one-character boxes filled in order; "ABCD" is a code the server does
        // not know. The code from the server must have at least four characters, or substring
        // would throw.
        for (int i = 0; i < 4; i++) ((EditText) input.getChildAt(i)).setText("ABCD".substring(i, i + 1));
        commit.performClick();
        // After a failed request the button text returns to "提交", and the toast reports that the
        // code does not exist.
        assertTrue(AppHarness.waitFor(() -> "提交".equals(((TextView) commit).getText().toString()), 10000));
        assertEquals("请求失败，推荐码不存在", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
        // With all four boxes filled again, submitting is possible.
        assertTrue(commit.isEnabled());
        commit.performClick();
        View success = page.findViewById(R.id.activity_referral_code_cmt_succ);
        assertTrue(AppHarness.waitFor(() -> success.getVisibility() == View.VISIBLE, 10000));
        // After success the button reads "已提交邀请码", and the success panel's button leads on to the
        // wallet page.
        assertEquals("已提交邀请码", ((TextView) commit).getText().toString());
        page.findViewById(R.id.activity_referral_code_cmt_succ_blnbtn).performClick();
        assertTrue(AppHarness.next(2000) instanceof WXPayEntryActivity);

        Activity later = AppHarness.launch(ReferralCodeActivity.class, null);
        TextView laterCommit = (TextView) later.findViewById(R.id.activity_referral_code_commit);
        // A fresh launch learns from the server that a code was already submitted and shows it
        // locked: button text set, button disabled, first box filled with the code's first
        // character.
        assertTrue(AppHarness.waitFor(() -> "已提交邀请码".equals(laterCommit.getText().toString()), 10000));
        assertFalse(laterCommit.isEnabled());
        android.view.ViewGroup shown = (android.view.ViewGroup) later.findViewById(R.id.activity_referral_code_input);
        assertEquals(code.substring(0, 1), ((EditText) shown.getChildAt(0)).getText().toString());
    }

    @Test
    public void profileNameGoesToTheServerAndTheCroppedAvatarIsKeptPerTel() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        View mine = tabs.getFragmentManager().findFragmentByTag("nav_4").getView();
        // When logged in, the user header opens the profile page instead of login.
        mine.findViewById(R.id.tab_nav_3_user_nav).performClick();
        Activity profile = AppHarness.next(2000);
        assertTrue(profile instanceof UserDetailInfoActivity);
        assertEquals(TEL, ((TextView) profile.findViewById(R.id.activity_self_info_nav_bar_tel_tel)).getText().toString());

        // Rows are found by their visible label; "姓名" is the name row, and the click opens a
        // dialog fragment shown after idling.
        click(profile.getWindow().getDecorView(), "姓名");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog input = ((DialogFragment) profile.getFragmentManager().findFragmentByTag("UserUpdateInfoFragment_tip")).getDialog();
        ((EditText) input.findViewById(R.id.custom_input_dialog_input_edit)).setText("张三");
        input.findViewById(R.id.custom_input_dialog_sure_btn).performClick();
        TextView name = (TextView) profile.findViewById(R.id.activity_self_info_name);
        assertTrue(AppHarness.waitFor(() -> "张三".equals(name.getText().toString()), 10000));
        assertEquals("张三", UserPreferences.getUserName(TEL));
        // A second login through UserApi shows the server itself stored the new name, not only the
        // local cache; AppHarness.call waits for the callback's JSON.
        assertEquals("张三", AppHarness.<com.google.gson.JsonObject>call(r -> com.eltario.teamcall.bussiness.user.kernel.UserApi.login(
                0, TEL, PWD, UserPreferences.getClientId(), "", 2, UserPreferences.getRouterType(), r)).get("name").getAsString());

        // From the camera (its option's label is a hidden blank) and from the gallery: the picture
        // goes through the crop intent into the tel's own file.
        ShadowActivity shadow = shadowOf(profile);
        // The avatar is kept under a folder named after the tel, in a file also named after the
        // tel, so each account has its own.
        File saved = new File(profile.getExternalFilesDir("/users/" + TEL + "/pic/header_img"), TEL + ".png");
        android.view.ViewGroup options = (android.view.ViewGroup) photoSource(profile).findViewById(R.id.options_ll);
        // The loop clicks the options in order until one reports it was handled, which is the
        // first option with a click listener; the loop body is deliberately empty.
        for (int i = 0; !options.getChildAt(i).performClick(); i++) ;
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app passes a FileProvider uri as the capture output; only its last path segment is
        // used to find the real file in the Pictures folder.
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes its shot where the FileProvider uri points (Robolectric can't open that provider).
        picture(new File(profile.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), shot.getLastPathSegment()));
        // The camera returns OK with no data, because its result is in the output file.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        // The crop request works on the same uri the camera wrote to.
        assertEquals(shot, crop(shadow).getData());
        assertTrue(saved.length() > 0);
        // Deleting the avatar lets the gallery path below prove it writes the file again.
        assertTrue(saved.delete());

        click(photoSource(profile).getWindow().getDecorView(), "从手机相册选择");
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A file uri in the cache folder plays the picture the gallery hands back.
        Uri picked = Uri.fromFile(picture(new File(profile.getCacheDir(), "picked.png")));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, crop(shadow).getData());
        assertTrue(saved.length() > 0);

        // Back on the Mine tab: the new name and the avatar.
        Activity back = AppHarness.launch(tabs.getClass(), null);
        View mineAgain = back.getFragmentManager().findFragmentByTag("nav_4").getView();
        assertEquals("张三", ((TextView) mineAgain.findViewById(R.id.tab_nav_3_user_nav_name)).getText().toString());
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) mineAgain.findViewById(R.id.tab_nav_3_user_nav_photo)).getDrawable();
        // The avatar on the Mine tab is 8 pixels wide, the size picture() writes, so it is the
        // cropped file just saved.
        assertEquals(8, avatar.getBitmap().getWidth());
    }

    @Test
    public void balanceLeftWhileLoadingClosesItsDialogAfterTheStateIsSaved() throws Exception {
        harness.logIn(TEL, PWD);
        org.robolectric.android.controller.ActivityController<BalanceActivity> page =
                Robolectric.buildActivity(BalanceActivity.class).create().start().resume();
        // The activity is stopped and its state saved before the main looper runs, so the balance
        // reply can only arrive afterwards.
        page.pause().stop().saveInstanceState(new android.os.Bundle()); // Home at once, while the query loads
        shadowOf(Looper.getMainLooper()).idle();
        // After the pending work runs, the loading tip must be gone and nothing may throw, even
        // though the state was already saved.
        assertNull(page.get().getFragmentManager().findFragmentByTag("Balance_LoadingTipFragment"));
        page.destroy();
    }

    @Test
    public void profileSurvivesAnInterruptedPermissionAskAndARecreationWhileTheCameraIsOpen() throws Exception {
        // The static FileProvider cache may still hold folders from an earlier test's app, which
        // would produce uris for the wrong folders.
        forgetFileProviderFolders();
        org.robolectric.android.controller.ActivityController<UserDetailInfoActivity> controller =
                Robolectric.buildActivity(UserDetailInfoActivity.class).setup();
        UserDetailInfoActivity profile = controller.get();
        // Both permission request codes arrive with empty permission and result arrays, as when
        // the system dialog is interrupted; after both, the latest toast must be the refusal
        // message.
        profile.onRequestPermissionsResult(160, new String[0], new int[0]);
        profile.onRequestPermissionsResult(161, new String[0], new int[0]);
        assertEquals("对不起你没有同意该权限", ShadowToast.getTextOfLatestToast());

        android.view.ViewGroup options = (android.view.ViewGroup) photoSource(profile).findViewById(R.id.options_ll);
        for (int i = 0; !options.getChildAt(i).performClick(); i++) ;
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(profile.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), shot.getLastPathSegment()));
        // After recreation the result goes to the new instance, whose shadow must also receive the
        // crop request; the capture intent is the one started by the old instance.
        controller.recreate(); // e.g. the process was killed while the camera was open
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(shot, crop(shadow).getData());
        controller.pause().stop().destroy();
        // Cleared again so later tests do not see this test's app folders.
        forgetFileProviderFolders();
    }

    /** FileProvider keeps the folders it found for the first test's app; each test's app has its own. */
    private static void forgetFileProviderFolders() throws Exception {
        // Clears the private static folder map by reflection, so the provider rebuilds it for the
        // current app.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Clicks the avatar row, idles so the dialog fragment is shown, and returns the dialog
     * offering camera and gallery.
     */
    private static android.app.Dialog photoSource(Activity profile) {
        click(profile.getWindow().getDecorView(), "头像");
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) profile.getFragmentManager().findFragmentByTag("IosDialogOnClickPhoto")).getDialog();
    }

    /** The crop app: writes the cropped picture where the crop intent asks and answers OK. */
    private static Intent crop(ShadowActivity shadow) throws Exception {
        // The next started activity must be the crop request; it is taken from the shadow, so each
        // call consumes one started intent.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The output extra is read with getPath, so this works only when the crop intent carries a
        // file uri.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // OK is answered with an empty intent, since the cropped picture is in the output file.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        return crop;
    }

    /** What the wallet page hands on for a pay command: the server's prepay answer, DES-encrypted. */
    private static String prepay(int payType, String orderId) throws Exception {
        // The payload reports success (rlt 1), the order id, and the pay type as an enum code,
        // with both the WeChat prepay fields and an Alipay order string, so one payload serves
        // either branch.
        String json = "{\"service\":{\"rlt\":{\"enumcode\":1},\"orderid\":\"" + orderId + "\",\"paytype\":{\"enumcode\":" + payType + "},"
                + "\"prepayresp\":{\"prepayresp_appid\":\"YOUR_WECHAT_APP_ID\",\"prepayresp_partnerid\":\"p\",\"prepayresp_package\":\"Sign=WXPay\","
                + "\"prepayresp_noncestr\":\"n\",\"prepayresp_timestamp\":\"1\",\"prepayresp_prepayid\":\"w1\",\"prepayresp_sign\":\"s\","
                + "\"prepayresp_alipaystr\":\"order=" + orderId + "\"}}}";
        // Line breaks in the encrypted text are removed so it fits inside one JSON string in the
        // bridge command.
        return DesUtils.encrypt(json).replace("\n", "");
    }

    private static File picture(File file) throws Exception {
        // Creates missing folders, since the camera, crop and gallery paths may not exist yet.
        file.getParentFile().mkdirs();
        // A solid 8×8 bitmap, small enough for tests; its width is what the Mine tab assertion
        // checks.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file is returned so callers can wrap it in a uri in one expression.
        return file;
    }
}
