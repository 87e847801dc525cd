/*
 * Exercises each job of SpocHTTPNotificationClient, SpocEndpointClientImpl and SpocRunner against
 * a stub server that SpocStubServer starts once for the class on a free port. A second Jetty
 * server answers every request with 503. Notifications sent by the sender are read back through
 * the endpoint client's listen, register and poll. Some tests capture what the stub prints to
 * count requests or check what it was asked to push. Revisions build up on the shared stub: in
 * sendBatches, b1 is bumped three times and polls back at 3, so each test uses its own entity
 * names.
 */
package com.lanretro.spoc.client.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.notification.SpocHTTPNotificationClient;
import com.lanretro.spoc.client.notification.SpocNotification;
import com.lanretro.spoc.client.notification.SpocNotification.PushData;
import com.lanretro.spoc.client.notification.SpocNotificationResponse;
import com.lanretro.spoc.client.notification.SpocNotificationResponse.StatusCode;
import com.lanretro.spoc.client.notification.SpocException;
import com.lanretro.spoc.client.notification.SpocOnlineStatus;
import com.lanretro.spoc.client.notification.SpocOnlineStatus.Status;
import com.lanretro.spoc.stub.SpocStubServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per job of both clients and the runner, against the stand-in server in stubs/.
 */
public class SpocStubJobsTest {

    /**
     * Declares Exception, so a single helper can take sends, long polls and checked failures
     * alike.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * APNs-style JSON used as PushData; registeredTokenGetsPushData expects the stub to log it
     * verbatim.
     */
    private static final String APS = "{\"aps\":{\"alert\":\"hi\"}}";
    private static Server server;
    /**
     * Read back after startup, because the stub binds to port 0 and the OS picks the real port.
     */
    private static int port;
    /** Answers every request with 503 and a body, as a server that is down for a while. */
    private static Server down;

    @BeforeClass
    public static void startStub() throws Exception {
        // A null token starts the stub without authentication, unlike the token-protected instance
        // in sendOneNotificationWithAuthToken.
        server = SpocStubServer.start(0, null);
        port = port(server);
        down = new Server();
        ServerConnector connector = new ServerConnector(down);
        // Binds only to localhost, like the clients' targets.
        connector.setHost("localhost");
        down.addConnector(connector);
        // The Jetty handler returns true to claim every request. write with last=true sends the
        // whole body and completes the callback.
        down.setHandler(new org.eclipse.jetty.server.Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                response.setStatus(503);
                // The non-empty body means each failing reply carries data, which the pool-reuse
                // loops below depend on.
                response.write(true, ByteBuffer.wrap("down".getBytes()), callback);
                return true;
            }
        });
        down.start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        server.stop();
        down.stop();
    }

    private static int port(Server s) {
        // Gives the real bound port, which is known only after start.
        return ((ServerConnector) s.getConnectors()[0]).getLocalPort();
    }

    /**
     * Endpoint callers pass "host:port" with port 0; sender callers pass a bare host with the
     * port.
     */
    private static SpocClientParams params(String host, int spocPort) {
        SpocClientParams params = new SpocClientParams();
        params.setSpocHost(host);
        params.setSpocPort(spocPort);
        params.setUserAgent("test");
        return params;
    }

    /**
     * sendBatches is the only test that passes true, and it expects PARTIAL_SUCCESS from a mixed
     * batch.
     */
    private static SpocHTTPNotificationClient sender(int stubPort, boolean partial) {
        return new SpocHTTPNotificationClient(params("localhost", stubPort), partial);
    }

    private static SpocEndpointClientImpl endpoint(int stubPort) {
        return new SpocEndpointClientImpl(params("localhost:" + stubPort, 0));
    }

    private static SpocNotification bump(String entity, String payload) {
        // Always channel 1. A null payload stays null; otherwise the bytes use the default
        // charset, which matches assertEntity.
        return new SpocNotification(entity, 1, payload == null ? null : payload.getBytes());
    }

    private static List<SpocEntity> one(String entity, int revision) {
        return List.of(new SpocEntity(entity, 1, revision));
    }

    /** The lines that the stand-in logs while the call runs. */
    private static List<String> stubLog(Call call) throws Exception {
        // Swaps System.out for a buffer so the stub's prints, made in this JVM, are caught. Any
        // other thread printing meanwhile is caught too.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            call.run();
        } finally {
            // Restoring in finally keeps System.out intact even when the call throws. In that case
            // the captured text is not replayed, because the replay after this block is skipped.
            System.setOut(out);
        }
        out.print(captured);
        // Splitting on "\n" leaves any "\r" at line ends, which does not affect the startsWith and
        // contains checks used here.
        return Arrays.asList(captured.toString().split("\n"));
    }

    private static long count(List<String> lines, String prefix) {
        // For example, the prefix "/bump" counts one line for each bump request the stub logged.
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    private static void assertEntity(SpocEntity e, String entity, int revision, String payload) {
        assertEquals(entity, e.getEntityID());
        assertEquals(revision, e.getRevision());
        // With a null expected payload, assertArrayEquals passes only when the entity's payload is
        // also null.
        assertArrayEquals(payload == null ? null : payload.getBytes(), e.getPayload());
    }

    /**
     * Tries up to 50 times at 100 ms intervals, about five seconds. The stub reports ONLINE while
     * a long poll for the entity is open.
     */
    private static void awaitOnline(SpocHTTPNotificationClient sender, String entity) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (sender.getOnlineState(List.of(entity), null).get(entity).getStatus() == Status.ONLINE) {
                return;
            }
            Thread.sleep(100);
        }
        fail(entity + " never came online");
    }

    /**
     * Catches SpocException, the notification client's exception, not SpocEndpointException; the
     * AssertionError from fail passes through.
     */
    private static void assertRefused(StatusCode code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (SpocException e) {
            assertEquals(code, e.getStatusCode());
        }
    }

    @Test
    public void sendOneNotificationWithAuthToken() throws Exception {
        Server secured = SpocStubServer.start(0, "secret");
        try {
            SpocHTTPNotificationClient sender = sender(port(secured), false);
            SpocNotification notification = new SpocNotification("one", 1, "hi".getBytes(), new PushData(APS));
            // ttl is an absolute epoch time in seconds, 60 seconds from now, and the stub's log
            // line must show it.
            notification.setTtl(Instant.now().getEpochSecond() + 60);
            SpocNotificationResponse[] sent = new SpocNotificationResponse[1];
            // The one-element array lets the lambda hand its result out, because it cannot assign
            // a local variable.
            List<String> log = stubLog(() -> sent[0] = sender.sendNotification(notification, "secret"));
            assertEquals(StatusCode.OK, sent[0].getStatusCode());
            // The response echoes the token that was sent.
            assertEquals("secret", sent[0].getSpocToken());
            assertTrue(log.stream().anyMatch(l -> l.startsWith("/bump") && l.contains("ttl: ") && l.contains("apsJson")));

            // Listening from revision 0 returns revision 1 at once, along with the payload the
            // bump carried.
            SpocEndpointResponse got = endpoint(port(secured)).listen(one("one", 0), 1);
            assertEquals(200, (int) got.getResponseCode());
            assertEntity(got.getCollection().iterator().next(), "one", 1, "hi");

            // The five-argument overload with a wrong token is refused with SHARED_SECRET, while
            // sending with no token at all is refused with AUTHENTICATION.
            assertRefused(StatusCode.SHARED_SECRET,
                    () -> sender.sendNotification(notification, "wrong", null, null, "key"));
            assertRefused(StatusCode.AUTHENTICATION, () -> sender.sendNotification(notification));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving this extra server running.
            secured.stop();
        }
    }

    @Test
    public void sendBatches() throws Exception {
        SpocHTTPNotificationClient sender = sender(port, true);
        List<SpocNotification> both = List.of(bump("b1", null), bump("b2", null));
        // Multi-bump is on by default, so both notifications go in a single /bump request.
        assertEquals(1, count(stubLog(() -> sender.sendNotification(both)), "/bump"));

        SpocNotificationResponse partial = sender.sendNotification(
                List.of(bump("b1", null), new SpocNotification("bad", 300, null)));
        assertEquals(StatusCode.PARTIAL_SUCCESS, partial.getStatusCode());
        assertEquals("bad", partial.getPartialFailureList());

        sender.setIsMultiBumpEnabled(false);
        // With multi-bump off, each notification gets its own /bump request, so two are logged.
        assertEquals(2, count(stubLog(() -> sender.sendNotification(both)), "/bump"));
        Iterator<SpocEntity> polled = endpoint(port)
                .poll(List.of(new SpocEntity("b1", 1, 0), new SpocEntity("b2", 1, 0))).getCollection().iterator();
        // b1 was bumped in the batch, the partial batch and the separate sends, giving 3. b2
        // missed the partial batch, giving 2. Results follow request order.
        assertEquals(3, polled.next().getRevision());
        assertEquals(2, polled.next().getRevision());
    }

    @Test
    public void onlineStateFollowsOpenLongPolls() throws Exception {
        SpocHTTPNotificationClient sender = sender(port, false);
        // The thread holds a long poll open while main checks states. A failure there is rethrown
        // only on that thread, so it does not fail the test directly.
        Thread listener = new Thread(() -> {
            try {
                endpoint(port).listen(one("online", 0), 2);
            } catch (SpocEndpointException e) {
                throw new IllegalStateException(e);
            }
        });
        listener.start();
        awaitOnline(sender, "online");
        Map<String, SpocOnlineStatus> states =
                sender.getOnlineState(List.of("online", "offline"), null);
        assertEquals(Status.ONLINE, states.get("online").getStatus());
        // An entity nobody listens on reads OFFLINE.
        assertEquals(Status.OFFLINE, states.get("offline").getStatus());
        // Waits for the long poll to end so the thread does not outlive the test.
        listener.join();
    }

    @Test
    public void presenceAfterRegisterWithPresenceEnabled() throws Exception {
        SpocHTTPNotificationClient sender = sender(port, false);
        sender.sendNotification(List.of(bump("with", null), bump("without", null)));
        // Taken before registering, in epoch seconds, so the recorded presence must be at least
        // this value.
        long before = Instant.now().getEpochSecond();
        // Only the registration with the presence flag set leaves an entry in the presence map.
        endpoint(port).register(one("with", 0), 1, true);
        endpoint(port).register(one("without", 0), 1, false);
        Map<String, Long> presence = sender.getPresence(List.of("with", "without"), null);
        assertTrue(presence.get("with") >= before);
        assertFalse(presence.containsKey("without"));
    }

    @Test
    public void registerAndListenLongPolls() throws Exception {
        // The bump comes first, so registering at revision 0 finds revision 1 and answers 200
        // immediately.
        sender(port, false).sendNotification(bump("lp", "new"));
        SpocEndpointResponse changed = endpoint(port).register(one("lp", 0), 1);
        assertEquals(200, (int) changed.getResponseCode());
        assertEntity(changed.getCollection().iterator().next(), "lp", 1, "new");

        // At the current revision nothing changes, so the long poll ends with 304 and gives the
        // entity back at revision 1 with no payload.
        SpocEndpointResponse idle = endpoint(port).listen(one("lp", 1), 1);
        assertEquals(304, (int) idle.getResponseCode());
        assertEntity(idle.getCollection().iterator().next(), "lp", 1, null);
    }

    @Test(timeout = 30000)
    public void pollGivesCurrentRevisions() throws Exception {
        SpocHTTPNotificationClient sender = sender(port, false);
        sender.sendNotification(bump("polled", null));
        sender.sendNotification(bump("polled", null));
        Iterator<SpocEntity> polled = endpoint(port)
                .poll(List.of(new SpocEntity("polled", 1, 0), new SpocEntity("never", 1, 0))).getCollection()
                .iterator();
        // Two bumps give revision 2; the entity that was never bumped comes back at revision 0.
        assertEntity(polled.next(), "polled", 2, null);
        assertEntity(polled.next(), "never", 0, null);

        // Failed polls give their connections back, so more of them than the pool holds are answered.
        SpocEndpointClientImpl failing = endpoint(port(down));
        for (int i = 0; i < 3; i++) {
            try {
                failing.poll(one("polled", 0));
                fail("expected SERVICE_UNAVAILABLE");
            } catch (SpocEndpointException e) {
                // Each failed poll must turn the 503 reply into SERVICE_UNAVAILABLE.
                assertEquals(SpocEndpointException.StatusCode.SERVICE_UNAVAILABLE, e.getStatusCode());
            }
        }
    }

    @Test
    public void registeredTokenGetsPushData() throws Exception {
        // Registers an APNs token with a certificate id for entity tok.
        endpoint(port).registerToken(
                List.of(new SpocEntity.SpocEntityBuilder().entity("tok").channel(1).apns("apns-1").certID("c").build()));
        SpocNotification notification = bump("tok", null);
        notification.setPushData(new PushData(APS));
        List<String> log = stubLog(() -> sender(port, false).sendNotification(notification));
        // The stub logs the push as NS_APNS, then the token, then the exact APS JSON, and exactly
        // once.
        assertEquals(1, count(log, "push NS_APNS apns-1 " + APS));
    }

    @Test
    public void runnerCallsBackAndStopsWhenLastListenerGoes() throws Exception {
        SpocClientParams params = params("localhost:" + port, 0);
        // Shortens each long poll, so the runner comes back between polls sooner after callbacks
        // change.
        params.setLongpollDuration(1);
        SpocRunner runner = new SpocRunner(new SpocEndpointClientImpl(params));
        BlockingQueue<SpocEntity> received = new LinkedBlockingQueue<>();
        SpocRunner.ISpocCallback callback = new DefaultSpocCallbackImpl() {
            @Override
            public void onNotification(SpocEntity entity, int code) {
                received.add(entity);
            }
        };
        runner.registerCallback(new SpocEntity("run", 1, 0), callback);
        SpocHTTPNotificationClient sender = sender(port, false);
        // Waiting for an open long poll means the bump is answered by the runner's running poll.
        awaitOnline(sender, "run");
        sender.sendNotification(bump("run", "ping"));
        SpocEntity got = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEntity(got, "run", 1, "ping");

        runner.removeCallback(callback);
        // Removing the only callback lets the thread end; the join waits at most five seconds
        // before checking that it has.
        runner.RunnerThread.join(5000);
        assertFalse(runner.RunnerThread.isAlive());

        // A new listener starts the runner again; a stale revision is answered at once.
        runner.registerCallback(new SpocEntity("run", 1, 5), callback);
        got = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(1, got.getRevision());
        // Also while the old thread is still in its long poll: that thread ends, and the new one
        // goes on with the endpoint.
        Thread old = runner.RunnerThread;
        runner.removeCallback(callback);
        runner.registerCallback(new SpocEntity("run", 1, 1), callback);
        old.join(5000);
        assertFalse(old.isAlive());
        sender.sendNotification(bump("run", "again"));
        got = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        // The second bump moves the entity to revision 2 and carries the new payload.
        assertEntity(got, "run", 2, "again");
        runner.removeCallback(callback);

        // A listener added while the runner builds its long poll from the others: the runner goes
        // on and hears of it too. The entity "hold" keeps the runner there until it is added.
        CountDownLatch building = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        // The runner reads getGcm while building its long poll. This override signals that point,
        // then blocks until main has added another listener.
        SpocEntity hold = new SpocEntity("hold", 1, 5) {
            @Override
            public String getGcm() {
                building.countDown();
                try {
                    // The timed wait bounds the block if the test stops before counting down.
                    added.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getGcm();
            }
        };
        SpocRunner busy = new SpocRunner(new SpocEndpointClientImpl(params));
        for (String other : List.of("o1", "o2", "o3")) {
            busy.registerCallback(new SpocEntity(other, 1, 0), callback);
        }
        busy.registerCallback(hold, callback);
        // Main continues only once the runner is inside the build.
        assertTrue(building.await(5, TimeUnit.SECONDS));
        // Revision 5 does not match the server's revision for this new entity, so it is answered
        // as soon as the runner includes it.
        busy.registerCallback(new SpocEntity("added", 1, 5), callback);
        added.countDown();
        // Skips notifications for the other entities until "added" arrives, or until five seconds
        // pass with nothing.
        do {
            got = received.poll(5, TimeUnit.SECONDS);
        } while (got != null && !got.getEntityID().equals("added"));
        assertNotNull(got);
        busy.removeCallback(callback);
        // The joins wait up to five seconds each and their outcome is not asserted.
        runner.RunnerThread.join(5000);
        busy.RunnerThread.join(5000);
    }

    @Test(timeout = 30000)
    public void bothClientsThroughAnHttpProxy() throws Exception {
        // The host sits under a reserved top-level domain that never resolves, so requests can
        // only succeed through the proxy at the stub's port.
        SpocClientParams params = params("spoc.invalid", 8888);
        params.setProxyHost("localhost");
        params.setProxyPort(port);
        SpocHTTPNotificationClient sender = new SpocHTTPNotificationClient(params, false);
        SpocClientParams endpointParams = params("spoc.invalid:8888", 0);
        endpointParams.setProxyHost("localhost");
        endpointParams.setProxyPort(port);
        SpocEndpointClientImpl endpoint = new SpocEndpointClientImpl(endpointParams);

        // Registers an FCM token through the proxy before the send and poll checks.
        endpoint.registerToken(List.of(new SpocEntity.SpocEntityBuilder().entity("px").channel(1).fcm("f").build()));
        assertEquals(StatusCode.OK, sender.sendNotification(bump("px", "via proxy")).getStatusCode());
        assertEntity(endpoint.listen(one("px", 0), 1).getCollection().iterator().next(), "px", 1, "via proxy");
        assertEquals(1, endpoint.poll(one("px", 0)).getCollection().iterator().next().getRevision());
        assertEquals(Status.OFFLINE, sender.getOnlineState(List.of("nobody"), null).get("nobody").getStatus());

        // Failed replies give their pooled connections back, so more of them than the pool holds
        // are answered.
        params.setProxyPort(port(down));
        SpocHTTPNotificationClient failing = new SpocHTTPNotificationClient(params, false);
        for (int i = 0; i < 3; i++) {
            // Each of the three calls must report the 503 reply as SERVER_ERROR, on every pass.
            assertRefused(StatusCode.SERVER_ERROR, () -> failing.sendNotification(bump("px", null)));
            assertRefused(StatusCode.SERVER_ERROR, () -> failing.getOnlineState(List.of("px"), null));
            assertRefused(StatusCode.SERVER_ERROR, () -> failing.getPresence(List.of("px"), null));
        }
    }

    @Test
    public void spyFilterLogsRequests() throws Exception {
        // Logger name used by Jersey's LoggingFeature; the handler collects its messages.
        Logger jersey = Logger.getLogger("org.glassfish.jersey.logging.LoggingFeature");
        List<String> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The saved level is restored in finally so later tests log as before.
        Level level = jersey.getLevel();
        jersey.setLevel(Level.ALL);
        jersey.addHandler(handler);
        try {
            SpocHTTPNotificationClient sender = sender(port, false);
            sender.sendNotification(bump("quiet", null));
            // Without the spy filter no request is logged.
            assertTrue(records.isEmpty());
            // After this call the next send must produce a log record mentioning /bump.
            sender.setOxygenSpyFilterEnabled(1);
            sender.sendNotification(bump("spied", null));
            assertTrue(records.stream().anyMatch(r -> r.contains("/bump")));
        } finally {
            jersey.removeHandler(handler);
            jersey.setLevel(level);
        }
    }
}
