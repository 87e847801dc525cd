package com.lanretro.spoc.utils;

import java.util.UUID;

/**
 * Keeps the request id of the current thread, sent to the server as X-Symc-Request-Id.
 */
public class RequestIdGenerator {

    private static final ThreadLocal<String> threadRequestId = new ThreadLocal<>();

    /**
     * Keeps the given id when it is not empty, else makes a new one of the form prefix-UUID, and
     * stores it as the current thread's request id.
     */
    public static String generateThreadRequestId(String requestId, String prefix) {
        if (requestId == null || requestId.isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            requestId = (prefix == null || prefix.isEmpty()) ? uuid : prefix + "-" + uuid;
        }
        threadRequestId.set(requestId);
        return requestId;
    }

    /**
     * Returns the current thread's request id, generating one when the thread has none yet.
     */
    public static String getThreadRequestId() {
        String requestId = threadRequestId.get();
        return requestId != null ? requestId : generateThreadRequestId(null, null);
    }
}
