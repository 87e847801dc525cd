/*
 * Checks that SpocEndpointClientImpl and SpocRunner refuse bad arguments: every call here must
 * throw SpocEndpointException with BAD_REQUEST, and a refused runner registration must not start
 * the runner thread. One further test converts a protobuf SpocRegistrationArray into SpocEntity
 * objects through SpocResult, checking order, fields and the absent payload.
 */
package com.lanretro.spoc.client.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.SpocEndpointException.StatusCode;
import com.lanretro.spoc.client.endpoint.SpocEntity.SpocEntityBuilder;
import com.lanretro.spoc.messages.Spoc.SpocRegistration;
import com.lanretro.spoc.messages.Spoc.SpocRegistrationArray;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

/**
 * Endpoint requests and runner registrations that are refused before anything is sent; no server
 * listens on the address used here.
 */
public class SpocEndpointChecksTest {

    /**
     * A lambda for Runnable cannot throw the checked SpocEndpointException; this interface lets
     * it.
     */
    interface Call {
        void run() throws SpocEndpointException;
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own client.
     */
    private final SpocEndpointClientImpl client = new SpocEndpointClientImpl(params());

    private static SpocClientParams params() {
        SpocClientParams params = new SpocClientParams();
        // Uses the host:port form that the endpoint client takes, with port 1.
        params.setSpocHost("localhost:1");
        params.setUserAgent("test");
        return params;
    }

    /**
     * If the call returns normally, fail throws AssertionError, which this catch does not take.
     * Other unchecked exceptions also pass through and fail the test.
     */
    private static void assertBadRequest(Call call) {
        try {
            call.run();
            fail("expected BAD_REQUEST");
        } catch (SpocEndpointException e) {
            assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        }
    }

    @Test
    public void runnerRefusesInvalidEntityOrChannel() {
        SpocRunner runner = new SpocRunner(client);
        SpocRunner.ISpocCallback callback = new DefaultSpocCallbackImpl();
        // A null or empty entity id is refused, and so are channels -1 and 256; channel 1 is
        // accepted elsewhere in these tests.
        assertBadRequest(() -> runner.registerCallback(new SpocEntity(null, 1, 0), callback));
        assertBadRequest(() -> runner.registerCallback(new SpocEntity("", 1, 0), callback));
        assertBadRequest(() -> runner.registerCallback(new SpocEntity("e", -1, 0), callback));
        assertBadRequest(() -> runner.registerCallback(new SpocEntity("e", 256, 0), callback));
        // Shows that none of the refused registrations started a runner thread.
        assertNull(runner.RunnerThread);
    }

    @Test
    public void longPollsRefuseNullListsNegativeDurationsAndPushTokens() {
        List<SpocEntity> one = Collections.singletonList(new SpocEntity("e", 1, 0));
        // Covers a null list for both listen and the three-argument register, a negative duration
        // for listen and the two-argument register, and an empty list for listen.
        assertBadRequest(() -> client.listen(null, 1));
        assertBadRequest(() -> client.register(null, 1, true));
        assertBadRequest(() -> client.listen(one, -1));
        assertBadRequest(() -> client.register(one, -1));
        assertBadRequest(() -> client.listen(Collections.emptyList(), 1));
        List<SpocEntity> withToken = Arrays.asList(new SpocEntity("e", 1, 0),
                new SpocEntityBuilder().entity("f").channel(1).fcm("token").build());
        // The list is refused because one entity in it carries an FCM token, even though the other
        // is plain; tokens are registered through registerToken elsewhere.
        assertBadRequest(() -> client.register(withToken, 1));
    }

    @Test
    public void registerTokenNeedsAToken() {
        assertBadRequest(() -> client.registerToken(null));
        // An entity without any push token is refused by registerToken.
        assertBadRequest(() -> client.registerToken(Collections.singletonList(new SpocEntity("e", 1, 0))));
    }

    @Test
    public void registrationArrayBecomesEntities() {
        SpocRegistrationArray array = SpocRegistrationArray.newBuilder()
                .addRegistration(SpocRegistration.newBuilder().setEntity("a").setChannel(2).setRevision(5)
                        .setPayload(ByteString.copyFromUtf8("hi")))
                .addRegistration(SpocRegistration.newBuilder().setEntity("b").setChannel(3).setRevision(1))
                .build();
        // The array is wrapped with response code 200; entities come back in the order they were
        // added, a before b.
        Iterator<SpocEntity> entities = new SpocResult(array, 200).getSpocEntityList().iterator();
        SpocEntity a = entities.next();
        SpocEntity b = entities.next();
        assertEquals(Arrays.asList("a", 2, 5), Arrays.asList(a.getEntityID(), a.getChannel(), a.getRevision()));
        assertArrayEquals("hi".getBytes(), a.getPayload());
        assertEquals(Arrays.asList("b", 3, 1), Arrays.asList(b.getEntityID(), b.getChannel(), b.getRevision()));
        // b never had a payload set, and the test expects null rather than an empty array.
        assertNull(b.getPayload());
    }
}
