/*
 * Runs one send-and-receive round trip against a server named on the command line. A SpocRunner
 * long-polls for the entity example-device and passes each change to a callback, which puts it on
 * a queue. Meanwhile a SpocHTTPNotificationClient waits until the server reports that entity
 * online, then sends one notification with a UTF-8 payload. The main thread waits on the queue,
 * prints what arrived, reports online state and presence, and finally removes the callback.
 */
package com.lanretro.spoc.example;

import com.lanretro.spoc.client.SpocClientParams;
import com.lanretro.spoc.client.endpoint.SpocEndpointClientImpl;
import com.lanretro.spoc.client.endpoint.SpocEndpointException;
import com.lanretro.spoc.client.endpoint.SpocEntity;
import com.lanretro.spoc.client.endpoint.SpocRunner;
import com.lanretro.spoc.client.notification.SpocHTTPNotificationClient;
import com.lanretro.spoc.client.notification.SpocNotification;
import com.lanretro.spoc.client.notification.SpocOnlineStatus;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives a notification through SpocRunner and sends it through SpocHTTPNotificationClient.
 * Arguments: [host, default localhost] [port, default 8888].
 */
public class SpocExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        // A non-numeric second argument makes Integer.parseInt throw NumberFormatException, which
        // ends main because there is no fallback.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
        String entity = "example-device";
        List<String> entities = List.of(entity);

        // The endpoint takes the server as host:port; the notification client takes them apart.
        SpocClientParams endpointParams = new SpocClientParams();
        endpointParams.setSpocHost(host + ":" + port);
        endpointParams.setUserAgent("spoc-example");
        endpointParams.setLongpollDuration(5);
        endpointParams.setRegisterClient(true);
        endpointParams.setEnablePresence(true);
        SpocClientParams notificationParams = new SpocClientParams();
        notificationParams.setSpocHost(host);
        notificationParams.setSpocPort(port);
        notificationParams.setUserAgent("spoc-example");

        // The queue carries entities from the callback to main, which waits on it with a timeout
        // further down.
        BlockingQueue<SpocEntity> received = new LinkedBlockingQueue<>();
        SpocRunner.ISpocCallback callback = new SpocRunner.ISpocCallback() {
            @Override
            public void onNotification(SpocEntity spocEntity, int code) {
                received.add(spocEntity);
            }

            @Override
            public void onError(SpocEntity spocEntity, SpocEndpointException e) {
                // Errors are only printed and never queued, so after a failed long poll main waits
                // the full ten seconds and prints "received nothing".
                System.out.println("error: " + e.getStatusCode() + " " + e.getMessage());
            }
        };
        SpocRunner runner = new SpocRunner(new SpocEndpointClientImpl(endpointParams));
        // Watches channel 1 starting from revision 0, so the first bump the server records
        // (revision 1) counts as a change.
        runner.registerCallback(new SpocEntity(entity, 1, 0), callback);

        SpocHTTPNotificationClient notifications = new SpocHTTPNotificationClient(notificationParams, false);
        // Bump once the runner's long poll is open, so that it sees the new revision.
        for (int i = 0; i < 50 && notifications.getOnlineState(entities, null).get(entity).getStatus()
                != SpocOnlineStatus.Status.ONLINE; i++) {
            // The check runs at most 50 times, 100 ms apart, which is about five seconds. If the
            // entity never shows ONLINE the loop simply ends and the notification is sent anyway.
            Thread.sleep(100);
        }
        byte[] payload = "hello from the example".getBytes(StandardCharsets.UTF_8);
        // The notification targets the same entity on channel 1, and only the status code of the
        // response is printed.
        System.out.println("sent: " + notifications.sendNotification(new SpocNotification(entity, 1, payload))
                .getStatusCode());

        // poll returns null when nothing arrives within 10 seconds, which selects the "received
        // nothing" branch.
        SpocEntity got = received.poll(10, TimeUnit.SECONDS);
        System.out.println(got == null ? "received nothing"
                : "received: revision " + got.getRevision() + ", payload \""
                        + new String(got.getPayload(), StandardCharsets.UTF_8) + "\"");
        System.out.println("state: " + notifications.getOnlineState(entities, null).get(entity).getStatus());
        // The presence map is looked up by entity, so this prints null when the server holds no
        // presence for it. In the tests that happens when registration had presence disabled.
        System.out.println("presence: " + notifications.getPresence(entities, null).get(entity));
        // In the tests, removing the last callback lets the runner's thread end.
        runner.removeCallback(callback);
    }
}
