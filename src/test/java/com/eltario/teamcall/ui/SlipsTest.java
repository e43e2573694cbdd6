package com.eltario.teamcall.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.eltario.teamcall.AppHarness;
import com.eltario.teamcall.R;
import com.eltario.teamcall.ui.activity.CallRecordingActivity;
import com.eltario.teamcall.ui.activity.LoginActivity;
import com.eltario.teamcall.ui.activity.RegistActivity;
import com.eltario.teamcall.ui.activity.UserPwdSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Plain slips of the surveys (gaps-*.md §7) that the jobs run into. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    @Rule
    public final AppHarness harness = new AppHarness();

    /**
     * Jobs 2, 3 and 5: login, "next" and "confirm" read fields that stay null until typed, so a tap
     * before that would crash; each button stays off until its fields have been typed.
     */
    @Test
    public void accountButtonsStayOffUntilTheirFieldsAreTyped() {
        // The login button turns on only once both the phone number and the password have been
        // typed.
        Activity login = AppHarness.launch(LoginActivity.class, null);
        type(login, R.id.et_tel, "13800000001");
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.et_pwd, "password1");
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());

        Intent tag1 = new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class).putExtra("tag", 1);
        Activity regist = AppHarness.launch(RegistActivity.class, tag1);
        type(regist, R.id.et_tel, "13800000001");
        // Only the phone number is typed here, so "next" must still be off.
        assertFalse(regist.findViewById(R.id.btn_next).isEnabled());

        Activity pwdPage = AppHarness.launch(UserPwdSettingActivity.class, null);
        type(pwdPage, R.id.et_vercode, "123456");
        // Only the code is typed, so "confirm" must still be off.
        assertFalse(pwdPage.findViewById(R.id.btn_commit).isEnabled());
    }

    /** Job 10: the recording screen counts minutes past the hour (61:05, not 1:05). */
    @Test
    public void recordingTimesCountMinutesPastAnHour() {
        // A duration of 3665000 ms is 3665 s, which is 61 min 5 s, so the total reads "61:05". The
        // loopback URL keeps playback from reaching any outside host.
        Intent played = new Intent(RuntimeEnvironment.getApplication(), CallRecordingActivity.class)
                .putExtra("confrecordurl", "http://127.0.0.1:1/c1").putExtra("isPlayed", true).putExtra("duration", 3665000);
        Activity recording = AppHarness.launch(CallRecordingActivity.class, played);
        assertEquals("61:05", ((TextView) recording.findViewById(R.id.time_all)).getText().toString());
    }

    /**
     * setText fires the field's text watchers at once, so the button states are current when this
     * returns.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
