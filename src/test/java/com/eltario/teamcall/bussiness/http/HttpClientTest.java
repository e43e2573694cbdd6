/*
 * Posts envelopes through HttpClient to an EnvelopeServer and checks how replies turn into handler
 * calls. enumcode 1 gives onSuccess. Code 0, a missing result, an HTTP error status or an empty
 * URL give onError, and -99 also broadcasts a session-expiry intent. Error answers still leave the
 * connection reusable. The shared handler saves its outcome in success and error, which the
 * assertions read right after postSync returns.
 */
package com.eltario.teamcall.bussiness.http;

import android.app.Application;
import android.content.Intent;

import com.eltario.android.utils.ServiceResponseUtils;
import com.eltario.teamcall.bussiness.absprotocol.WholeParcel;
import com.eltario.teamcall.bussiness.absprotocol.impl.DefaultTransaction;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetVerCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {
    /**
     * JUnit makes a new instance for each test, so these fields start null in every test.
     */
    private EnvelopeServer server;
    private JsonObject success;
    private ApiResult error;

    private final ApiHandler<JsonElement> handler = new ApiHandler<JsonElement>() {
        @Override
        public void onSuccess(JsonElement data) {
            success = data.getAsJsonObject();
        }

        @Override
        public void onError(ApiResult result) {
            error = result;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The client needs an application context, and the expiry test reads broadcasts from this
        // same application.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        server = new EnvelopeServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String body() {
        // Sequence 5, the command id and session 77 are the values the first test reads back from
        // the decrypted request.
        WholeParcel parcel = WholeParcel.create(5, 2197881345L,
                DefaultTransaction.create(77L, "13800000000"), new HTTP_GetVerCode("13800000000", 1, 2));
        // Wrapping the JSON as a quoted literal meets the server's check that the body starts and
        // ends with a quote.
        return QuotedJson.of(parcel.toJson()).toJsonLiteral();
    }

    private boolean post() {
        // postSync calls the handler before it returns, so both its boolean and the stored outcome
        // can be checked at once.
        return HttpClient.postSync(server.url(), body(), handler);
    }

    @Test
    public void envelopeReachesServerAndServiceComesBack() {
        server.reply = "{\"service\":{\"rlt\":{\"enumcode\":1,\"enumdesc\":\"ok\"},\"left\":3}}";
        assertTrue(post());
        assertNull(error);
        // onSuccess receives the reply, and its service object carries left = 3 as set above.
        assertEquals(3, ServiceResponseUtils.getServiceObject(success).get("left").getAsInt());

        JsonObject sent = server.requests.get(0);
        // Every value given to the parcel must come through the encryption unchanged, under cmdid,
        // header, trans and service.
        assertEquals(2197881345L, sent.get("cmdid").getAsLong());
        assertEquals(5, sent.getAsJsonObject("header").get("seq").getAsInt());
        assertEquals(77L, sent.getAsJsonObject("trans").get("sessionid").getAsLong());
        assertEquals("13800000000", sent.getAsJsonObject("trans").get("userid").getAsString());
        assertEquals("13800000000", sent.getAsJsonObject("service").get("telno").getAsString());
        assertEquals(2, sent.getAsJsonObject("service").get("apptype").getAsInt());
    }

    @Test
    public void enumCodeZeroOrMissingFailsWithServerText() {
        server.reply = "{\"service\":{\"rlt\":{\"enumcode\":0,\"enumdesc\":\"busy\"}}}";
        assertFalse(post());
        assertNull(success);
        assertEquals("busy", error.getMessage());

        // error is cleared by hand because the second post reuses the same handler.
        error = null;
        // With no rlt at all the call still fails and reports an error.
        server.reply = "{\"service\":{}}";
        assertFalse(post());
        assertNotNull(error);
        assertNull(success);
    }

    @Test
    public void sessionExpiryIsBroadcast() {
        server.reply = "{\"service\":{\"rlt\":{\"enumcode\":-99,\"enumdesc\":\"expired\"}}}";
        assertFalse(post());
        assertEquals("expired", error.getMessage());
        // Exactly one broadcast is sent, with the action that AccountJobsTest later sends by hand.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("action.tc.session.expired", sent.get(0).getAction());
    }

    @Test
    public void errorStatusAnswersGiveTheirConnectionBack() throws Exception {
        // Every request is now answered with 503, although the handler still writes an encrypted
        // body.
        server.status = 503;
        assertFalse(post());
        final CountDownLatch failed = new CountDownLatch(1);
        // The asynchronous path must report failure too; the latch waits up to 15 seconds for it.
        HttpClient.postAsync(server.url(), body(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement data) {
                    }

                    @Override
                    public void onError(ApiResult result) {
                        failed.countDown();
                    }
                });
        assertTrue(failed.await(15, TimeUnit.SECONDS));
        assertFalse(post());
        // Three requests from a single client port mean the sync, async and second sync posts
        // shared one kept-alive connection despite the error answers.
        assertEquals(3, server.clientPorts.size());
        assertEquals(1, new HashSet<>(server.clientPorts).size());
    }

    @Test
    public void httpErrorAndEmptyUrlReportErrors() {
        server.status = 503;
        assertFalse(post());
        // An HTTP error status gives an empty message.
        assertEquals("", error.getMessage());

        error = null;
        // An empty URL fails without any server reply and, unlike -99, sends no broadcast.
        assertFalse(HttpClient.postSync("", "\"\"", handler));
        assertNotNull(error);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
