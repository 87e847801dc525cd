/*
 * Immutable snapshot of whether an entity is online on an integer state channel at a timestamp.
 * All fields are final and set only by the constructor, and toString prints the status as its
 * ordinal.
 */
package com.lanretro.spoc.client.notification;

/**
 * Online status of a SPOC entity on a state channel at a given time.
 * 
 */
public class SpocOnlineStatus {

    public enum Status {
        OFFLINE,
        ONLINE;

        /**
         * Only zero maps to OFFLINE, and any other value, including negatives, maps to ONLINE; for
         * example, fromInt(-1) and fromInt(2) both give ONLINE.
         */
        public static Status fromInt(int status) {
            if (status == 0) {
                return Status.OFFLINE;
            }
            return Status.ONLINE;
        }
    };

    private final String entity;
    private final Status status;
    private final long timestamp;
    private final int stateChannel;

    public SpocOnlineStatus(String entity, int stateChannel, Status status, long timestamp) {
        this.entity = entity;
        this.status = status;
        this.timestamp = timestamp;
        this.stateChannel = stateChannel;
    }

    public String getEntity() {
        return entity;
    }

    public Status getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStateChannel() {
        return stateChannel;
    }

    @Override
    public String toString() {
        // The status prints as its ordinal, 0 for OFFLINE and 1 for ONLINE, so passing the printed
        // number to fromInt gives back the same status.
        return String.format("[entity=%s, channel=%d, timestamp=%d, status=%d]", entity,
                stateChannel, timestamp, status.ordinal());
    }
}
