/*
 * Stand-in of the push-notification server, for local runs and tests of this library only. It
 * answers the paths that the clients call with the project's own Spoc messages and keeps all of
 * its state in memory; push services are stood in for by a log line.
 */
package com.lanretro.spoc.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.TextFormat;
import com.lanretro.spoc.messages.Spoc;
import com.lanretro.spoc.messages.Spoc.NotificationService;
import com.lanretro.spoc.messages.Spoc.SpocBump;
import com.lanretro.spoc.messages.Spoc.SpocRegistration;
import com.lanretro.spoc.messages.Spoc.SpocRegistrationArray;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

public class SpocStubServer extends Handler.Abstract {

    /** An entity counts as online this long after its last long poll ended. */
    private static final long ONLINE_GRACE_MS = 10000;

    private final String token;
    /** Keyed by entity and channel. */
    private final Map<String, Integer> revisions = new HashMap<>();
    private final Map<String, ByteString> payloads = new HashMap<>();
    /** Keyed by entity. */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private final Map<String, Integer> openPolls = new HashMap<>();
    private final Map<String, Long> pollEnded = new HashMap<>();
    private final Map<String, Long> presence = new HashMap<>();
    private final Map<String, List<NotificationService>> tokens = new HashMap<>();

    public SpocStubServer(String token) {
        this.token = token;
    }

    /** Starts the stand-in on localhost; port 0 takes a free one (see getURI). */
    public static Server start(int port, String token) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new SpocStubServer(token));
        server.start();
        return server;
    }

    /** Arguments: [port, default 8888] [token that bumps must carry]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        Server server = start(port, args.length > 1 ? args[1] : null);
        System.out.println("SPOC stand-in listening on " + server.getURI());
        server.join();
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String path = request.getHttpURI().getPath();
        byte[] body = Content.Source.asInputStream(request).readAllBytes();
        Message reply = null;
        response.setStatus(200);
        try {
            switch (path) {
            case "/bump":
                reply = bump(request, response, body);
                break;
            case "/state":
                reply = state(parse(path, Spoc.SpocStateArray.parser(), body));
                break;
            case "/presence":
                reply = presence(parse(path, Spoc.SpocPresenceArray.parser(), body));
                break;
            case "/register":
            case "/listen":
                reply = longPoll(request, response, parse(path, SpocRegistrationArray.parser(), body));
                break;
            case "/poll":
                reply = poll(parse(path, Spoc.SpocPollArray.parser(), body));
                break;
            default:
                System.out.println(path + " unknown path");
                response.setStatus(404);
            }
        } catch (InvalidProtocolBufferException e) {
            System.out.println(path + " bad body: " + e.getMessage());
            response.setStatus(400);
        }
        if (reply == null) {
            callback.succeeded();
        } else {
            response.getHeaders().put("Content-Type", "application/x-protobuf");
            response.write(true, ByteBuffer.wrap(reply.toByteArray()), callback);
        }
        return true;
    }

    private static <T extends Message> T parse(String path, Parser<T> parser, byte[] body)
            throws InvalidProtocolBufferException {
        T message = parser.parseFrom(body);
        System.out.println(path + " " + TextFormat.shortDebugString(message));
        return message;
    }

    private static String key(String entity, int channel) {
        return entity + "\n" + channel;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Message bump(Request request, Response response, byte[] body) throws InvalidProtocolBufferException {
        if (token != null) {
            String auth = request.getHeaders().get("Authorization");
            String expected = "Basic "
                    + Base64.getEncoder().encodeToString((":" + token).getBytes(StandardCharsets.UTF_8));
            if (auth == null || !auth.equals(expected)) {
                System.out.println("/bump refused: " + (auth == null ? "no token" : "wrong token"));
                response.setStatus(auth == null ? 401 : 403);
                return null;
            }
            response.getHeaders().add("Set-Cookie", "Authorization=" + token);
        }
        Fields query = Request.extractQueryParameters(request);
        List<SpocBump> bumps = "1".equals(query.getValue("multi"))
                ? parse("/bump", Spoc.SpocBumpArray.parser(), body).getBumpList()
                : List.of(parse("/bump", SpocBump.parser(), body));
        List<String> failed = new ArrayList<>();
        synchronized (this) {
            for (SpocBump bump : bumps) {
                if (bump.getEntity().isEmpty()
                        || bump.getChannel() > Spoc.SPOCConstants.SPOCChannel.SC_MAX.getNumber()) {
                    failed.add(bump.getEntity());
                    continue;
                }
                String key = key(bump.getEntity(), bump.getChannel());
                revisions.merge(key, 1, Integer::sum);
                if (bump.hasPayload()) {
                    payloads.put(key, bump.getPayload());
                } else {
                    payloads.remove(key);
                }
                if (bump.getServiceData().hasApsJson()) {
                    for (NotificationService service : tokens.getOrDefault(bump.getEntity(), List.of())) {
                        System.out.println("push " + service.getServiceType() + " " + service.getRegistrationID()
                                + " " + bump.getServiceData().getApsJson());
                    }
                }
            }
            notifyAll();
        }
        if (failed.size() == bumps.size()) {
            response.setStatus(400);
        } else if (!failed.isEmpty() && "207 Multi Status".equals(request.getHeaders().get("X-SYMC-Expect"))) {
            response.setStatus(207);
            response.getHeaders().put("X-SYMC-SPOC-FailureList", String.join(",", failed));
        }
        return null;
    }

    private synchronized Message state(Spoc.SpocStateArray states) {
        Spoc.SpocStateArray.Builder reply = Spoc.SpocStateArray.newBuilder();
        long nowMs = System.currentTimeMillis();
        for (Spoc.SpocState state : states.getStateList()) {
            String entity = state.getEntity();
            boolean online = openPolls.getOrDefault(entity, 0) > 0
                    || (pollEnded.containsKey(entity) && nowMs - pollEnded.get(entity) < ONLINE_GRACE_MS);
            reply.addState(Spoc.SpocState.newBuilder().setEntity(entity).setChannel(state.getChannel())
                    .setOnline(online ? 1 : 0).setTimestamp(lastSeen.getOrDefault(entity, 0L)));
        }
        return reply.build();
    }

    private synchronized Message presence(Spoc.SpocPresenceArray presences) {
        Spoc.SpocPresenceArray.Builder reply = Spoc.SpocPresenceArray.newBuilder();
        for (Spoc.SpocPresence p : presences.getPresenceList()) {
            if (presence.containsKey(p.getEntity())) {
                reply.addPresence(Spoc.SpocPresence.newBuilder().setEntity(p.getEntity())
                        .setTimestamp(presence.get(p.getEntity())));
            }
        }
        return reply.build();
    }

    private synchronized Message poll(Spoc.SpocPollArray polls) {
        Spoc.SpocPollArray.Builder reply = Spoc.SpocPollArray.newBuilder();
        for (Spoc.SpocPoll p : polls.getPollList()) {
            reply.addPoll(p.toBuilder().setRevision(revisions.getOrDefault(key(p.getEntity(), p.getChannel()), 0)));
        }
        return reply.build();
    }

    /** A token registration, or a long poll that answers as soon as a revision differs. */
    private synchronized Message longPoll(Request request, Response response, SpocRegistrationArray registrations)
            throws InterruptedException {
        if (registrations.getRegistrationList().stream().anyMatch(r -> r.getNotificationServiceCount() > 0)) {
            for (SpocRegistration r : registrations.getRegistrationList()) {
                tokens.put(r.getEntity(), r.getNotificationServiceList());
            }
            return null;
        }
        String t = Request.extractQueryParameters(request).getValue("t");
        long deadline = System.currentTimeMillis() + 1000L * (t == null ? 0 : Integer.parseInt(t));
        boolean withPresence = request.getHttpURI().getPath().equals("/register")
                && "enabled".equals(request.getHeaders().get("X-Symc-Presence"));
        Set<String> entities = new LinkedHashSet<>();
        registrations.getRegistrationList().forEach(r -> entities.add(r.getEntity()));
        for (String entity : entities) {
            lastSeen.put(entity, now());
            openPolls.merge(entity, 1, Integer::sum);
            if (withPresence) {
                presence.put(entity, now());
            }
        }
        try {
            while (true) {
                SpocRegistrationArray.Builder changed = SpocRegistrationArray.newBuilder();
                for (SpocRegistration r : registrations.getRegistrationList()) {
                    String key = key(r.getEntity(), r.getChannel());
                    int revision = revisions.getOrDefault(key, 0);
                    if (revision != r.getRevision()) {
                        SpocRegistration.Builder reg = SpocRegistration.newBuilder().setEntity(r.getEntity())
                                .setChannel(r.getChannel()).setRevision(revision);
                        if (payloads.containsKey(key)) {
                            reg.setPayload(payloads.get(key));
                        }
                        changed.addRegistration(reg);
                    }
                }
                if (changed.getRegistrationCount() > 0) {
                    return changed.build();
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    response.setStatus(304);
                    return null;
                }
                wait(left);
            }
        } finally {
            for (String entity : entities) {
                openPolls.merge(entity, -1, Integer::sum);
                pollEnded.put(entity, System.currentTimeMillis());
                lastSeen.put(entity, now());
            }
        }
    }
}
