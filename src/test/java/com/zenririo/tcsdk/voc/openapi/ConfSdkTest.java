/*
 * Robolectric tests of the conference SDK against a MsgIoServer and a ConfServer that are created
 * anew for each test. setUp points the teamcall.router system property at the MsgIo router and
 * registers HOST in three HTTP steps, and tearDown undoes both. The tests cover SequenceGenerator
 * numbers taken from several threads, a whole conference run seen through ITCApi listeners, two
 * failing logins, and SocketClient.disconnect called under the client's own lock. Result turns the
 * SDK's Action callbacks into blocking reads, and await polls a condition until it holds or ten
 * seconds pass.
 */
package com.zenririo.tcsdk.voc.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.eltario.teamcall.server.ConfServer;
import com.eltario.teamcall.server.MsgIoServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenririo.tcsdk.voc.conf.ConfKernelClient;
import com.zenririo.tcsdk.voc.conf.SequenceGenerator;
import com.zenririo.tcsdk.voc.conf.error.ConnectServerError;
import com.zenririo.tcsdk.voc.conf.net.HttpClient;
import com.zenririo.tcsdk.voc.conf.net.UserSession;
import com.zenririo.tcsdk.voc.conf.state.MediaState;
import com.zenririo.tcsdk.voc.socket.SocketClient;
import com.zenririo.tcsdk.voc.socket.SocketCloseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The conference SDK as the app calls it (ITCApiCreator.create), against the MsgIo and
 * conference stand-ins on free ports of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfSdkTest {

    /**
     * Phone numbers act as account names: HOST registers with PWD in setUp, while A and B are only
     * called into the conference.
     */
    private static final String HOST = "13800000001";
    private static final String PWD = "secret1";
    private static final String A = "13900000002";
    private static final String B = "13900000003";

    private MsgIoServer msgIo;
    private ConfServer confServer;

    @Before
    public void setUp() throws Exception {
        msgIo = new MsgIoServer(0);
        msgIo.start();
        // ConfServer is built on msgIo and started after it; tearDown stops them in the reverse
        // order.
        confServer = new ConfServer(msgIo, 0);
        confServer.start();
        // The router URL goes into a system property for the code under test; tearDown clears it
        // so no later test sees a stopped server.
        System.setProperty("teamcall.router", msgIo.routerUrl());
        // Every test relies on HOST existing, and post asserts enumcode 1 at each of the three
        // steps.
        register(HOST, PWD);
    }

    @After
    public void tearDown() {
        confServer.stop();
        msgIo.stop();
        System.clearProperty("teamcall.router");
    }

    @Test
    public void requestsNumberedAtOnceFromSeveralThreadsGetDistinctSequenceNumbers() throws Exception {
        // A reply is matched to its request by this number; a repeated one is refused as pending.
        final int[][] numbers = new int[4][8000];
        // The barrier releases all four threads together, so their nextSeq calls overlap as much
        // as possible.
        final CyclicBarrier start = new CyclicBarrier(numbers.length);
        Thread[] threads = new Thread[numbers.length];
        for (int t = 0; t < threads.length; t++) {
            final int[] mine = numbers[t];
            threads[t] = new Thread(() -> {
                try {
                    start.await();
                } catch (Exception e) {
                    // A thread that leaves here keeps its array at zeros, which would show up as
                    // repeated 0s and fail the count.
                    return;
                }
                for (int i = 0; i < mine.length; i++) mine[i] = SequenceGenerator.getInstance().nextSeq();
            });
            threads[t].start();
        }
        Set<Integer> seen = new HashSet<>();
        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
            for (int n : numbers[t]) seen.add(n);
        }
        // 32000 distinct values means no number was handed out twice; a single repeat leaves the
        // set at 31999.
        assertEquals(4 * 8000, seen.size());
    }

    @Test
    public void conferenceRunsFromCallToRecord() throws Exception {
        ITCApi api = ITCApiCreator.create(RuntimeEnvironment.getApplication(), HOST, PWD);
        // Listeners write from whatever thread the SDK calls them on while the test thread reads,
        // hence the concurrent maps, the locked list and the queue.
        final Map<String, MemberState> members = new ConcurrentHashMap<>();
        final List<String> removed = new ArrayList<>();
        final BlockingQueue<String> cleared = new LinkedBlockingQueue<>();
        api.register(new ConfMemberStateNtyListener() {
            @Override
            public void onChange(MemberState state) {
                members.put(state.getTel(), state);
            }

            @Override
            public void onSpeak(String tel) {
            }

            @Override
            public void onRemove(String tel) {
                synchronized (removed) {
                    removed.add(tel);
                }
            }
        });
        final Map<String, MemberState> refreshed = new ConcurrentHashMap<>();
        api.register(new ConfMembersRefreshListener() {
            @Override
            public void onRefresh(MemberState[] states) {
                for (MemberState state : states) {
                    refreshed.put(state.getTel(), state);
                }
            }
        });
        api.register(new ConfStateNtyListener() {
            @Override
            public void onClear(String description) {
                cleared.add(description);
            }

            @Override
            public void onChange(int mbcount, int recstate, int duration, ConfDescription[] descs) {
            }
        });

        Result<Integer> idle = new Result<>();
        api.search(idle);
        // search answers 1 while no conference runs and 3 once one is running, as the later check
        // shows.
        assertEquals(Integer.valueOf(1), idle.get());
        // an idle answer drops the connection; the next command connects again
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !MediaState.getInstance().isConnected();
            }
        });

        Result<Boolean> called = new Result<>();
        api.call(new String[]{A, B}, called);
        // The action's answer is checked first; the member states arrive later by notification and
        // are awaited below.
        assertTrue(called.get());
        // state() gives -1 for a member not yet heard of, so the loop keeps waiting until both A
        // and B report state 3.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return state(members, A) == 3 && state(members, B) == 3;
            }
        });
        // The refreshed member list must include HOST as well as both callees.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return state(refreshed, HOST) == 3 && state(refreshed, A) == 3 && state(refreshed, B) == 3;
            }
        });

        Result<Integer> running = new Result<>();
        api.search(running);
        assertEquals(Integer.valueOf(3), running.get());

        Result<Boolean> muted = new Result<>();
        // Sets A's mode to 3, then checks it through the member notification as well as through
        // the action's answer.
        api.setMemberMode(A, 3, muted);
        assertTrue(muted.get());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return members.get(A).getConfmbmode() == 3;
            }
        });

        Result<Boolean> removal = new Result<>();
        api.removeMembers(new String[]{B}, removal);
        // Removal is confirmed only when onRemove reports B.
        assertTrue(removal.get());
        await(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (removed) {
                    return removed.contains(B);
                }
            }
        });

        Result<Boolean> clear = new Result<>();
        api.clear("结束通话", clear);
        assertTrue(clear.get());
        // The description given to clear must come back unchanged through onClear; poll returns
        // null after five seconds, which fails the assertEquals.
        assertEquals("结束通话", cleared.poll(5, TimeUnit.SECONDS));

        Map<ConfRecordDetail, List<ConfRecordSubDetail>> records = api.pullConfRecord();
        // The finished conference gives exactly one record, hosted by HOST, whose sub-details name
        // A and B as callers.
        assertEquals(1, records.size());
        ConfRecordDetail record = records.keySet().iterator().next();
        assertEquals(HOST, record.getHost());
        List<String> callers = new ArrayList<>();
        for (ConfRecordSubDetail log : records.get(record)) {
            callers.add(log.getCaller());
        }
        assertTrue(callers.contains(A));
        assertTrue(callers.contains(B));
        assertEquals(1, api.GetAllConfRecordKeyDetails().size());
        // a later pull returns the same records again
        assertEquals(1, api.pullConfRecord().size());
    }

    @Test
    public void wrongPasswordFailsThroughAction() throws Exception {
        ITCApi api = ITCApiCreator.create(RuntimeEnvironment.getApplication(), HOST, "wrong-password");
        Result<Integer> search = new Result<>();
        api.search(search);
        // error() waits up to ten seconds and fails unless the action's fail callback fired.
        ErrorResult error = search.error();
        assertNotNull(error);
        assertTrue(error instanceof ConnectServerError);
        assertFalse(MediaState.getInstance().isConnected());
    }

    /** A login the server never answers fails, and the next login is not refused as busy. */
    @Test
    public void unansweredLoginLeavesTheNextLoginFree() throws Exception {
        UserSession.clear(); // a session of an earlier test's MsgIo server is unknown to this one
        // A listening socket whose connections are never accepted: a connection can still reach
        // its backlog of 5, but no reply ever comes.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            // The first search uses the silent port as its socket route; the route is switched
            // back to confServer's port for the second search.
            msgIo.setSocketRoute("127.0.0.1", silent.getLocalPort());
            ITCApi api = ITCApiCreator.create(RuntimeEnvironment.getApplication(), HOST, PWD);
            Result<Integer> unanswered = new Result<>();
            api.search(unanswered);
            assertTrue(unanswered.error() instanceof ConnectServerError);

            msgIo.setSocketRoute("127.0.0.1", confServer.getPort());
            Result<Integer> idle = new Result<>();
            api.search(idle);
            // An idle answer on the second search shows that the failed attempt left no login in
            // progress.
            assertEquals(Integer.valueOf(1), idle.get());
        } finally {
            // Closed in finally so that the port is released even when an assertion fails.
            silent.close();
        }
    }

    /**
     * disconnect() with no connection open does nothing, and it closes every connection made, the
     * second one after a first was closed too.
     */
    @Test
    public void disconnectClosesEachConnectionAndNothingWithoutOne() throws Exception {
        final SocketClient client = SocketClient.getInstance();
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerSocket gone = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Closing gone right after binding leaves a port with no listener, so connect to it
        // returns false.
        gone.close();
        // A no-op close listener stands in for the kernel's during this test; finally puts
        // ConfKernelClient back so later tests get the usual one.
        client.setCloseListener(new SocketCloseListener() {
            @Override
            public void onClosed() {
            }
        });
        try {
            client.setServer("127.0.0.1", gone.getLocalPort());
            assertFalse(client.connect());
            // disconnect with nothing connected must return without error.
            client.disconnect();

            client.setServer("127.0.0.1", server.getLocalPort());
            Thread second;
            // Connecting and disconnecting while holding the client's lock shows that neither call
            // waits on a thread that needs that same lock.
            synchronized (client) {
                assertTrue(client.connect());
                client.disconnect();
                assertTrue(client.connect());
                // The second connection's receiver thread is found by name before it is closed.
                second = newestReceiver();
                client.disconnect();
            }
            // The second receiver must have ended within five seconds of its disconnect.
            second.join(5000);
            assertFalse(second.isAlive());
        } finally {
            server.close();
            client.setCloseListener(ConfKernelClient.getInstance());
        }
    }

    /**
     * A frame comes in while the client is being closed by a thread that holds it, as the
     * kernel's disconnectSocket does: the receiver waits on the client, yet disconnect() returns
     * and a new connection can be made.
     */
    @Test
    public void disconnectReturnsWhileTheReceiverWaitsWithAFrame() throws Exception {
        final SocketClient client = SocketClient.getInstance();
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        client.setCloseListener(new SocketCloseListener() {
            @Override
            public void onClosed() {
            }
        });
        try {
            client.setServer("127.0.0.1", server.getLocalPort());
            final Thread[] receiver = new Thread[1];
            FutureTask<Boolean> closing = new FutureTask<>(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    synchronized (client) {
                        assertTrue(client.connect());
                        receiver[0] = newestReceiver();
                        OutputStream peer = server.accept().getOutputStream();
                        // The peer sends bytes so that the receiver has something to deliver, and
                        // it then blocks on the client's monitor, which this task holds.
                        peer.write(new byte[]{0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                        peer.flush();
                        // Waits until the receiver is BLOCKED entering the held monitor, so that
                        // disconnect runs exactly in that state.
                        await(new Callable<Boolean>() {
                            public Boolean call() {
                                return receiver[0].getState() == Thread.State.BLOCKED;
                            }
                        });
                        client.disconnect();
                        // Reconnects while still holding the lock; this result becomes the task's
                        // value.
                        return client.connect();
                    }
                }
            });
            Thread closer = new Thread(closing);
            // As a daemon, a deadlocked closer cannot keep the JVM alive, and get with a 30-second
            // limit turns such a hang into a TimeoutException.
            closer.setDaemon(true);
            closer.start();
            assertTrue(closing.get(30, TimeUnit.SECONDS));
            // Accepts the reconnect made inside the task; the newest receiver is then the one for
            // the new connection.
            Socket second = server.accept();
            Thread next = newestReceiver();
            // The old receiver, freed once the task released the lock, must end.
            receiver[0].join(10000);
            assertFalse(receiver[0].isAlive());
            client.disconnect();
            next.join(10000);
            assertFalse(next.isAlive());
            second.close();
        } finally {
            server.close();
            client.setCloseListener(ConfKernelClient.getInstance());
        }
    }

    /**
     * Among live threads, picks the SocketReceiverThread- with the highest number after the dash,
     * so -7 wins over -3; returns null if there is none.
     */
    private static Thread newestReceiver() {
        Thread newest = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("SocketReceiverThread-") && (newest == null
                    || seq(t) > seq(newest))) {
                newest = t;
            }
        }
        return newest;
    }

    /**
     * Parses what follows the first dash; a name with a non-numeric tail would throw
     * NumberFormatException.
     */
    private static int seq(Thread t) {
        return Integer.parseInt(t.getName().substring(t.getName().indexOf('-') + 1));
    }

    private static int state(Map<String, MemberState> members, String tel) {
        MemberState s = members.get(tel);
        // -1 stands for a member not yet reported, so a comparison with 3 stays false.
        return s == null ? -1 : s.getConfmbstate();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks the condition, fails with timed out once ten seconds have passed, and otherwise
        // sleeps 50 ms and checks again.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Registers an account the way the app does: SMS code, check, password. */
    private void register(String tel, String pwd) {
        JsonObject code = post(2197881345L, "{\"telno\":\"" + tel + "\",\"vscene\":3}");
        // The guid from the first reply ties the next two steps together; the code is read back
        // from the MsgIo server's last SMS for tel.
        String guid = code.get("guid").getAsString();
        post(2197881349L, "{\"telno\":\"" + tel + "\",\"vscene\":3,\"guid\":\"" + guid + "\",\"vcode\":\""
                + msgIo.lastSmsCode(tel) + "\"}");
        post(2197881350L, "{\"telno\":\"" + tel + "\",\"guid\":\"" + guid + "\",\"enpwd\":\"" + pwd + "\"}");
    }

    private JsonObject post(long cmdId, String service) {
        // Wraps the service JSON in the command envelope, posts it to the router, and returns the
        // reply's service object after asserting that rlt.enumcode is 1.
        String reply = HttpClient.post(msgIo.routerUrl(), "{\"cmdid\":" + cmdId
                + ",\"trans\":{\"transid\":0,\"sessionid\":0,\"userid\":\"\"},\"service\":" + service + "}");
        JsonObject out = new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("service");
        assertEquals(1, out.getAsJsonObject("rlt").get("enumcode").getAsInt());
        return out;
    }

    /**
     * A value is boxed in a one-element array so that it is told apart from a failure and so that
     * a null value can be queued, since LinkedBlockingQueue refuses null.
     */
    private static class Result<T> implements Action<T> {
        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void accept(T value) {
            queue.add(new Object[]{value});
        }

        @Override
        public void fail(ErrorResult errResult) {
            queue.add(errResult);
        }

        @SuppressWarnings("unchecked")
        T get() throws InterruptedException {
            // poll returns null if no callback comes within ten seconds, which fails as no answer.
            Object o = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", o);
            // An ErrorResult here means the action failed.
            assertTrue("failed: " + o, o instanceof Object[]);
            return (T) ((Object[]) o)[0];
        }

        ErrorResult error() throws InterruptedException {
            Object o = queue.poll(10, TimeUnit.SECONDS);
            // A null from a timed-out poll fails here too, as null is not an ErrorResult.
            assertTrue("expected a failure, got " + o, o instanceof ErrorResult);
            return (ErrorResult) o;
        }
    }
}
