/*
 * Drives the account screens end to end under Robolectric against the harness's server. It covers
 * logging in, registering, resetting and changing the password, recovering from an expired session
 * and signing out. Tests type into EditTexts and tap views. They then wait for the next started
 * activity, a one-button notice dialog, or a server-side effect such as the session the server
 * maps to a number. The private helpers at the bottom chain these steps across screens.
 * openSettings saves its started intent in settingsIntent, which the sign-out test feeds back as
 * the settings result.
 */
package com.eltario.teamcall.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.bussiness.group.service.GroupApi;
import com.eltario.teamcall.bussiness.user.kernel.BalanceService;
import com.eltario.teamcall.bussiness.user.kernel.UserApi;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;
import com.eltario.teamcall.ui.activity.BootActivity;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.activity.PasswordSettingActivity;
import com.eltario.teamcall.ui.activity.RegistActivity;
import com.eltario.teamcall.ui.activity.SettingsActivity;
import com.eltario.teamcall.ui.activity.TabNavActivity;
import com.eltario.teamcall.ui.activity.UserPwdSettingActivity;
import com.eltario.teamcall.ui.cache.GroupCache;
import com.eltario.teamcall.ui.prefs.AppPrefs;
import com.eltario.teamcall.ui.service.GetRegisterUserService;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-7: log in, register, reset and change the password, session expiry, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The number every test uses; requestCode expects the confirm dialog to show it as +86 138
     * 0000 0001.
     */
    private static final String TEL = "13800000001";
    private static final String PWD = "password1";
    /**
     * The rule supplies harness.server and the launch, wait and call helpers used throughout.
     */
    @Rule
    public final AppHarness harness = new AppHarness();

    @Test
    public void logInStoresTheSessionOpensTheTabsAndStartsTheFollowUps() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        assertTrue(tabs instanceof TabNavActivity);
        assertEquals(TEL, UserPreferences.getLoginTel());
        assertEquals(TEL, UserPreferences.getLastLoginTel());
        // The session id stored on the phone must be one the server maps back to this number.
        assertEquals(TEL, harness.server.telForSession(String.valueOf(UserPreferences.getHttpSessionId())));
        List<String> services = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop collects every service
        // started during login.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            services.add(i.getComponent().getClassName());
        assertTrue(services.toString(), services.contains(GetRegisterUserService.class.getName()));
        assertTrue(services.toString(), services.contains(BalanceService.class.getName()));
    }

    @Test
    public void loginScreenRefusesShortInputAndShowsTheServersReasonForAWrongPassword() throws Exception {
        harness.register(TEL, PWD);
        Activity login = AppHarness.launch(LoginActivity.class, null);
        // A six-digit number is refused first, then a short password, then a wrong password that
        // only the server can refuse.
        type(login, R.id.et_tel, "138000");
        type(login, R.id.et_pwd, PWD);
        assertEquals("请输入正确的手机号码", tapAndReadNotice(login, R.id.btn_login));
        type(login, R.id.et_tel, TEL);
        type(login, R.id.et_pwd, "short");
        assertEquals("请输入8-16位的密码", tapAndReadNotice(login, R.id.btn_login));
        type(login, R.id.et_pwd, "wrongpassword");
        assertEquals("账号或密码错误", tapAndReadNotice(login, R.id.btn_login));
        assertFalse(UserPreferences.isAuth());
        assertFalse(login.isFinishing());
        // None of the three attempts started another activity.
        assertNull(AppHarness.next(500));
    }

    @Test
    public void registerWithAnSmsCodeSetAPasswordAndLogInWithIt() throws Exception {
        ActivityController<LoginActivity> login = loginFromStart();
        login.get().findViewById(R.id.btn_toRegist).performClick();
        Activity regist = AppHarness.next(2000);
        // The register route opens RegistActivity with tag 1.
        assertEquals(1, regist.getIntent().getIntExtra("tag", 0));
        // setNewPassword ends by logging in with the new password and reaching the tabs.
        setNewPassword(login, regist, "newpass123");
        assertTrue(login.get().isFinishing());
        assertEquals(TEL, harness.server.telForSession(String.valueOf(UserPreferences.getHttpSessionId())));
    }

    @Test
    public void forgottenPasswordIsResetByTheSameRoute() throws Exception {
        harness.register(TEL, PWD);
        ActivityController<LoginActivity> login = loginFromStart();
        login.get().findViewById(R.id.btn_forgetPwd).performClick();
        Activity regist = AppHarness.next(2000);
        // The forgotten-password route opens the same RegistActivity, told apart here by its
        // title.
        assertEquals("忘记密码", ((TextView) regist.findViewById(R.id.tv_title)).getText().toString());
        setNewPassword(login, regist, "resetpass9");
        assertTrue(UserPreferences.isAuth());
    }

    @Test
    public void codePagesShowTheServersRefusalsAndCheckThePasswordTwice() throws Exception {
        harness.register(TEL, PWD);
        // With tag 1 and a number the server already has, asking for a code brings the server's
        // refusal.
        Intent tag1 = new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class).putExtra("tag", 1);
        Activity regist = AppHarness.launch(RegistActivity.class, tag1);
        type(regist, R.id.et_tel, TEL);
        regist.findViewById(R.id.btn_getCode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSure).performClick();
        assertEquals("该号码已注册", waitForNotice(regist));

        Intent tag2 = new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class).putExtra("tag", 2);
        regist = AppHarness.launch(RegistActivity.class, tag2);
        type(regist, R.id.et_tel, TEL);
        // With tag 2 the code is sent, and a wrong code is refused when Next is tapped.
        requestCode(regist);
        type(regist, R.id.et_vercode, "99999");
        assertEquals("验证码错误", tapAndReadNotice(regist, R.id.btn_next));

        // The password page is opened directly with telno and guid extras; both the mismatch and
        // the length check are expected as notices.
        Activity pwdPage = AppHarness.launch(PasswordSettingActivity.class,
                new Intent().putExtra("telno", TEL).putExtra("guid", "g"));
        type(pwdPage, R.id.et_password, "abcdefgh1");
        type(pwdPage, R.id.et_password_sure, "abcdefgh2");
        assertEquals("两次密码输入不一致", tapAndReadNotice(pwdPage, R.id.btn_commit));
        type(pwdPage, R.id.et_password, "abc");
        type(pwdPage, R.id.et_password_sure, "abc");
        assertEquals("请输入8-16位的密码", tapAndReadNotice(pwdPage, R.id.btn_commit));
        // None of the refusals opened another screen.
        assertNull(AppHarness.next(300));
    }

    @Test
    public void changePasswordWhileLoggedInThenTheNewOneLogsIn() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        Activity settings = openSettings(tabs);
        // click finds the entry by its visible text.
        click(settings.getWindow().getDecorView(), "修改密码");
        Activity page = AppHarness.next(2000);
        assertTrue(page instanceof UserPwdSettingActivity);
        assertEquals(TEL, ((TextView) page.findViewById(R.id.tv_telno)).getText().toString());
        page.findViewById(R.id.btn_getCode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSure).performClick();
        // The code button turns disabled once the countdown starts; after that the code is read
        // from the server.
        AppHarness.waitFor(() -> !page.findViewById(R.id.btn_getCode).isEnabled(), 10000);
        type(page, R.id.et_vercode, harness.server.lastSmsCode(TEL));
        type(page, R.id.et_pwd, "changed123");
        page.findViewById(R.id.btn_commit).performClick();
        // The page finishing marks success, and the stored password is then the new one.
        assertTrue(AppHarness.waitFor(page::isFinishing, 10000));
        assertEquals("changed123", UserPreferences.getLoginPwd());
        // A direct UserApi login with the new password shows the server changed it too.
        JsonObject again = AppHarness.call(r -> UserApi.login(0, TEL, "changed123",
                UserPreferences.getClientId(), "", 2, UserPreferences.getRouterType(), r));
        assertEquals(TEL, again.get("telno").getAsString());
    }

    @Test
    public void expiredSessionLogsInAgainSilentlyAndWhenThatFailsAsksForANewLogin() throws Exception {
        harness.logIn(TEL, PWD);
        // The app holds a session the server no longer knows (expired): the next call answers -99.
        UserPreferences.setHttpSessionId(1);
        AppHarness.launch(TabNavActivity.class, null);
        // The tabs must log in again by themselves: the stored id changes from 1 to one the server
        // knows.
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getHttpSessionId() != 1
                && harness.server.telForSession(String.valueOf(UserPreferences.getHttpSessionId())) != null, 10000));
        assertTrue(UserPreferences.isAuth());
        // The silent login opens no screen.
        assertNull(AppHarness.next(300));

        // The password was reset on another phone: the silent login fails.
        resetPasswordElsewhere(TEL, "elsewhere99");
        // Forcing the unknown session again makes the next call fail, now while the app holds a
        // password the server no longer accepts.
        UserPreferences.setHttpSessionId(1);
        Activity current = AppHarness.launch(TabNavActivity.class, null);
        // Each open screen's receiver logs in again; the first failure clears the user id, so the
        // server's reason is the wrong password or, for a later try, the unknown account.
        String notice = waitForNotice(current);
        assertTrue(notice, notice.equals("账号或密码错误") || notice.equals("账号不存在"));
        assertFalse(UserPreferences.isAuth());
        // The failed silent login clears the stored password and number as well as the auth flag.
        assertEquals("", UserPreferences.getLoginPwd());
        assertEquals("", UserPreferences.getLoginTel());
        assertTrue(AppHarness.waitFor(current::isFinishing, 2000));
        // Once the tabs finish, the login screen is the next activity.
        assertTrue(AppHarness.next(2000) instanceof LoginActivity);
    }

    @Test
    public void aScreenPausedAndResumedStillAsksForANewLoginWhenTheSilentOneFails() throws Exception {
        harness.logIn(TEL, PWD);
        // A dialog or the notification shade came over the tabs and went: paused, resumed, never stopped.
        ActivityController<TabNavActivity> tabs = Robolectric.buildActivity(TabNavActivity.class).setup();
        // Paused and resumed without a stop; the expiry must still reach this screen.
        tabs.pause().resume();
        resetPasswordElsewhere(TEL, "elsewhere99");
        // The expiry is broadcast directly, with the action HttpClient sends on -99, instead of
        // coming from a server answer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.tc.session.expired"));
        String notice = waitForNotice(tabs.get());
        assertTrue(notice, notice.equals("账号或密码错误") || notice.equals("账号不存在"));
        assertTrue(AppHarness.waitFor(tabs.get()::isFinishing, 2000));
        // The controller is driven through destroy so the activity does not outlive the test.
        tabs.pause().stop().destroy();
    }

    @Test
    public void signOutClearsTheLoginAndCachesAndOpensTheLoginScreen() throws Exception {
        Activity tabs = harness.logIn(TEL, PWD);
        // A group is added through the API so that sign-out has a cache to clear.
        AppHarness.<com.google.gson.JsonElement>call(r -> GroupApi.addGroup("Team", new String[]{"13800000002", "13800000003"}, r));
        GroupCache.reload();
        // Waits for this number's group version to reach 1; only the reload after that is expected
        // to fill the cache.
        assertTrue(AppHarness.waitFor(() -> UserPreferences.getGpVersion(TEL) == 1, 10000));
        GroupCache.reload();
        assertFalse(GroupCache.groups.isEmpty());
        Activity settings = openSettings(tabs);
        TextView bottom = (TextView) settings.findViewById(R.id.settings_nav_activity_bottom_btn);
        assertEquals("退出登录", bottom.getText().toString());
        bottom.performClick();
        // Idling the main looper lets the prompt fragment be added before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) settings.getFragmentManager().findFragmentByTag("sign-out-prompt");
        click(prompt.getDialog().getWindow().getDecorView(), "退出登录");
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not deliver the result by itself, so the tabs receive it with the
        // intent saved by openSettings before the clearing is checked.
        shadowOf(tabs).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        assertFalse(UserPreferences.isAuth());
        assertEquals("", UserPreferences.getLoginTel());
        assertEquals(0L, UserPreferences.getHttpSessionId());
        assertTrue(GroupCache.groups.isEmpty());
        Activity login = AppHarness.next(2000);
        assertTrue(login instanceof LoginActivity);
        assertTrue(tabs.isFinishing());
        // The login screen comes up with the signed-out number already filled in.
        assertEquals(TEL, ((EditText) login.findViewById(R.id.et_tel)).getText().toString());
    }

    // ---- steps a user takes on several screens ----

    private Intent settingsIntent;

    /** A later launch of the app: BootActivity loads the routers and opens the login screen. */
    private static ActivityController<LoginActivity> loginFromStart() throws Exception {
        // First launch is marked done and the login flag is off, so BootActivity is expected to
        // open the login screen, as asserted below.
        AppPrefs.setFirstLaunchDone();
        UserPreferences.setLoginTag(false);
        AppHarness.launch(BootActivity.class, null);
        Intent intent = waitForStarted(10000);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The real login screen is built from the started intent so that its extras come along.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    private Activity openSettings(Activity tabs) throws Exception {
        // The settings entry sits in the fragment tagged nav_4; peek reads the started intent
        // without removing it.
        tabs.getFragmentManager().findFragmentByTag("nav_4").getView().findViewById(R.id.tab_nav_3_setting).performClick();
        settingsIntent = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        Activity settings = AppHarness.next(2000);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** On RegistActivity: the code, the password page, then back on the (singleTask) login screen to log in. */
    private void setNewPassword(ActivityController<LoginActivity> login, Activity regist, String pwd) throws Exception {
        // The login screen goes to the background while RegistActivity is in front.
        login.pause().stop();
        type(regist, R.id.et_tel, TEL);
        requestCode(regist);
        Button getCode = (Button) regist.findViewById(R.id.btn_getCode);
        // By the time requestCode returns, the countdown label reads 59 seconds.
        assertEquals("59 秒", getCode.getText().toString());
        type(regist, R.id.et_vercode, harness.server.lastSmsCode(TEL));
        regist.findViewById(R.id.btn_next).performClick();
        Activity pwdPage = AppHarness.next(10000);
        assertTrue(pwdPage instanceof PasswordSettingActivity);
        type(pwdPage, R.id.et_password, pwd);
        type(pwdPage, R.id.et_password_sure, pwd);
        pwdPage.findViewById(R.id.btn_commit).performClick();
        Intent back = waitForStarted(10000);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("密码设置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper 61 seconds runs the countdown out, so the button shows its
        // first label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // The intent back to the login screen is delivered to the existing instance, as for a
        // singleTask activity, which must already show the number.
        login.newIntent(back).restart().resume();
        assertEquals(TEL, ((EditText) login.get().findViewById(R.id.et_tel)).getText().toString());
        type(login.get(), R.id.et_pwd, pwd);
        login.get().findViewById(R.id.btn_login).performClick();
        assertTrue(AppHarness.next(10000) instanceof TabNavActivity);
    }

    /** Taps "get code", checks the number in the confirm dialog, confirms and waits for the countdown. */
    private void requestCode(Activity regist) throws Exception {
        regist.findViewById(R.id.btn_getCode).performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // TEL 13800000001 is shown with the +86 prefix and grouped 3-4-4, as 138 0000 0001.
        assertEquals("+86 138 0000 0001", ((TextView) confirm.findViewById(R.id.dialog_content2)).getText().toString());
        confirm.findViewById(R.id.btnSure).performClick();
        // The button turns disabled when the countdown starts; waiting on that means the server's
        // SMS code can be read next.
        assertTrue(AppHarness.waitFor(() -> !regist.findViewById(R.id.btn_getCode).isEnabled(), 10000));
    }

    private void resetPasswordElsewhere(String tel, String pwd) throws Exception {
        // The guid from the code request is needed by both the check and the new-password call, so
        // the three calls must run in this order.
        JsonObject code = AppHarness.call(r -> UserApi.requestVerCode(tel, 2, 0, r));
        String guid = code.get("guid").getAsString();
        AppHarness.<JsonObject>call(r -> UserApi.checkVerifyCode(tel, harness.server.lastSmsCode(tel), 2, guid, 0, r));
        AppHarness.<JsonObject>call(r -> UserApi.setNewPassword(tel, guid, pwd, r));
    }

    private static Intent waitForStarted(long ms) throws Exception {
        // getNextStartedActivity removes what it returns; the array carries the intent out of the
        // lambda and stays null on timeout.
        Intent[] started = new Intent[1];
        AppHarness.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return started[0];
    }

    /**
     * setText fills the field directly, and no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String tapAndReadNotice(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        return waitForNotice(activity);
    }

    /** Waits for the one-button notice (ConfirmDialogFragment2), reads it and leaves it with its button. */
    private static String waitForNotice(Activity activity) throws Exception {
        // The dialog is found by its tag, and its text is read from the same window as its button.
        assertTrue(AppHarness.waitFor(() -> noticeButton(activity) != null, 10000));
        View button = noticeButton(activity);
        String text = ((TextView) button.getRootView().findViewById(R.id.ios_style_dialog_known_layout_tip_txt)).getText().toString();
        button.performClick();
        // Waits for the dialog to close so that a later call does not read the same notice again.
        AppHarness.waitFor(() -> noticeButton(activity) == null, 2000);
        return text;
    }

    private static View noticeButton(Activity activity) {
        DialogFragment notice = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ios_style_dialog");
        // Returns null while the fragment or its dialog is missing or not showing, which waitFor
        // treats as not ready yet.
        if (notice == null || notice.getDialog() == null || !notice.getDialog().isShowing()) return null;
        return notice.getDialog().findViewById(R.id.ios_style_dialog_known_layout_btn);
    }

    static void click(View root, String text) {
        // The text may sit in a child that takes no clicks, so the loop below climbs to the
        // nearest clickable parent.
        View view = AppHarness.find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }
}
