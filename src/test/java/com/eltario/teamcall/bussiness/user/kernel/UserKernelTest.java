/*
 * Checks three user-kernel steps against an EnvelopeServer. The first refreshes the router list,
 * the second is a login that a fresh session answers locally, and the third has the balance
 * service store a reply and stop itself. setUp points the teamcall.router system property at the
 * server, and tearDown clears it so it does not carry into later tests.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import android.app.Application;
import android.app.Service;

import com.eltario.teamcall.bussiness.absprotocol.OnResultCallback;
import com.eltario.teamcall.bussiness.http.AppContextHolder;
import com.eltario.teamcall.bussiness.http.EnvelopeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserKernelTest {
    private EnvelopeServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPreferences.initPreferences(app);
        AppContextHolder.setContext(app);
        server = new EnvelopeServer();
        System.setProperty("teamcall.router", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("teamcall.router");
        server.stop();
    }

    @Test
    public void routerSettingReplacesTheDefaultRouters() {
        // The reply lists one router, the server's own URL with ?r added, so the stored set can be
        // told apart from the property value.
        server.reply = "{\"service\":{\"rlt\":{\"enumcode\":1},\"routers\":[\"" + server.url() + "?r\"]}}";
        // refreshRouters completes before returning: the request count and the stored set are
        // checked right after it.
        UserBootstrap.refreshRouters();
        assertEquals(1, server.requests.size());
        assertEquals(2197880834L, server.requests.get(0).get("cmdid").getAsLong());
        // The stored set holds exactly the router from the reply.
        assertEquals(Collections.singleton(server.url() + "?r"), UserPreferences.getAppUrlSet());
    }

    @Test
    public void loginWithASessionStillFreshAcceptsWithoutARequest() {
        // An expiry of 24 with a last login of now counts as fresh, so login answers without
        // contacting the server.
        UserPreferences.setSessionExpire(24);
        UserPreferences.setLastLoginTime(System.currentTimeMillis());
        // A one-element array lets the anonymous callback store its result; null would mean no
        // callback ran.
        final Boolean[] accepted = {null};
        UserBootstrap.login(new OnResultCallback<Boolean>() {
            @Override
            public void accept(Boolean ok) {
                accepted[0] = ok;
            }

            @Override
            public void fail(String message) {
                accepted[0] = false;
            }

            @Override
            public void error(Throwable throwable) {
                accepted[0] = false;
            }
        });
        assertEquals(Boolean.TRUE, accepted[0]);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void balanceServiceStoresTheBalanceAndStops() throws Exception {
        UserPreferences.setLoginTel("13800000000");
        // The balance request goes to the major URL, set here to the server.
        UserPreferences.setMajorUrl(server.url());
        server.reply = "{\"service\":{\"rlt\":{\"enumcode\":1},\"balance\":{\"\":2}}}";
        Service service = Robolectric.buildService(BalanceService.class).create().get();
        // Start id 1 with a null intent; the test then polls up to 100 times at 50 ms, about 5
        // seconds, for the service to stop itself.
        service.onStartCommand(null, 0, 1);
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(2197881603L, server.requests.get(0).get("cmdid").getAsLong());
        // The balance is kept per phone number and read back for the logged-in one.
        assertEquals(200f, UserPreferences.getBalance("13800000000"), 0f);
    }
}
