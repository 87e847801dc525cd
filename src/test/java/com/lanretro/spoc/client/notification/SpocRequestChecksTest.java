/*
 * Checks that SpocHTTPNotificationClient and PushData turn bad input into a SpocException whose
 * status is BAD_REQUEST. Each case runs through assertBadRequest, which wraps a lambda. The
 * pushDataLengthBoundsAreInclusive test also confirms that lengths exactly at the limits are
 * accepted.
 */
package com.lanretro.spoc.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanretro.spoc.client.notification.SpocNotification.PushData;
import com.lanretro.spoc.client.notification.SpocNotificationResponse.StatusCode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/**
 * Requests that the notification client rejects before anything is sent; no server listens on
 * the port used here.
 */
public class SpocRequestChecksTest {

    /**
     * A plain Runnable cannot throw the checked SpocException, so this interface lets each lambda
     * throw it.
     */
    interface Call {
        void run() throws SpocException;
    }

    private final SpocHTTPNotificationClient client = new SpocHTTPNotificationClient("localhost", 1, "test");

    /**
     * The catch block handles only SpocException, so the AssertionError from fail escapes and
     * fails the test. Any other exception also escapes.
     */
    private static void assertBadRequest(Call call) {
        try {
            call.run();
            fail("expected BAD_REQUEST");
        } catch (SpocException e) {
            assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
        }
    }

    @Test
    public void bumpListsAndSingleBumpsAreCheckedBeforeSending() {
        assertBadRequest(() -> client.sendNotification(new ArrayList<SpocNotification>()));
        List<SpocNotification> tooMany = new ArrayList<>();
        // Using <= adds one entry over the limit; with a limit of 100, indices 0 to 100 give 101
        // entries.
        for (int i = 0; i <= client.getMaxEntitiesAllowed(); i++) {
            tooMany.add(new SpocNotification("e" + i, 1, null));
        }
        assertBadRequest(() -> client.sendNotification(tooMany));
        assertBadRequest(() -> client.sendNotification(new SpocNotification(null, 1, null)));
        assertBadRequest(() -> client.sendNotification(new SpocNotification("e", 0, null)));
        // In a list, invalid entries are skipped; a list of only invalid ones is empty.
        assertBadRequest(() -> client.sendNotification(
                Arrays.asList(new SpocNotification(null, 1, null), new SpocNotification("e", 0, null))));
        SpocNotification stale = new SpocNotification("e", 1, null);
        // The TTL is in epoch seconds, so this sets it to one minute ago. The client is expected
        // to reject a bump that has already expired.
        stale.setTtl(Instant.now().getEpochSecond() - 60);
        assertBadRequest(() -> client.sendNotification(stale));
    }

    @Test
    public void stateAndPresenceQueriesAreChecked() throws SpocException {
        assertBadRequest(() -> client.getOnlineState(Arrays.asList("a", null), null));
        assertBadRequest(() -> client.getPresence(Collections.emptyList(), null));
        // An empty list given to getOnlineState returns an empty map, while the same list given to
        // getPresence, two lines up, throws.
        assertEquals(Collections.emptyMap(), client.getOnlineState(Collections.emptyList(), null));
    }

    @Test
    public void pushDataLengthBoundsAreInclusive() throws SpocException {
        // MIN-1 and MAX+1 throw, while exactly MIN and exactly MAX, on the next two lines,
        // construct normally.
        assertBadRequest(() -> new PushData("x".repeat(PushData.APNS_MIN_LENGTH - 1)));
        assertBadRequest(() -> new PushData("x".repeat(PushData.APNS_MAX_LENGTH + 1)));
        new PushData("x".repeat(PushData.APNS_MIN_LENGTH));
        PushData push = new PushData("x".repeat(PushData.APNS_MAX_LENGTH));
        // A rejected set leaves the earlier value in place, so the length stays at
        // APNS_MAX_LENGTH.
        assertBadRequest(() -> push.setApsJson("short"));
        assertEquals(PushData.APNS_MAX_LENGTH, push.getApsJson().length());
    }
}
